import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The shop catalogue: its categories and its articles (ShopEntry).
 */
public final class ShopData {
    /** The articles of the catalogue shown last. */
    public static Vector items;

    /** The category ids and their names. */
    public int[] ids;
    public String[] names;
    public Vector entries = new Vector();

    /** Articles on a page (as cmd 20007 sets the list up). */
    static final int ROWS = 6;

    /** The name of category id, or null. */
    String categoryName(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return names[i];
            }
        }
        return null;
    }

    /**
     * Draws the catalogue (screen 84): the articles of the page shown (GameState.pageIndex) with
     * their categories, the chosen one (GameState.listCursor on the page) lit, the page text, and
     * the chosen article's texts under the list.
     */
    static void paint(Graphics g) {
        Widgets.drawTitleFrame(g, true, 4, 5, GameState.getText(0, 439));
        int first = GameState.pageIndex * ROWS;
        for (int i = first; i < items.size() && i < first + ROWS; i++) {
            ShopEntry e = (ShopEntry) items.elementAt(i);
            int y = 32 + (i - first) * 22;
            boolean chosen = i - first == GameState.listCursor;
            if (chosen) {
                Widgets.drawSelection(g, 8, y, 224, 22);
            }
            TextDraw.setColors(g, chosen ? 0xFFF5D0 : Widgets.TEXT, Widgets.OUTLINE, -1);
            Widgets.drawClippedText(g, e.name, TextDraw.stringWidth(e.name), 14, y + 3, 140, 16, false);
            String category = GameState.shopData.categoryName(e.kind);
            if (category != null) {
                TextDraw.drawString(g, category, 226, y + 3, Graphics.RIGHT);
            }
        }
        Widgets.drawRows(g, 8, 32, 224, ROWS * 22, ROWS, new int[] {1, 1});
        Widgets.drawLabel(g, StringUtil.format(GameState.getText(284), String.valueOf(GameState.pageIndex + 1),
            String.valueOf(Math.max(1, GameState.totalPages))), 120, 174, Widgets.TEXT, Graphics.HCENTER | Graphics.VCENTER);
        int chosen = first + GameState.listCursor;
        Widgets.drawPriceBox(g, 8, 186, 224, 106);
        if (chosen < items.size()) {
            ShopEntry e = (ShopEntry) items.elementAt(chosen);
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            if (e.desc != null) {
                Widgets.drawWrappedText(g, e.desc, TextLayout.wrap(e.desc, 212), 14, 190, 212, 76, 4, 19, false);
            }
            if (e.extra != null) {
                Widgets.drawLabel(g, e.extra, 14, 270, 0xFFE6BA, 0);
            }
        }
    }

    /**
     * Keys of the catalogue: up and down choose an article (going on to the page before or after,
     * wrapping at the ends), left and right turn the page, OK asks for the chosen article (20008
     * with its item id), back closes the catalogue.
     */
    static void update() {
        int n = items.size();
        int chosen = GameState.pageIndex * ROWS + GameState.listCursor;
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            chosen = (chosen + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            chosen = (chosen + 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.LEFT_KEYS | GameState.RIGHT_KEYS)) {
            int pages = (n + ROWS - 1) / ROWS;
            int page = (GameState.pageIndex + (GameState.isKeyPressed(GameState.LEFT_KEYS) ? pages - 1 : 1)) % pages;
            chosen = Math.min(page * ROWS + GameState.listCursor, n - 1);
        } else if (n > 0 && GameState.isKeyPressed(GameState.OK_KEYS) && GameState.canSend() && chosen < n) {
            GameState.net.sendShort20008(((ShopEntry) items.elementAt(chosen)).itemId);
            return;
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(84);
            return;
        } else {
            return;
        }
        GameState.pageIndex = chosen / ROWS;
        GameState.listCursor = chosen % ROWS;
        GameState.repaintCount = 3;
    }
}
