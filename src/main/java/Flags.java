/**
 * Two on/off values, stored in each save slot as the ints 1 and 0.
 */
public final class Flags {
    public boolean pressed;
    public boolean locked;
}
