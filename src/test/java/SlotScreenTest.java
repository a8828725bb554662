import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The slot list (screen 61): its pages come in 845 frames, asked for with 844, and a slot is chosen with 846 or 831. */
public class SlotScreenTest extends WireCase {

    Graphics g = Image.createImage(240, 320).getGraphics();

    @AfterClass
    public static void forget() {
        SlotScreen.resetState();
    }

    /** The list came before: the screen opens on it and, holding no page, asks for the first one. */
    @Before
    public void open() throws Exception {
        SlotScreen.resetState();
        SlotScreen.pendingAction = 1;
        ItemGridScreen.onMenuAction(2);
        int[] f = wire.next();
        assertEquals(844, f[0]);
        assertEquals(0, Wire.intAt(f, 1));
    }

    /** One tick of the screen with these keys; the key delay of a change of view is let run out. */
    static void press(int mask) {
        GameState.keyDelay = 0;
        tick(mask);
    }

    /** Page page of pageCount pages with a slot for each name, ids from firstId on. */
    static byte[] page(int pageCount, int page, int firstId, String[] names) {
        Bytes b = new Bytes().i32(pageCount).i32(page).i8(names.length);
        for (int i = 0; i < names.length; i++) {
            b.i32(firstId + i).str(names[i]).le(1, 3);
        }
        return b.bytes();
    }

    @Test
    public void aPageNotHeldIsAskedForAndTheSlotChosenOnItIsSelected() throws Exception {
        wire.serve(845, page(2, 0, 40, new String[] {"a", "b"}));
        assertEquals(2, SlotScreen.pageCount);
        // The role's info (836), field by field: 5 is the fourth label.
        wire.serve(836, new Bytes().i8(0).i8(5).str("info").bytes());
        assertEquals("info", SlotScreen.labelText4);
        assertEquals("b", SlotScreen.getRecord(0, 1).name);
        SlotScreen.paint(g);
        press(1024);
        int[] f = wire.next();
        assertEquals(844, f[0]);
        assertEquals(1, Wire.intAt(f, 1));
        assertEquals(10, f[5]);
        assertTrue(GameState.isLoading());
        wire.serve(845, page(2, 1, 50, new String[] {"c", "d", "e"}));
        assertFalse(GameState.isLoading());
        assertEquals("e", SlotScreen.getRecord(1, 2).name);
        // The page shown wraps back to 0 and on to 1: both are held, so nothing is asked for.
        press(1024);
        press(2048);
        // The row cursor stops at the top; down twice is the third slot of page 1.
        press(GameState.UP_KEYS);
        press(GameState.DOWN_KEYS);
        press(GameState.DOWN_KEYS);
        SlotScreen.paint(g);
        press(GameState.OK_KEYS);
        SlotScreen.paint(g);
        press(GameState.OK_KEYS);
        f = wire.next();
        assertEquals(846, f[0]);
        assertEquals(52, Wire.intAt(f, 1));
        assertEquals(61, GameState.currentScreen());
    }

    @Test
    public void theSlotMenuWrapsItsSecondChoiceAsksForTheRoleAndTheNoticeViewStaysForTheNextOpening() throws Exception {
        wire.serve(845, page(1, 0, 70, new String[] {"a"}));
        // An empty row opens no menu: OK on it and then OK on row 0 open the one of slot 70.
        press(GameState.DOWN_KEYS);
        press(GameState.OK_KEYS);
        press(GameState.UP_KEYS);
        press(GameState.OK_KEYS);
        // Back leaves the menu; up from its first choice wraps to the last, "close".
        press(GameState.BACK_KEY);
        press(GameState.OK_KEYS);
        press(GameState.UP_KEYS);
        press(GameState.OK_KEYS);
        press(GameState.OK_KEYS);
        press(GameState.DOWN_KEYS);
        press(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(831, f[0]);
        assertEquals(70, Wire.intAt(f, 1));
        assertEquals(0, GameState.currentScreen());
        ItemGridScreen.onMenuAction(2);
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        SlotScreen.paint(g);
        GameState.player = kept;
        press(GameState.OK_KEYS);
        assertEquals(61, GameState.currentScreen());
        press(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
    }

    @Test
    public void theLastOfTheTenRowsIsDrawnAboveThePageText() throws Exception {
        wire.serve(845, page(2, 0, 90, new String[] {"a"}));
        for (int i = 0; i < 9; i++) {
            press(GameState.DOWN_KEYS);
        }
        Image shot = Image.createImage(240, 320);
        SlotScreen.paint(shot.getGraphics());
        // The highlight's top edge: row 9 of 20 px rows from y 84.
        assertEquals(Widgets.BORDER, MapScreenTest.rgb(shot, 100, 84 + 9 * 20));
    }

    @Test
    public void backWaitsForTheKeyDelayThenLeavesTheListAndForgetsItsPages() throws Exception {
        wire.serve(845, page(1, 0, 80, new String[] {"a"}));
        GameState.keyDelay = 3;
        GameState.keyState = GameState.BACK_KEY;
        GameState.updateScreen(61);
        assertEquals(61, GameState.currentScreen());
        press(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        assertNull(SlotScreen.saveGrid);
    }
}
