import java.util.Vector;

/**
 * The stall (a player's shop, cmds 1421 to 1448): its goods, the table of its slot prices, the
 * stall looked at and the stall screen's mode. One instance is one entry of the goods.
 */
public final class Shop2 {
    /** The goods (Shop2), the one marked by the server (-1 none) and the one chosen. */
    public static Vector entries = new Vector();
    public static int highlightIndex = -1;
    public static int selectedIndex;
    /** The slot prices: totalCount values, the first freeCount of them 0 (free). */
    public static int freeCount;
    public static int totalCount;
    public static int[] values = new int[0];
    /** The stall looked at (0 the own list), and the title and style it shows. */
    public static short shopId;
    public static String title;
    public static byte titleStyle;
    /** The number of the own open stall; -1 when none is open. */
    public static int currentId = -1;
    /** The stall screen's mode: 0 closed, 1 the goods. */
    static int mode;

    public short itemId;
    public int price;
    public short amount;
    public String name;
    public byte quality;
    public byte grade;
    /** The definition of the item (icon, description), null when it is not known. */
    ItemDef item;
    /** The kind of list row it is drawn as (6 a stall's goods). */
    int type;

    /** Shows the stall screen in mode m; the screen is drawn again. */
    public static void setMode(int m) {
        mode = m;
        GameState.repaintCount = 3;
    }

    /** Reads the slot price table (byte free, byte total, an int for each slot past the free ones) from the slice. */
    public static void readExtra(BufferSlice in) {
        freeCount = in.readByte();
        totalCount = in.readByte();
        values = new int[totalCount];
        for (int i = freeCount; i < totalCount; i++) {
            values[i] = in.readInt();
        }
    }

    /** Forgets the stall's goods, title and choice, and shows the stall screen in mode m. */
    public static void reset(int m) {
        entries.removeAllElements();
        highlightIndex = -1;
        selectedIndex = 0;
        title = null;
        titleStyle = 0;
        setMode(m);
    }

    /** Takes the definition of item id, as far as it is known. */
    public final void load(int id) {
        item = ItemDef.findById(id);
    }

    public final void setType(int type) {
        this.type = type;
    }
}
