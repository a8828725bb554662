/**
 * A buff on a map object: its type, the icon shown for it, its stack count, its text and when it
 * runs out.
 */
public final class Buff {
    public int type;
    public int icon;
    public int stack;
    public String text;
    /** When the buff runs out, on the game's clock. */
    public long endTime;

    /** Reads a buff record: type (short), icon (short), stack (byte), milliseconds left (int). */
    void read(BufferSlice in) {
        type = in.readShort();
        icon = in.readShort();
        stack = in.read();
        endTime = GameState.currentTime() + in.readInt();
    }
}
