/*
 * Drives the shop catalogue (screen 84) key by key over eight hand-made articles and checks the
 * 20008 request that OK sends. press() runs one update and does not paint.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The shop catalogue (screen 84): six articles a page, and the chosen one asked for, to a server on this machine. */
public class ShopDataTest extends WireCase {

    static void press(int mask) {
        GameState.keyState = mask;
        ShopData.update();
        GameState.keyState = 0;
    }

    @Test
    public void theCursorRunsOverThePagesAndOkAsksForTheChosenArticle() throws Exception {
        GameState.shopData = new ShopData();
        GameState.shopData.ids = new int[] {3};
        GameState.shopData.names = new String[] {"c"};
        // Eight articles, ids 700 to 707. Six to a page, page 0 is full and page 1 holds two.
        for (int i = 0; i < 8; i++) {
            ShopEntry e = new ShopEntry();
            e.itemId = (short) (700 + i);
            e.kind = 3;
            e.name = "e" + i;
            e.desc = "d";
            GameState.shopData.entries.addElement(e);
        }
        // The items the screen lists and the shop's entries are the same vector.
        ShopData.items = GameState.shopData.entries;
        GameState.openScreen(84);
        GameState.setupList(8, ShopData.ROWS);
        // ROWS presses of down from row 0 run off page 0 onto row 0 of page 1.
        for (int i = 0; i < ShopData.ROWS; i++) {
            press(GameState.DOWN_KEYS);
        }
        assertEquals(1, GameState.pageIndex);
        assertEquals(0, GameState.listCursor);
        // Up from the top of page 1 goes back to the last row of page 0, row 5.
        press(GameState.UP_KEYS);
        assertEquals(0, GameState.pageIndex);
        assertEquals(5, GameState.listCursor);
        // Right turns to page 1 and brings the cursor from 5 down to 1, the last article there.
        press(GameState.RIGHT_KEYS);
        assertEquals(1, GameState.pageIndex);
        assertEquals(1, GameState.listCursor);
        // Down from the last article wraps to page 0, row 0.
        press(GameState.DOWN_KEYS);
        assertEquals(0, GameState.pageIndex);
        assertEquals(0, GameState.listCursor);
        // Up wraps to article 707, so OK sends its id as a short after the command.
        press(GameState.UP_KEYS);
        ShopData.paint(Image.createImage(240, 320).getGraphics());
        press(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(20008, f[0]);
        assertEquals(707, Wire.shortAt(f, 1));
        // Back closes the screen.
        press(GameState.BACK_KEY);
        assertFalse(GameState.isScreenOpen(84));
    }
}
