import java.util.Vector;
import javax.microedition.lcdui.Graphics;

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
    /** Rows in view. */
    static final int ROWS = 9;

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

    /** The rows of the ranking shown. */
    static Vector rows() {
        return shown == 1 ? mainEntries : shown == 2 ? secondaryEntries : pairKeys;
    }

    /**
     * Draws the rankings (screen 70): which of the three is shown as a page, its rows in view with
     * the chosen one lit (place, name, level and value; or a text and its value, then the total)
     * and the scroll bar.
     */
    static void paint(Graphics g) {
        Widgets.drawTitleFrame(g, true, 4, 5, GameState.getText(88));
        Widgets.drawLabel(g, StringUtil.format(GameState.getText(284), String.valueOf(shown), "3"), 120, 40,
            Widgets.TEXT, Graphics.HCENTER | Graphics.VCENTER);
        Vector rows = rows();
        for (int r = scrollOffset; r < rows.size() && r < scrollOffset + ROWS; r++) {
            int y = 56 + (r - scrollOffset) * 24;
            if (r == selectedIndex) {
                Widgets.drawSelection(g, 8, y, 214, 22);
            }
            TextDraw.setColors(g, r == selectedIndex ? 0xFFF5D0 : Widgets.TEXT, Widgets.OUTLINE, -1);
            int anchor = Graphics.LEFT | Graphics.VCENTER;
            if (shown == 3) {
                TextDraw.drawString(g, (String) rows.elementAt(r), 14, y + 11, anchor);
                TextDraw.drawString(g, (String) pairValues.elementAt(r), 216, y + 11, Graphics.RIGHT | Graphics.VCENTER);
            } else {
                RankRecord entry = (RankRecord) rows.elementAt(r);
                TextDraw.drawString(g, String.valueOf(entry.order), 14, y + 11, anchor);
                TextDraw.drawString(g, entry.name, 44, y + 11, anchor);
                TextDraw.drawString(g, entry.level + GameState.getText(321), 136, y + 11, anchor);
                TextDraw.drawString(g, String.valueOf(entry.value), 216, y + 11, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
        Widgets.drawRows(g, 8, 56, 214, ROWS * 24, ROWS);
        Widgets.drawScrollBar(g, 226, 56, 6, ROWS * 24, selectedIndex, rows.size());
        if (shown == 3) {
            Widgets.drawLabelBox(g, 8, 274, 224, 20, GameState.getText(0, 466) + " " + pairTotal);
        }
    }

    /**
     * Keys: up and down choose a row (wrapping), left and right show the ranking before or after,
     * OK on a row of the main ranking sends its id (2604, whose answer 2605 shows the main ranking
     * again), back closes the screen.
     */
    static void update() {
        Vector rows = rows();
        int n = rows.size();
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            selectedIndex = (selectedIndex + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            selectedIndex = (selectedIndex + 1) % n;
        } else if (GameState.isKeyPressed(GameState.LEFT_KEYS | GameState.RIGHT_KEYS)) {
            selectedIndex = 0;
            scrollOffset = 0;
            refresh(GameState.isKeyPressed(GameState.LEFT_KEYS) ? (shown + 1) % 3 + 1 : shown % 3 + 1);
        } else if (GameState.isKeyPressed(GameState.OK_KEYS)) {
            if (shown == 1 && selectedIndex < n && GameState.canSend()) {
                GameState.net.sendRequestCodeAlt(((RankRecord) rows.elementAt(selectedIndex)).id);
            }
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(70);
            return;
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + ROWS) {
            scrollOffset = selectedIndex - ROWS + 1;
        }
        GameState.repaintCount = 3;
    }
}
