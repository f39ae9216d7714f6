/**
 * Checks, performs and undoes purchases of numbered actions against the shared GameCanvas.
 * initAction must run first, because it stores the canvas that every other method reads. apply and
 * revert first call canApply or canRevert, and they do nothing if that check fails. Otherwise they
 * change the action's lives count, update the canvas state tied to the action's type, and then
 * charge the full cost or refund 8/10 of it to stats[0].value, adding the same sum to expenses or
 * income. Types 4–7 spawn or release units through UnitManager and keep no lives.
 */
public final class ActionRules {
    public GameCanvas game;

    /**
     * Sets the action's type and unit price, clears its owned count and stores the canvas. The
     * canvas field is shared by all actions, so the last call decides which game every rule acts
     * on.
     */
    public final void initAction(int type, int cost, GameCanvas canvas,
                                 Status action) {
        action.type = type;
        action.cost = cost;
        action.lives = 0;
        this.game = canvas;
    }

    public final boolean canApply(int amount, Status action) {
        // The whole purchase must be affordable: amount 3 at cost 50 needs a value of at least
        // 150.
        int totalCost = amount * action.cost;
        if (game.stats[0].value < totalCost) {
            return false;
        }
        switch (action.type) {
            // actions 4-7 buy units of kind (type - 4); at most 6 can be active
            case 4:
            case 5:
            case 6:
            case 7:
                // 6 - stats[0].count is the number of slots still free, so with 4 units active an
                // amount of 3 fails.
                if (6 - game.stats[0].count < amount) {
                    return false;
                }
                break;
            case 11:
                // Type 11 stacks up to 99: with 97 owned, any amount above 2 fails.
                if (99 - action.lives < amount) {
                    return false;
                }
                break;
            default:
                // Every other type is a one-off purchase: it fails if it is already owned or if
                // more than one is requested.
                if (action.lives > 0 || amount > 1) {
                    return false;
                }
        }
        return true;
    }

    public final boolean canRevert(int amount, Status action) {
        // Mirrors canApply for refunds; no value check is needed because a refund only adds value.
        switch (action.type) {
            case 4:
            case 5:
            case 6:
            case 7:
                // Unit actions keep lives at 0 after apply, so the refundable number is counted
                // from active units in the six slots whose kind equals type - 4.
                int count = 0;
                for (int i = 0; i < 6; i++) {
                    if (UnitManager.isActive(game.units[i]) &&
                        game.units[i].kind == action.type -
                        4) {
                        count++;
                    }
                }
                if (count < amount) {
                    return false;
                }
                break;
            case 11:
                if (action.lives < amount) {
                    return false;
                }
                break;
            default:
                // A one-off action can only be refunded singly, and only while it is owned.
                if (amount != 1 || action.lives < amount) {
                    return false;
                }
        }
        return true;
    }

