import java.util.Vector;

/**
 * The chat history: the lines received and said, kept by channel (0 to 9; channel 10 is kept with
 * 6, the system channel), the newest last.
 */
public final class ChatLog {
    /** The lines kept per channel. */
    static final int LIMIT = 30;
    /** The channels' lines (String). */
    static final Vector[] channels = new Vector[10];
    /** What the chat page shows: 0 the lines, 3 the details of an item named in a line. */
    public static byte mode;

    /** The channel a line of channel c is kept in. */
    static int slot(int c) {
        if (c == 10) {
            return 6;
        }
        return c < 0 || c >= channels.length ? 6 : c;
    }

    /** Keeps a line of channel c: "name: text", or the text alone when there is no name. */
    public static void addLine(int senderId, int channel, String name, String text, long time) {
        int c = slot(channel);
        if (channels[c] == null) {
            channels[c] = new Vector();
        }
        Vector lines = channels[c];
        lines.addElement(name == null || name.length() == 0 ? text : name + ": " + text);
        if (lines.size() > LIMIT) {
            lines.removeElementAt(0);
        }
    }

    /** The lines of channel c, the oldest first; null when it has none. */
    static String[] lines(int channel) {
        Vector lines = channels[slot(channel)];
        if (lines == null || lines.size() == 0) {
            return null;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Forgets every line. */
    public static void clear() {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = null;
        }
        mode = 0;
    }
}
