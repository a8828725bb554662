import javax.microedition.lcdui.Graphics;

/**
 * The role view: the stand-in role's attribute list (labels and values, paged by 13 rows on the
 * role attribute screen), its name and figure, and the role the pet-item actions go to.
 */
public final class RoleView {
    /** The first row shown. */
    public static int scrollTop;
    /** The rows: a label and a value each; row 0 is formatted, rows 24 to 28 are hundredths of a percent. */
    public static String[] labels = new String[0];
    public static long[] values = new long[0];
    public static String name;
    /** Whether the list has the keys. */
    public static boolean infoOpen;
    /** The role a pet item is used on or put on. */
    public static int targetId;
    /** What the view was opened for: 1 using a pet item, 2 putting on pet gear. */
    public static int purpose;
    /** The price of one unit of what the amount dialog of kind 29 buys. */
    public static int unitCost;

    /** The role's figure. */
    public Avatar avatar;
    /** Where the figure is being drawn, until endDraw. */
    private Graphics drawing;

    /** A large number in groups of three digits: 1234567 as 1,234,567. */
    public static String formatValue(int v) {
        String digits = String.valueOf(v < 0 ? -(long) v : v);
        StringBuffer out = new StringBuffer(v < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * Opens the pet screen for a purpose: the pet's gear with the bag's pet items beside it, so
     * the chosen item goes to targetId.
     */
    public static void open(int purpose) {
        RoleView.purpose = purpose;
        scrollTop = 0;
        infoOpen = false;
        GameState.screenMode = 8;
        GameState.uiMode = 0;
        GameState.shopStock = GameState.petEquipment;
        GameState.secondary = GameState.filteredBag;
        Inventory.refreshFiltered();
        GameState.repaintCount = 3;
    }

    /** The amount dialog it asked for was closed: with choice 1 the role is asked for again, so what was bought shows. */
    public static void onConfirm(int choice) {
        if (choice == 1) {
            GameState.net.sendEmpty();
        }
        GameState.repaintCount = 3;
    }

    /** The price of n units. */
    public static int costOf(int n) {
        return unitCost * n;
    }

    /** Draws the figure standing at x, y, clipped to the 48-pixel frame around it. */
    public final void drawAvatar(Graphics g, int x, int y) {
        drawing = g;
        g.setClip(x - 24, y - 36, 48, 48);
        avatar.draw(g, x, y, false);
    }

    /** Ends a drawing of the figure: the clip of its frame is lifted. */
    public final void endDraw() {
        if (drawing != null) {
            drawing.setClip(0, 0, 240, 320);
            drawing = null;
        }
    }
}
