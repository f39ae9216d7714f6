public final class GameState {
    public int count;
    public int total;
    public int index;
    public int delay;
    public int[] slots = new int[4];
    public boolean active;
    public boolean enabled;
    public int value;
}
