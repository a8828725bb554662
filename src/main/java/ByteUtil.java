/**
 * Byte and system helpers.
 */
public final class ByteUtil {

    /** Copies len bytes from src at srcPos to dst at dstPos. */
    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /** Quits the game. */
    public static void shutdown() {
        GameState.exit();
    }
}
