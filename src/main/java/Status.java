/**
 * Plain mutable record; ActionRules uses its type, cost and lives as an action's kind, unit price
 * and owned count.
 */
public final class Status {
    public boolean flag;
    public int lives;
    public int count;
    public int limit;
    public int index;
    public int type;
    public int cost;
}
