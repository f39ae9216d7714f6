/**
 * Mutable record of ten public fields: an open flag and nine ints such as count, total, capacity
 * and grade.
 */
public final class Track {
    public boolean open;
    public int count;
    public int total;
    public int capacity;
    public int grade;
    public int streak;
    public int misses;
    public int weight;
    public int center;
    public int rightEdge;
}
