/**
 * A marker on the radar the server places at a map position, in its colour. Two markers are
 * equal when they stand at the same position, so a marker is its own key in MapScreen.markers.
 */
public final class ItemSlot {
    public short x;
    public short y;
    public byte kind;
    public int color;

    ItemSlot(short x, short y, byte kind, int color) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.color = color;
    }

    /** The key of the marker at x, y. */
    static ItemSlot of(short x, short y) {
        return new ItemSlot(x, y, (byte) 0, 0);
    }

    public boolean equals(Object o) {
        return o instanceof ItemSlot && ((ItemSlot) o).x == x && ((ItemSlot) o).y == y;
    }

    public int hashCode() {
        return x << 16 ^ y & 0xFFFF;
    }
}
