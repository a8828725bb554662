import java.util.Vector;

/**
 * One row of a ranking (place, player, value, level), and the rankings received: the main one, a
 * second one and a list of text pairs with a total.
 */
public final class RankRecord {
    public static Vector mainEntries = new Vector();
    public static Vector secondaryEntries = new Vector();
    public static Vector pairKeys = new Vector();
    public static Vector pairValues = new Vector();
    public static int pairTotal;
    /** The ranking shown: 1 the main one, 2 the second one, 3 the pairs. */
    public static int shown = 1;
    /** The chosen row and the first row in view. */
    public static int selectedIndex;
    public static int scrollOffset;

    public int order;
    public int id;
    public int value;
    public String name;
    public int level;

    /** Shows ranking n again, keeping the chosen row and the view within it. */
    public static void refresh(int n) {
        shown = n;
        Vector rows = n == 1 ? mainEntries : n == 2 ? secondaryEntries : pairKeys;
        int size = rows == null ? 0 : rows.size();
        if (selectedIndex >= size) {
            selectedIndex = size - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
    }
}
