/**
 * Plain mutable record of counters, flags and a four-entry perLane array, with no behaviour of its
 * own.
 */
public final class GameState {
    public int count;
    public int total;
    public int index;
    public int delay;
    public int[] perLane = new int[4];
    public int mode;
    public boolean active;
    public boolean enabled;
    public int value;
}
