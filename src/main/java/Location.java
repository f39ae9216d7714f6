/**
 * Mutable record of a location's level, value and owner, all public ints.
 */
public final class Location {
    public int level;
    public int value;
    public int owner;
}
