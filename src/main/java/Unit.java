/**
 * Mutable record of a unit's state, frame, kind, speed and progress, its current position and
 * offsets, and the previous position and offsets.
 */
public final class Unit {
    public int state;
    public int frame;
    public int kind;
    public int speed;
    public int progress;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int lastX;
    public int lastY;
    public int lastOffsetX;
    public int lastOffsetY;
}
