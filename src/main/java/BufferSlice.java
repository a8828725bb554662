/**
 * A cursor over a packet's or a resource's bytes. Numbers are little-endian, as on the wire.
 */
public final class BufferSlice {
    public byte[] data;
    public int pos;
    /** Where the cursor started. */
    private final int start;

    public BufferSlice(byte[] data) {
        this(data, 0);
    }

    public BufferSlice(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
        this.start = pos;
    }

    /** The bytes read since the start: what the codec adds to its read offset. */
    public final int size() {
        return pos - start;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final short readShort() {
        return (short) (read() | read() << 8);
    }

    /** A two-byte number, 0 to 65535. */
    public final int readUnsignedShort() {
        return read() | read() << 8;
    }

    public final int readInt() {
        return read() | read() << 8 | read() << 16 | read() << 24;
    }

    public final long readLong() {
        long low = readInt() & 0xFFFFFFFFL;
        return low | (long) readInt() << 32;
    }

    /**
     * Reads len bytes as UTF-8 text, placed at offset in the bytes decoded (the codec's readUtf8);
     * a length below 1 or past the end reads nothing and gives "".
     */
    public final String readString(int offset, int len) {
        if (len < 1 || offset < 0 || len > data.length - pos) {
            return "";
        }
        byte[] text = new byte[offset + len];
        System.arraycopy(data, pos, text, offset, len);
        pos += len;
        return StringUtil.decode(text, "UTF-8");
    }

    /** UTF-8 text after a two-byte length. */
    public final String readUtf() {
        return readString(0, readUnsignedShort());
    }

    /** The next byte, 0 to 255. */
    public final int read() {
        return data[pos++] & 255;
    }
}