    public final void apply(int amount, Status action) {
        if (!canApply(amount, action)) {
            return;
        }
        // lives is raised before the switch, so any check below that reads this same Status
        // already sees the new purchase.
        action.lives += amount;
        switch (action.type) {
            case 0:
                game.flagsState.pressed = true;
                break;
            case 1:
            case 2:
            case 3:
                game.modeChanged = true;
                // Types 1–3 set stats[0].mode from the first owned key in priority order: keys[1]
                // gives 2, keys[2] gives 1, and anything else gives 0.
                if (game.keys[1].lives != 0) {
                    game.stats[0].mode = 2;
                } else if (game.keys[2].lives != 0) {
                    game.stats[0].mode = 1;
                } else {
                    game.stats[0].mode = 0;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                int remaining = amount;
                // Free slots are filled in index order with units of kind type - 4, and the loop
                // stops as soon as amount units have spawned.
                for (int i = 0; i < 6; i++) {
                    if (!UnitManager.isActive(game.units[i])) {
                        game.unitManager.spawn(action.type -
                                               4, game,
                                               i, true, game.units[i]);
                        remaining--;
                        if (remaining == 0) {
                            break;
                        }
                    }
                }
                // lives is cleared because ownership is held by the spawned units themselves,
                // which canRevert counts.
                action.lives = 0;
                break;
            case 8:
            case 9:
            case 10:
                // The time meter level follows the first owned key: keys[8] gives 3, keys[9] gives
                // 2, and otherwise 1.
                if (game.keys[8].lives != 0) {
                    game.timeMeter.setLevel(3);
                } else if (game.keys[9].lives != 0) {
                    game.timeMeter.setLevel(2);
                } else {
                    game.timeMeter.setLevel(1);
                }
                break;
            case 12:
            case 13:
            case 14:
                game.dirtyB = true;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // game.level follows the first owned key among keys[15] to keys[19], giving 0 to
                // 4. The level is left as it was if none of them is owned.
                if (game.keys[15].lives != 0) {
                    game.level = 0;
                } else if (game.keys[16].lives != 0) {
                    game.level = 1;
                } else if (game.keys[17].lives != 0) {
                    game.level = 2;
                } else if (game.keys[18].lives != 0) {
                    game.level = 3;
                } else if (game.keys[19].lives != 0) {
                    game.level = 4;
                }
                break;
            case 20:
            case 21:
            case 22:
                game.dirtyB = true;
                break;
            case 23:
                game.comboMeter.setLevel( -2);
                break;
            case 24:
                game.flagsState.locked = true;
                break;
        }
        // The charge uses the same amount * cost product that canApply compared with value, so
        // value cannot drop below zero here.
        game.stats[0].value -= amount * action.cost;
        game.expenses += amount * action.cost;
    }

    public final void revert(int amount, Status action) {
        if (!canRevert(amount, action)) {
            return;
        }
        // lives is lowered before the switch, so the priority checks below no longer count the
        // refunded action.
        action.lives -= amount;
        switch (action.type) {
            case 1:
            case 2:
            case 3:
                game.modeChanged = true;
                if (game.keys[1].lives != 0) {
                    game.stats[0].mode = 2;
                } else if (game.keys[2].lives != 0) {
                    game.stats[0].mode = 1;
                } else if (game.keys[3].lives != 0) {
                    game.stats[0].mode = 0;
                } else {
                    // With no mode key owned, mode becomes 255, a value that apply never sets.
                    game.stats[0].mode = 255;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                int remaining = amount;
                for (int i = 0; i < 6; i++) {
                    if (UnitManager.isActive(game.units[i]) &&
                        game.units[i].kind == action.type -
                        4) {
                        // release updates stats[0].count and perLane, which keeps canApply's
                        // free-slot check accurate.
                        game.unitManager.release(game.units[i]);
                        remaining--;
                        if (remaining == 0) {
                            break;
                        }
                    }
                }
                action.lives = 0;
                break;
            case 8:
            case 9:
            case 10:
                if (game.keys[8].lives != 0) {
                    game.timeMeter.setLevel(3);
                } else if (game.keys[9].lives != 0) {
                    game.timeMeter.setLevel(2);
                } else if (game.keys[10].lives != 0) {
                    game.timeMeter.setLevel(1);
                } else {
                    // With none of keys 8–10 owned, the meter returns to level 0 and duration
                    // 1800, the timer values of Meter.reset, and progress is clipped to fit.
                    // setLevel is bypassed here because it has no case for 0.
                    game.timeMeter.level = 0;
                    game.timeMeter.duration = 1800;
                    if (game.timeMeter.duration < game.timeMeter.progress) {
                        game.timeMeter.progress = game.timeMeter.duration;
                    }
                }
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (game.keys[15].lives != 0) {
                    game.level = 0;
                } else if (game.keys[16].lives != 0) {
                    game.level = 1;
                } else if (game.keys[17].lives != 0) {
                    game.level = 2;
                } else if (game.keys[18].lives != 0) {
                    game.level = 3;
                } else if (game.keys[19].lives != 0) {
                    game.level = 4;
                } else {
                    // Unlike apply, owning none of the level keys sets level 5.
                    game.level = 5;
                }
                break;
            case 23:
                game.comboMeter.setLevel( -1);
                break;
            case 24:
                game.flagsState.locked = false;
                break;
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
                game.dirtyB = true;
                break;
        }
        // a refund returns 8/10 of the cost
        game.stats[0].value += amount * action.cost * 8 / 10;
        game.income += amount * action.cost * 8 / 10;
    }
}
