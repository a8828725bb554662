import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Byte and system helpers.
 */
public final class ByteUtil {

    /** Set while the sign-in service is asked; the home menu's login entries wait for it. */
    public static boolean busy;
    /** Asks the sign-in service in its other mode (0 instead of 2). */
    public static boolean useAltEncoding;
    private static final Random random = new Random(System.currentTimeMillis());

    /** The clock's ticks, in milliseconds: the clock of GameState.currentTime, which the ping's answer is measured against. */
    public static long nowTicks() {
        return GameState.currentTime();
    }

    /** A fresh random number, e.g. for a session id. */
    public static int randomNumber() {
        return random.nextInt();
    }

    /** Copies len bytes from src at srcPos to dst at dstPos. */
    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /** Dims the box of w by h at x, y: a half-dark layer over what is drawn there. */
    public static void shade(Graphics g, int x, int y, int w, int h) {
        Widgets.fillTranslucent(g, x, y, w, h, 0x80000000);
    }

    /** Quits the game. */
    public static void shutdown() {
        GameState.exit();
    }
}
