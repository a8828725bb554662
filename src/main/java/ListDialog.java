import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The list dialog the server opens (screen 56, or a tab of the tabbed screen 83): a caption,
 * columns, rows (ListRow) and the commands of its menu, the last of which closes it.
 */
public final class ListDialog {
    /** What the list is for: 1 to 4 and 6 show it as screen 56. */
    public static int mode;
    public static String caption;
    /** The columns' names and kinds (1 a number, drawn to the right), and the value sent with them. */
    static String[] columns = new String[0];
    static int[] columnTypes = new int[0];
    static int columnValue;
    /** The number of cells a row has: one a column. */
    public static int rowCount;
    public static Vector rows = new Vector();
    /** The commands of the menu and their ids (0 closes). */
    public static int[] ids;
    public static String[] labels;
    /** The chosen row. */
    public static int selected;
    /** Where each column starts, and the first row in view. */
    static int[] columnX = new int[0];
    static int top;
    /** Whether the command menu shows, and its chosen command. */
    static boolean menuShown;
    static int command;
    /** Rows in view. */
    static final int ROWS = 9;
    /** The captions of the lists the tabbed screen (83) showed, by the tab they came for (GameState.lastTabIndex). */
    static String[] tabNames = new String[4];
    /** The lists the tabbed screen got, by tab: {columns, their kinds, their value, rows, command ids, labels, mode, column places}. */
    static Object[][] tabLists = new Object[4][];

    /** Empties the dialog. */
    public static void reset() {
        caption = null;
        mode = 0;
        columns = new String[0];
        columnTypes = new int[0];
        rowCount = 0;
        rows = new Vector();
        ids = null;
        labels = null;
        selected = 0;
        top = 0;
        menuShown = false;
        command = 0;
    }

    /** Sets the columns: names, kinds and the value sent with them. */
    public static void setItems(String[] names, int[] types, int value) {
        columns = names;
        columnTypes = types;
        columnValue = value;
        rowCount = names.length;
    }

    /** Adds a row of cells standing for id. */
    public static void addRow(String[] cells, int id) {
        ListRow row = new ListRow();
        row.cells = cells;
        row.id = id;
        rows.addElement(row);
    }

