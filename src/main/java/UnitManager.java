/**
 * Runs units through a life cycle kept in unit.state: 0 is free, 1 is active and 2 is winding
 * down. spawn places a unit on a three-column grid by slot index and counts it in stats[0].
 * advance moves an active unit's frame forward at a speed scaled by level settings until it passes
 * frame 12, retreat moves it back, and release frees it. Every path that leaves state 1 decrements
 * stats[0].count and perLane, so the counters track the active units.
 */
public final class UnitManager {
    public GameCanvas game;

    public final void spawn(int kind, GameCanvas canvas, int index,
                            boolean active,
                            Unit unit) {
        // The stored canvas is what advance, retreat and release read, so spawn must run before
        // them.
        this.game = canvas;
        if (active) {
            canvas.stats[0].count++;
            canvas.stats[0].perLane[kind]++;
            unit.state = 1;
        } else {
            unit.state = 0;
        }
        unit.frame = 8;
        unit.kind = kind;
        switch (unit.kind) {
            case 0:
                unit.speed = 30;
                break;
            case 1:
                unit.speed = 25;
                break;
            case 2:
                unit.speed = 20;
                break;
            case 3:
                unit.speed = 15;
                break;
        }
        // Worked case: with viewWidth 176 the extra margin is 5, and (176 - 49 - 96) / 4 gives a
        // spacing of 7.
        int spacing = ((canvas.viewWidth - (44 +
                (canvas.viewWidth - 120) / 10)) - 96) / 4;
        int jitter = canvas.random.nextInt() % 3;
        unit.speed += jitter;
        unit.progress = 7 * unit.speed;
        // Slots form a grid: index % 3 picks the column and index / 3 picks the row.
        unit.x = canvas.viewX + 44 + (canvas.viewWidth - 120) / 10 +
                 (index % 3 + 1) * spacing + 32 * (index % 3) + 12;

        // Rows are 27 pixels apart on views shorter than 176 pixels and 38 pixels apart otherwise.
        if (canvas.viewHeight < 176) {
            unit.y = (canvas.baseY - 16) + (index / 3) * 27 + 5;
        } else {
            unit.y = (canvas.baseY -
                      (canvas.viewHeight < 176 ? 28 :
                       (13 + ((canvas.viewHeight - 176) / 3)))) +
                     (index / 3) * 38;
        }
        unit.offsetX = 0;
        unit.offsetY = 0;
        unit.lastX = unit.x;
        unit.lastY = unit.y;
        unit.lastOffsetX = unit.offsetX;
        unit.lastOffsetY = unit.offsetY;
    }

    /**
     * Each call adds speed plus extra for levelSetting 2 and for game.level, and every 450
     * progress advances one frame. For example, speed 30 at level 0 adds 45 per call, so a frame
     * takes 10 calls.
     */
    public final boolean advance(Unit unit) {
        if (unit.state == 1) {
            unit.progress += unit.speed;
            if (game.levelSetting == 2) {
                unit.progress += unit.speed / 2;
            }
            switch (game.level) {
                case 0:
                    unit.progress += (unit.speed * 5) / 10;
                    break;
                case 1:
                    unit.progress += (unit.speed * 4) / 10;
                    break;
                case 2:
                    unit.progress += (unit.speed * 3) / 10;
                    break;
                case 3:
                    unit.progress += (unit.speed * 2) / 10;
                    break;
                case 4:
                    unit.progress += unit.speed / 10;
                    break;
            }
            if (unit.progress >= 450) {
                unit.frame++;
                unit.progress -= 450;
                // Passing frame 12 ends the active phase and removes the unit from the counters.
                if (unit.frame > 12) {
                    unit.state = 2;
                    game.stats[0].count--;
                    game.stats[0].perLane[unit.kind]--;
                }
                return true;
            }
        } else if (unit.state == 2) {
            // A unit that ran forward plays five more frames, one per call, before being freed. A
            // retreated unit starts at frame 0, steps one frame every three calls (150 of 450) and
            // is freed after frame 5.
            if (unit.frame - 12 > 0) {
                unit.frame++;
                if (unit.frame - 12 > 5) {
                    unit.state = 0;
                }
                return true;
            }
            unit.progress += 150;
            if (unit.progress >= 450) {
                unit.progress = 0;
                unit.frame++;
                if (unit.frame > 5) {
                    unit.state = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Steps an active unit back one frame per call. When levelSetting is 0, it steps back one more
     * frame whenever taking 150 drops progress below zero.
     */
    public final boolean retreat(Unit unit) {
        if (unit.state == 1) {
            unit.frame--;
            if (game.levelSetting == 0) {
                unit.progress -= 150;
                if (unit.progress < 0) {
                    unit.frame--;
                    unit.progress += 450;
                }
            }
            // Below frame 0 the unit leaves the counters and enters state 2 at frame 0 with
            // progress 0, which starts the slow wind-down in advance.
            if (unit.frame < 0) {
                game.stats[0].count--;
                game.stats[0].perLane[unit.kind]--;
                unit.progress = 0;
                unit.state = 2;
                unit.frame = 0;
            }
            return true;
        }
        return false;
    }

    public final void release(Unit unit) {
        // The counters change only for an active unit, so releasing a free or winding-down unit
        // leaves them untouched.
        if (unit.state == 1) {
            game.stats[0].count--;
            game.stats[0].perLane[unit.kind]--;
        }
        unit.state = 0;
    }

    public static boolean isActive(Unit unit) {
        return unit.state == 1;
    }
}
