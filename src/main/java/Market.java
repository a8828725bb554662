import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The market: the listings found ("id^tp^name^seller^level" texts) and the one listing opened.
 */
public final class Market {
    /** Set once the market is open for trading. */
    public static boolean active;
    /** The listings as shown, sorted by level, and as received. */
    public static Vector list = new Vector();
    public static Vector sourceList = new Vector();
    /** The row chosen in list. */
    public static int selectedRow;
    /** The market page's state: 0 the list, 2 a listing opened. */
    public static int stage;

    /** The opened listing. */
    public static int listingId;
    public static int ownerId;
    public static String title;
    public static String message;
    public static int price;
    public static int amount;
    public static long expireTime;
    public static byte extraCount;
    /** The item the listing offers, when it offers one. */
    public static Ability offeredItem;

    /** Forgets the opened listing. */
    public static void reset() {
        listingId = 0;
        ownerId = 0;
        title = null;
        message = null;
        price = 0;
        amount = 0;
        expireTime = 0L;
        extraCount = 0;
        offeredItem = null;
    }

    /** Empties the market: no listings, no listing opened, closed. */
    public static void clearAll() {
        reset();
        list.removeAllElements();
        sourceList.removeAllElements();
        selectedRow = 0;
        stage = 0;
        active = false;
    }

    /** The index of the chosen row. */
    public static int currentIndex() {
        return selectedRow;
    }

    /** After the chosen row was taken out: the choice stays in the list and the listing is closed. */
    public static void removeSelected() {
        if (selectedRow >= list.size()) {
            selectedRow = list.size() - 1;
        }
        if (selectedRow < 0) {
            selectedRow = 0;
        }
        reset();
    }

    /** Rows in view on a page of the listings. */
    static final int ROWS = 10;

    /**
     * Draws market screen 64 (a search's listings), 79 (the listings refreshed) or 65 (the market):
     * the listings, name, seller and level, a page at a time with the chosen one lit; on 65 and 79
     * the listing opened (stage 2) instead.
     */
    static void paint(Graphics g, int screen) {
        if (screen != 64 && stage == 2) {
            paintListing(g);
            return;
        }
        Widgets.drawTitleFrame(g, true, 4, 5, GameState.getText(0, 438));
        Widgets.drawLabel(g, GameState.getText(0, 35), 12, 32, 0xFFE6BA, 0);
        Widgets.drawLabel(g, GameState.getText(0, 464), 112, 32, 0xFFE6BA, 0);
        Widgets.drawLabel(g, GameState.getText(2, 1315), 220, 32, 0xFFE6BA, Graphics.RIGHT);
        int n = list.size();
        int top = selectedRow / ROWS * ROWS;
        Widgets.drawRows(g, 8, 52, 216, ROWS * 22, ROWS, new int[] {1, 1});
        for (int r = top; r < n && r < top + ROWS; r++) {
            int y = 52 + (r - top) * 22;
            if (r == selectedRow) {
                Widgets.drawSelection(g, 8, y, 216, 22);
            }
            String[] fields = StringUtil.split((String) list.elementAt(r), "^", 5);
            TextDraw.setColors(g, r == selectedRow ? 0xFFF5D0 : Widgets.TEXT, Widgets.OUTLINE, -1);
            Widgets.drawClippedText(g, fields[2], TextDraw.stringWidth(fields[2]), 12, y + 4, 96, 16, false);
            Widgets.drawClippedText(g, fields[3], TextDraw.stringWidth(fields[3]), 112, y + 4, 76, 16, false);
            TextDraw.drawString(g, fields[4], 220, y + 4, Graphics.RIGHT);
        }
        if (n > ROWS) {
            Widgets.drawScrollBar(g, 228, 52, 6, ROWS * 22, selectedRow, n);
        }
        int pages = n == 0 ? 1 : (n + ROWS - 1) / ROWS;
        Widgets.drawLabel(g, StringUtil.format(GameState.getText(284), String.valueOf(top / ROWS + 1),
            String.valueOf(pages)), 120, 278, Widgets.TEXT, Graphics.HCENTER);
    }

    /** Draws the listing opened: its title, the item it offers, price, amount, when it runs out, and its message. */
    private static void paintListing(Graphics g) {
        Widgets.drawTitleFrame(g, true, 4, 5, title);
        int y = 34;
        if (offeredItem != null) {
            Widgets.drawLabel(g, offeredItem.name, 12, y, Ability.colors[offeredItem.quality], 0);
            y += 22;
        }
        Widgets.drawLabel(g, GameState.getText(1000) + price, 12, y, Widgets.TEXT, 0);
        Widgets.drawLabel(g, GameState.getText(1100) + amount, 12, y + 22, Widgets.TEXT, 0);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(expireTime));
        Widgets.drawLabel(g, GameState.getText(0, 465) + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
            + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "")
            + c.get(Calendar.MINUTE), 12, y + 44, Widgets.TEXT, 0);
        Widgets.drawPriceBox(g, 8, y + 68, 224, 288 - y - 68);
        if (message != null) {
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            Widgets.drawWrappedText(g, message, TextLayout.wrap(message, 212), 14, y + 72, 212, 284 - y - 72,
                (284 - y - 72) / 18, 18, false);
        }
    }

    /**
     * Keys of market screen 64, 65 or 79. In the listings: up and down choose a row (wrapping), OK
     * asks for the chosen listing (2405, whose answer opens it on the market screen), back closes the
     * screen. In the listing opened (65, 79): OK on the player's own takes it off sale (2409, answered
     * by 2409, which takes it off the list), on another's buys it (2407, answered by 2408) when the
     * money covers its price; back goes back to the listings.
     */
    static void update(int screen) {
        if (screen != 64 && stage == 2) {
            if (GameState.isKeyPressed(GameState.OK_KEYS) && GameState.canSend()) {
                if (ownerId == GameState.player.id) {
                    GameState.net.sendInt2409(listingId);
                } else if (Enemy.money < price) {
                    GameState.showMessage(GameState.getText(842));
                } else {
                    GameState.net.sendInt2407(listingId);
                }
            } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                reset();
                stage = 0;
            }
            return;
        }
        int n = list.size();
        if (selectedRow >= n) {
            selectedRow = 0;
        }
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            selectedRow = (selectedRow + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            selectedRow = (selectedRow + 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.OK_KEYS) && GameState.canSend()) {
            if (screen == 64 && !GameState.isScreenOpen(65) && !GameState.isScreenOpen(79)) {
                // 2405's answer closes 64: the market screen goes under it to show the listing.
                GameState.closeScreen(64);
                GameState.openScreen(65);
                GameState.openScreen(64);
            }
            GameState.net.sendInt2405(Integer.parseInt(StringUtil.split((String) list.elementAt(selectedRow), "^", 5)[0]));
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(screen);
        }
    }
}
