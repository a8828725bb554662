/**
 * The chat panel: the channel shown and its lines, the channel the player talks in, and the item
 * named in the text being sent.
 */
public final class ChatPanel {
    /** The channel whose lines are shown. */
    public static int activeChannel;
    /** The lines of that channel, the oldest first (null when it has none). */
    public static String[] lines;
    /** The line at the foot of the view. */
    public static byte scrollIndex;
    /** The channel the player's lines go to (cmd 1204). */
    public static int channelId;
    /** The server's chat settings (cmd 534/2306). */
    public static byte[] flags = new byte[3];
    /** The client's channel id and its tag, sent as they are with said lines and the client profile. */
    public static byte[] channel = new byte[4];
    public static byte[] channelTag = new byte[4];
    /** The name of the item named in the text being sent, which takes the place of "/-1", and its tags. */
    public static String nameSuffix = "";
    public static String tagA = "";
    public static String tagB = "";
    public static String tagC = "";
    public static String tagD = "";
    public static String tagE = "";

    /** A line received: kept in the chat log under its channel. */
    public static void addMessage(int senderId, byte channel, String name, String text, long time) {
        ChatLog.addLine(senderId, channel, name, text, time);
    }

    /** Shows channel c; with toNewest the view goes to its newest line. */
    public static void setActive(int c, boolean toNewest) {
        activeChannel = c;
        lines = ChatLog.lines(c);
        if (lines == null) {
            scrollIndex = 0;
        } else if (toNewest || scrollIndex >= lines.length) {
            scrollIndex = (byte) (lines.length - 1);
        }
    }

    /** A line the player said, kept under channel c and shown at once when c is shown. */
    public static void addLine(int c, String text) {
        ChatLog.addLine(0, c, "", text, GameState.currentTime());
        if (ChatLog.slot(c) == ChatLog.slot(activeChannel)) {
            setActive(activeChannel, true);
        }
    }

    /** Forgets the item named in the text being sent. */
    public static void reset() {
        nameSuffix = "";
        tagA = "";
        tagB = "";
        tagC = "";
        tagD = "";
        tagE = "";
    }
}
