/**
 * A cursor over a packet's or a resource's bytes.
 */
public final class BufferSlice {
    public byte[] data;
    public int pos;

    public BufferSlice(byte[] data) {
        this(data, 0);
    }

    public BufferSlice(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    /** The next byte, 0 to 255. */
    public final int read() {
        return data[pos++] & 255;
    }
}
