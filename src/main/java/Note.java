/**
 * Holds a single public int, x, with no behaviour of its own.
 */
public final class Note {
    public int x;
}
