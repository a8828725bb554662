/*
 * Checks the market screens' key handling by calling Market.update directly with key masks, and
 * reads the requests it sends from WireCase's wire. Market.clearAll runs before each test and
 * after the class, so no listings or cursor carry over. The test moves from the list screen 64 to
 * the listing screen 65 and covers buy, take off and back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The market screens' keys: the requests go out to a server on this machine. */
public class MarketTest extends WireCase {

    @AfterClass
    public static void leaveMarketEmpty() {
        Market.clearAll();
    }

    @Before
    public void emptyMarket() {
        Market.clearAll();
    }

    /**
     * The mask lasts for this one update only, so the next call sees no key held.
     */
    static void press(int screen, int mask) {
        GameState.keyState = mask;
        Market.update(screen);
        GameState.keyState = 0;
    }

    @Test
    public void theCursorWrapsOkAsksForTheListingAndTheListingOpenedIsBoughtTakenOffOrLeft() throws Exception {
        // Each row is a string split on '^' whose first field is the listing id; OK on row 1 sends
        // 32.
        Market.list.addElement("31^0^a^s^2");
        Market.list.addElement("32^0^b^s^5");
        Market.list.addElement("33^0^c^s^9");
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameState.openScreen(64);
        // Up from row 0 wraps to the last row, 2. The two downs then go 2 to 0 to 1.
        press(64, GameState.UP_KEYS);
        assertEquals(2, Market.selectedRow);
        press(64, GameState.DOWN_KEYS);
        press(64, GameState.DOWN_KEYS);
        assertEquals(1, Market.selectedRow);
        Market.paint(g, 64);
        press(64, GameState.OK_KEYS);
        // The request frame holds the command 2405 and then the listing id as an int at index 1.
        int[] f = wire.next();
        assertEquals(2405, f[0]);
        assertEquals(32, Wire.intAt(f, 1));
        // The search result lies over the market screen, which shows the listing once 2405 closes 64.
        assertEquals(64, GameState.currentScreen());
        assertTrue(GameState.isScreenOpen(65));
        // The test closes 64 itself and fills stage, listingId and message as the listing reply
        // would.
        GameState.closeScreen(64);
        Market.stage = 2;
        Market.listingId = 32;
        Market.message = "^xhello^t";
        Market.paint(g, 65);
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.id = 1001;
        // Another's listing is bought once the money covers its price; the player's own is taken off sale.
        Market.ownerId = 2001;
        Market.price = 500;
        Enemy.money = 499;
        press(65, GameState.OK_KEYS);
        Enemy.money = 500;
        press(65, GameState.OK_KEYS);
        f = wire.next();
        assertEquals(2407, f[0]);
        assertEquals(32, Wire.intAt(f, 1));
        // An owner id equal to the player's id 1001 turns OK into the take-off request 2409.
        Market.ownerId = 1001;
        press(65, GameState.OK_KEYS);
        // Restores the shared player and money before the next asserts can fail.
        GameState.player = kept;
        Enemy.money = 0;
        f = wire.next();
        assertEquals(2409, f[0]);
        assertEquals(32, Wire.intAt(f, 1));
        // The first back only clears the opened listing and stays on 65; the second closes the
        // screen.
        press(65, GameState.BACK_KEY);
        assertEquals(0, Market.stage);
        assertEquals(0, Market.listingId);
        assertEquals(65, GameState.currentScreen());
        press(65, GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
    }
}
