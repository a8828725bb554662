import java.util.Vector;

/**
 * The pick window's state (screens 52, 53, 55, 62, 81): the heroes and NPCs offered, the NPC's
 * talk options, what it shows, the entry chosen and the request that asked for it.
 */
public final class Assets {
    /** The request's kind (1 or 2) and the page it asks for ([0]). */
    public static int mode;
    public static int[] ids = new int[1];
    /** The one a request is made for. */
    public static Enemy owner;
    /** The heroes offered (ids, and names numbered from 1) and the NPCs (Enemy). */
    public static int[] heroIds = new int[0];
    public static String[] heroNames = new String[0];
    public static Vector npcList = new Vector();
    /** What the window shows (0, 1, 2, 8, 9, 10, 15: by the list's kind), and its chosen entry. */
    public static int kind;
    public static int cursor;
    public static Enemy current;
    /** An NPC's talk: its map, options (ids, labels numbered from 1) and values. */
    public static int mapId;
    public static int[] itemIds = new int[0];
    public static String[] itemLabels = new String[0];
    public static int[] extras = new int[0];
    /** The number a status request carries, to match its answer. */
    public static int sessionId;
    /** Set when the window must be drawn again; the frame of its animation. */
    public static boolean dirty;
    public static int frame;

    /** Starts a request of kind m, from the first page. */
    public static void setMode(int m) {
        mode = m;
        ids[0] = 0;
    }

    /** Shows list kind k from its first entry. */
    public static void show(byte k) {
        kind = k;
        cursor = 0;
        current = npcList.size() > 0 ? (Enemy) npcList.elementAt(0) : null;
        frame = 0;
        dirty = true;
    }

    /** Shows the window in mode m from its first entry. */
    public static void applyMode(byte m) {
        kind = m;
        cursor = 0;
        frame = 0;
        dirty = true;
    }

    /** Chooses the NPC target of the list (null when it is not in it); redraw draws the window again. */
    public static void applyState(int target, boolean redraw) {
        current = BaseScreen.findInList(npcList, target);
        cursor = current == null ? 0 : npcList.indexOf(current);
        if (redraw) {
            dirty = true;
        }
    }
}
