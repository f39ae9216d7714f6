/**
 * Mutable record of a good's owner, price, points, location and four stats.
 */
public final class Goods {
    public int owner;
    public int price;
    public int points;
    public int location;
    public int[] stats = new int[4];
}
