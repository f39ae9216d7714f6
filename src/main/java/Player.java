/**
 * Mutable player record: active flag, cash, wealth, days, 61 item bytes and 92 place ints, with
 * item and property counts.
 */
public final class Player {
    public boolean active;
    public int cash;
    public int wealth;
    public int days;
    public int itemCount;
    public byte[] items = new byte[61];
    public int propertyCount;
    public int[] places = new int[92];
}
