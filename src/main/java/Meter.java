/**
 * Keeps a progress amount bounded by duration, together with a score, so that score / progress is
 * an average rate. reset and setLevel set the duration that caps progress. addProgress adds
 * rate-weighted points, consume removes progress while keeping the rate, and getBonus reads the
 * capped average plus five per positive level.
 */
public final class Meter {
    public int level;
    public int score;
    public int progress;
    public int duration;

    public final void reset(boolean isTimer) {
        if (isTimer) {
            level = 0;
            duration = 1800;
        } else {
            level = -1;
            duration = 180;
        }
        progress = 0;
        score = 0;
    }

    /**
     * Levels outside -2, -1, 1, 2 and 3, such as 0, keep the current duration but are still
     * stored.
     */
    public final void setLevel(int level) {
        switch (level) {
            case -2:
                duration = 360;
                break;
            case -1:
                duration = 180;
                break;
            case 1:
                duration = 2700;
                break;
            case 2:
                duration = 3600;
                break;
            case 3:
                duration = 4500;
                break;
        }
        // A shorter duration clips progress but leaves score as it was.
        if (progress >= duration) {
            progress = duration;
        }
        this.level = level;
    }

    public final boolean addProgress(int amount, int gained) {
        if (progress >= duration || gained == 0) {
            return false;
        }
        progress += gained;
        if (progress >= duration) {
            // Only the part that fits is scored: progress 170 of 180 plus 20 gained scores 10
            // units.
            gained -= progress - duration;
            progress = duration;
        }
        score += gained * amount;
        return true;
    }

    public final boolean consume(int amount) {
        if (progress == 0) {
            return false;
        }
        int bonus;
        if (level > 0) {
            bonus = level * 5;
        } else {
            bonus = 0;
        }
        // getBonus already includes the level bonus, so subtracting it leaves the plain average
        // rate. Score is then rebuilt as progress times that rate, so the average survives the
        // drop.
        int rate = getBonus() - bonus;
        progress -= amount;
        score = progress * rate;
        if (progress == 0) {
            score = 0;
        }
        return true;
    }

    public final int getStage() {
        // Each stage spans 90 units of progress: progress 200 is stage 2.
        return progress / 90;
    }

    public final int getBonus() {
        if (progress <= 0) {
            return 0;
        }
        int bonus;
        if (level > 0) {
            bonus = level * 5;
        } else {
            bonus = 0;
        }
        // the average rate is capped at 85
        if (score / progress >= 85) {
            score = progress * 85;
        }
        return score / progress + bonus;
    }
}
