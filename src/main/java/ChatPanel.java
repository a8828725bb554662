import javax.microedition.lcdui.Graphics;

/**
 * The chat panel: the channel shown and its lines (the chat screen, 75), the channel the player
 * talks in, and the item named in the text being sent.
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
    public static String itemName = "";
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

    /** Opens the chat screen (75) on the channel shown, at its newest line. */
    public static void open() {
        setActive(activeChannel, true);
        GameState.openScreen(75);
    }

    /**
     * Keys of the chat screen: left and right show the channel before or after, up and down move
     * the line at the foot of the view, OK opens the text box of a line to say, back closes it.
     */
    static void update() {
        if (GameState.isKeyPressed(GameState.LEFT_KEYS | GameState.RIGHT_KEYS)) {
            setActive((activeChannel + (GameState.isKeyPressed(GameState.LEFT_KEYS) ? 9 : 1)) % 10, true);
        } else if (GameState.isKeyPressed(GameState.UP_KEYS) && scrollIndex > 0) {
            --scrollIndex;
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS) && lines != null && scrollIndex < lines.length - 1) {
            ++scrollIndex;
        } else if (GameState.isKeyPressed(GameState.OK_KEYS)) {
            AccountDialog.open(7, GameState.getText(1271), new String[] {GameState.getText(1271)}, new String[] {""}, 0);
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen();
        }
    }

    /** Draws the chat screen: the channel shown and its lines, the one at the foot of the view last. */
    static void paint(Graphics g) {
        Widgets.drawPanel(g, 10, 30, 220, 264, true, "< " + GameState.getText(1271) + " " + activeChannel + " >", true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i <= scrollIndex && i < lines.length; i++) {
            text.append(i == 0 ? "" : "\n").append(lines[i]);
        }
        int[] wrapped = TextLayout.wrap(text.toString(), 196);
        TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
        TextLayout.draw(g, text.toString(), wrapped, 22, 60, wrapped[0] - QuestPanel.LINES, QuestPanel.LINES, 4, false);
    }

    /** Says text in the channel shown, or to the one talked to alone (769); an empty line is refused. */
    static void say(String text) {
        if (text.length() == 0) {
            GameState.showMessage(GameState.getText(1272));
        } else if (GameState.canSend()) {
            GameState.net.sendSay(GameState.chatTarget == null ? 0 : GameState.chatTarget.id, (byte) activeChannel, text);
        }
    }

    /** Forgets the item named in the text being sent. */
    public static void reset() {
        itemName = "";
        tagA = "";
        tagB = "";
        tagC = "";
        tagD = "";
        tagE = "";
    }
}