    /** The row standing for id, or null. */
    public static ListRow findRow(int id) {
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.elementAt(i);
            if (row.id == id) {
                return row;
            }
        }
        return null;
    }

    /** Shares the width between the columns by their widest text. */
    public static void layout() {
        int n = columns.length;
        int[] widths = new int[n];
        int total = 0;
        for (int c = 0; c < n; c++) {
            widths[c] = TextDraw.stringWidth(columns[c]) + 8;
            for (int r = 0; r < rows.size(); r++) {
                String[] cells = ((ListRow) rows.elementAt(r)).cells;
                if (cells != null && c < cells.length && cells[c] != null) {
                    widths[c] = Math.max(widths[c], TextDraw.stringWidth(cells[c]) + 8);
                }
            }
            total += widths[c];
        }
        columnX = new int[n];
        int x = 16;
        for (int c = 0; c < n; c++) {
            columnX[c] = x;
            x += total > 208 ? widths[c] * 208 / total : widths[c];
        }
    }

    /** Shows the dialog at its chosen row. */
    public static void show() {
        if (selected >= rows.size()) {
            selected = rows.size() - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        top = selected >= ROWS ? selected - ROWS + 1 : 0;
        menuShown = false;
        command = 0;
        GameState.repaintCount = 3;
    }

    /** Draws the dialog: caption, column names, the rows in view with the chosen one lit, and the command menu. */
    static void paint(Graphics g) {
        Widgets.drawPanel(g, 10, 30, 220, 260, true, caption, true);
        paintList(g, 58);
    }

    /**
     * Draws the tabbed screen (83): its frame with the list's caption, the four tabs with their
     * lists' captions and the chosen one lit, and under them the list of the chosen tab.
     */
    static void paintTabs(Graphics g) {
        Widgets.drawTitleFrame(g, true, 4, 5, caption);
        for (int i = 0; i < tabNames.length; i++) {
            Widgets.drawLabelBox(g, 10 + i * 55, 30, 54, 20, i == GameState.lastTabIndex ? caption : tabNames[i]);
            if (i == GameState.tabIndex) {
                Widgets.drawSelection(g, 10 + i * 55, 30, 54, 20);
            }
        }
        Widgets.drawPanel(g, 10, 52, 220, 242, false, null, false);
        paintList(g, 60);
    }

    /** Draws the column names at height at, under them the rows in view with the chosen one lit, and the command menu. */
    static void paintList(Graphics g, int at) {
        TextDraw.setColors(g, 0xFFE6BA, Widgets.OUTLINE, -1);
        for (int c = 0; c < columns.length && c < columnX.length; c++) {
            TextDraw.drawAt(g, columns[c], columnX[c], at);
        }
        for (int r = top; r < rows.size() && r < top + ROWS; r++) {
            int y = at + 20 + (r - top) * 22;
            if (r == selected) {
                Widgets.drawSelection(g, 14, y - 2, 212, 20);
            }
            ListRow row = (ListRow) rows.elementAt(r);
            TextDraw.setColors(g, r == selected ? 0xFFF5D0 : Widgets.TEXT, Widgets.OUTLINE, -1);
            for (int c = 0; row.cells != null && c < row.cells.length && c < columnX.length; c++) {
                if (row.cells[c] != null) {
                    TextDraw.drawAt(g, row.cells[c], columnX[c], y);
                }
            }
        }
        if (menuShown && labels != null) {
            Widgets.drawMenu(g, labels, 120, command, true, true);
        }
    }

    /** Keys of the list dialog (screen 56), as updateList says. */
    static void update() {
        updateList(56);
    }

    /**
     * Keys of the tabbed screen (83): the list that came is kept for its tab, with its caption;
     * left and right show the tab before or after with the list kept for it (none: empty); else the
     * list takes the keys as updateList says. Closed, it forgets its tabs.
     */
    static void updateTabs() {
        int tab = GameState.lastTabIndex;
        tabNames[tab] = caption;
        tabLists[tab] = new Object[] {columns, columnTypes, new Integer(columnValue), rows, ids, labels, new Integer(mode), columnX};
        if (!menuShown && GameState.isKeyPressed(GameState.LEFT_KEYS | GameState.RIGHT_KEYS)) {
            tab = (tab + (GameState.isKeyPressed(GameState.LEFT_KEYS) ? 3 : 1)) % 4;
            Object[] list = tabLists[tab];
            reset();
            caption = tabNames[tab];
            if (list != null) {
                setItems((String[]) list[0], (int[]) list[1], ((Integer) list[2]).intValue());
                rows = (Vector) list[3];
                ids = (int[]) list[4];
                labels = (String[]) list[5];
                mode = ((Integer) list[6]).intValue();
                columnX = (int[]) list[7];
            }
            GameState.tabIndex = GameState.lastTabIndex = tab;
            GameState.repaintCount = 3;
            return;
        }
        updateList(83);
        if (!GameState.isScreenOpen(83)) {
            tabNames = new String[4];
            tabLists = new Object[4][];
        }
    }

    /**
     * Keys of the list shown as screen: up and down choose a row, OK shows the commands, back
     * closes; in the commands, a command of id 0 closes, another is sent (2504, answering the list
     * of 2503 with what it carried: the list's kind, its column value, the command, the chosen
     * row's id and its place).
     */
    static void updateList(int screen) {
        if (menuShown) {
            if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                command = (command + labels.length - 1) % labels.length;
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                command = (command + 1) % labels.length;
            } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                menuShown = false;
            } else if (GameState.isKeyPressed(GameState.OK_KEYS)) {
                menuShown = false;
                if (ids[command] == 0) {
                    GameState.closeScreen(screen);
                } else if (GameState.canSend()) {
                    ListRow row = selected < rows.size() ? (ListRow) rows.elementAt(selected) : null;
                    GameState.net.sendFiveInts2504(mode, columnValue, ids[command], row == null ? 0 : row.id, selected);
                }
            }
            return;
        }
        int n = rows.size();
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            selected = (selected + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            selected = (selected + 1) % n;
        } else if (GameState.isKeyPressed(GameState.OK_KEYS) && labels != null && labels.length > 0) {
            menuShown = true;
            command = 0;
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(screen);
            return;
        }
        if (selected < top) {
            top = selected;
        } else if (selected >= top + ROWS) {
            top = selected - ROWS + 1;
        }
    }
}
