/**
 * The client's timer check the server asks for: the check's type and mask (update), and the
 * data sent back (sendCollectInfo): the time and ticks the client counted since, and its
 * platform, as the mask's bits 1, 2 and 4 ask.
 */
public final class TimerSystem {
    public static int checkType;
    public static int flagMask;
    /** The clock and the tick count when the check began. */
    static long startTime;
    static int startFrame;

    /** Starts a check of this type and mask. */
    static void update(int type, int mask) {
        checkType = type;
        flagMask = mask;
        startTime = GameState.currentTime();
        startFrame = GameState.frameCount;
    }

    /** The values the mask asks for, joined by ';'. */
    static String getSendData() {
        StringBuffer data = new StringBuffer();
        if ((flagMask & 1) != 0) {
            data.append(GameState.currentTime() - startTime).append(';');
        }
        if ((flagMask & 2) != 0) {
            data.append(GameState.frameCount - startFrame).append(';');
        }
        if ((flagMask & 4) != 0) {
            data.append(System.getProperty("microedition.platform")).append(';');
        }
        return data.toString();
    }
}
