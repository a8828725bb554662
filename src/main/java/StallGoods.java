import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The stall (a player's shop, cmds 1421 to 1448): its goods, the table of its slot prices, the
 * stall looked at and the stall screen's mode. One instance is one entry of the goods.
 */
public final class StallGoods {
    /** The goods (StallGoods), the one marked by the server (-1 none) and the one chosen. */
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
    /** Goods rows a page of the stall screen (48). */
    static final int ROWS = 5;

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

    /** The goods of the stall looked at (GameState.shopStock), in the order of their slots. */
    static Vector goods() {
        Vector v = new Vector();
        Inventory stock = GameState.shopStock;
        for (int i = 0; stock != null && i < stock.capacity; i++) {
            Ability a = stock.get(i, false);
            if (a != null) {
                v.addElement(a);
            }
        }
        return v;
    }

    /** The chosen row: of the own goods selectedIndex, of a stall looked at the cursor of its goods. */
    static int cursor() {
        return shopId == 0 ? selectedIndex : GameState.shopStock == null ? 0 : GameState.shopStock.cursor;
    }

    /**
     * Draws the stall screen (48): the own goods (shopId 0, cmd 1421) or those of the stall looked
     * at (cmds 1423 and 1425, with its title), five a page, the chosen one lit and the one the
     * server marked framed, each with its icon, name, price and amount; then how many of the
     * stall's slots hold goods, and the page.
     */
    public static void paint(Graphics g) {
        boolean own = shopId == 0;
        Vector rows = own ? entries : goods();
        int cursor = cursor();
        Widgets.drawTitleFrame(g, true, 4, 5, !own && title != null ? title : GameState.getText(0, 467));
        int first = cursor / ROWS * ROWS;
        for (int i = first; i < rows.size() && i < first + ROWS; i++) {
            int y = 32 + (i - first) * 46;
            Widgets.drawLabelBox(g, 8, y, 224, 44, null);
            if (i == cursor) {
                Widgets.drawSelection(g, 8, y, 224, 44);
            }
            String name;
            int quality;
            int price;
            int amount;
            if (own) {
                StallGoods s = (StallGoods) rows.elementAt(i);
                if (s.item != null) {
                    s.item.draw(g, 14, y + 14, false);
                }
                if (i == highlightIndex) {
                    Widgets.drawCell(g, 9, y + 1, 222, 42, -1, -1, 0xFFD040, -1, -1, false, -1);
                }
                name = s.grade > 0 ? s.name + " +" + s.grade : s.name;
                quality = s.quality;
                price = s.price;
                amount = s.amount;
            } else {
                Ability a = (Ability) rows.elementAt(i);
                a.draw(g, 14, y + 14, false, false);
                name = a.name;
                quality = a.quality;
                price = a.price;
                amount = a.count;
            }
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            TextDraw.drawAt(g, "^" + quality + name + "^" + quality, 38, y + 5);
            TextDraw.drawAt(g, GameState.getText(1000) + price, 38, y + 24);
            TextDraw.drawString(g, GameState.getText(1100) + amount, 226, y + 24, Graphics.RIGHT);
        }
        int pages = (rows.size() + ROWS - 1) / ROWS;
        TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
        TextDraw.drawAt(g, rows.size() + "/" + totalCount, 12, 272);
        TextDraw.drawString(g, StringUtil.format(GameState.getText(284), String.valueOf(first / ROWS + 1),
            String.valueOf(pages > 0 ? pages : 1)), 228, 272, Graphics.RIGHT);
    }

    /**
     * Keys of the stall screen: up and down choose a row, wrapping over the pages; OK buys the
     * chosen goods of a stall looked at (1426: the stall, the item, its slot), and on the own list
     * opens the stall with the chosen row (1430) or, while one is open, closes it (1432), and # opens
     * the form of the open stall's title (1442); back closes the screen and hides the stall's panel.
     */
    public static void update() {
        boolean own = shopId == 0;
        Vector rows = own ? entries : goods();
        int n = rows.size();
        int cursor = cursor();
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            cursor = (cursor + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            cursor = (cursor + 1) % n;
        } else if (GameState.isKeyPressed(GameState.OK_KEYS) && cursor < n && GameState.canSend()) {
            if (!own) {
                Ability a = (Ability) rows.elementAt(cursor);
                GameState.net.sendShortIntByte1426(shopId, a.id, a.slot);
            } else if (currentId < 0) {
                GameState.net.sendValue1430(cursor);
            } else {
                GameState.net.sendValue1432(currentId);
            }
        } else if (own && currentId >= 0 && GameState.isKeyPressed(2048)) {
            AccountDialog.open(8, GameState.getText(0, 467), new String[] {GameState.getText(987)},
                new String[] {GameState.player.stallInfo.title}, 0);
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(48);
            GameState.setPanelVisible(false);
            setMode(0);
            return;
        }
        if (own) {
            selectedIndex = cursor;
        } else {
            GameState.shopStock.cursor = cursor;
        }
        GameState.repaintCount = 3;
    }
}
