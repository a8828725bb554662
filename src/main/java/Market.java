import java.util.Vector;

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
    public static Ability extraData;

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
        extraData = null;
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
}
