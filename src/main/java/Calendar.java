/**
 * Holds the game's current period, 1 to 7, which is saved with each slot.
 */
public final class Calendar {
    public int period;
}
