/*
 * Drives the stall screen through its static state: readExtra decodes the price table, reset
 * clears the list, the mark and the title, and update turns key masks into frames that a Wire
 * reads back. The statics persist between tests, so the last test sets shopId, currentId and the
 * mode back in its finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StallGoodsTest extends LoopCase {

    @Test
    public void theSlotPriceTableCarriesOnlyThePaidSlots() {
        // Two free slots of four leave two paid ones, so only two prices follow the counts; the
        // two count bytes and two ints take 10 bytes, and the trailing 9 is not part of the table.
        BufferSlice in = new Bytes().i8(2).i8(4).i32(100).i32(250).i8(9).slice();
        StallGoods.readExtra(in);
        assertEquals(2, StallGoods.freeCount);
        assertEquals(4, StallGoods.totalCount);
        // The first freeCount slots stay at price 0.
        assertArrayEquals(new int[] {0, 0, 100, 250}, StallGoods.values);
        assertEquals(10, in.size());
    }

    @Test
    public void aResetDropsTheGoodsTheMarkAndTheTitle() {
        StallGoods s = new StallGoods();
        s.load(-1);
        assertNull(s.item);
        StallGoods.entries.addElement(s);
        StallGoods.highlightIndex = 0;
        StallGoods.selectedIndex = 1;
        StallGoods.title = "Stall";
        // The argument becomes the new mode.
        StallGoods.reset(1);
        assertEquals(0, StallGoods.entries.size());
        assertEquals(-1, StallGoods.highlightIndex);
        assertEquals(0, StallGoods.selectedIndex);
        assertNull(StallGoods.title);
        assertEquals(1, StallGoods.mode);
    }

    /** One tick of the stall screen with these keys pressed. */
    static void press(int mask) {
        // The mask is cleared right after the tick so that the next press starts from no keys
        // held.
        GameState.keyState = mask;
        StallGoods.update();
        GameState.keyState = 0;
    }

    /**
     * The own list's cursor wraps over its pages and OK opens the stall with the chosen row, or
     * closes the open one; a stall looked at is bought from by its id and the chosen goods' id and
     * slot; back closes the screen and the stall's panel.
     */
    @Test
    public void theCursorWrapsOkOpensClosesOrBuysAndBackLeaves() throws Exception {
        Wire wire = new Wire();
        try {
            GameState.resetPanels();
            StallGoods.reset(1);
            // Seven rows, so UP from row 0 wraps to 6 and DOWN from 6 wraps back to 0.
            for (int i = 0; i < 7; i++) {
                StallGoods.entries.addElement(new StallGoods());
            }
            StallGoods.shopId = 0;
            StallGoods.currentId = -1;
            GameState.openScreen(48);
            Graphics g = Image.createImage(240, 320).getGraphics();
            StallGoods.paint(g);
            press(GameState.UP_KEYS);
            assertEquals(6, StallGoods.selectedIndex);
            press(GameState.DOWN_KEYS);
            assertEquals(0, StallGoods.selectedIndex);
            press(GameState.DOWN_KEYS);
            // With no stall open (currentId -1), OK sends 1430 carrying the chosen row, 1, as an
            // int after the command.
            press(GameState.OK_KEYS);
            int[] f = wire.next();
            assertEquals(1430, f[0]);
            assertEquals(1, Wire.intAt(f, 1));
            // With stall 4 open, OK instead sends 1432 carrying that id in one byte.
            StallGoods.currentId = 4;
            press(GameState.OK_KEYS);
            f = wire.next();
            assertEquals(1432, f[0]);
            assertEquals(4, f[1]);

            GameState.shopStock = new Inventory(3, 15, 2);
            Ability a = new Ability();
            a.id = 301;
            a.slot = 3;
            GameState.shopStock.putGoods(a, 3);
            Ability b = new Ability();
            b.id = 302;
            b.slot = 7;
            GameState.shopStock.putGoods(b, 7);
            GameState.shopStock.cursor = 0;
            // A non-zero shopId puts the screen into buying from that stall, and the cursor now
            // walks shopStock.
            StallGoods.shopId = 12;
            GameState.showPanel(7, true);
            press(GameState.DOWN_KEYS);
            press(GameState.DOWN_KEYS);
            press(GameState.UP_KEYS);
            // Over two goods the cursor goes 0, 1, then wraps to 0, and UP wraps it back to 1; a
            // cursor that clamped would end at 0.
            assertEquals(1, GameState.shopStock.cursor);
            StallGoods.paint(g);
            press(GameState.OK_KEYS);
            f = wire.next();
            // The buy frame carries the stall id as a short at offset 1, the chosen goods' id as
            // an int at 3 and its slot in the byte at 7.
            assertEquals(1426, f[0]);
            assertEquals(12, Wire.shortAt(f, 1));
            assertEquals(302, Wire.intAt(f, 3));
            assertEquals(7, f[7]);

            press(GameState.BACK_KEY);
            assertFalse(GameState.isScreenOpen(48));
            assertFalse(GameState.panelVisible);
            assertEquals(0, StallGoods.mode);
        } finally {
            // The statics are restored even when an assert fails, so later tests start with no
            // stall and mode 0.
            wire.close();
            StallGoods.shopId = 0;
            StallGoods.currentId = -1;
            StallGoods.reset(0);
        }
    }
}
