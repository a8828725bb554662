import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The shortcut editor (screen 59): the grid and the item bar edited with the keys and sent to the server. */
public class ItemGridScreenTest extends WireCase {

    static final int FIRE = 65536;
    static final int UP = 16384;
    static final int DOWN = 32768;
    static final int RIGHT = 8192;
    static final int ACTION = 536870912;

    Graphics g = Image.createImage(240, 320).getGraphics();

    @AfterClass
    public static void unfocus() {
        GameState.focused = null;
    }

    @Before
    public void definitions() throws Exception {
        Inventory.obtain((byte) 0, true, 8);
        // The definitions (1220): 31 on bar slot 1, 32 held, 33 none held.
        Bytes defs = new Bytes().i16(3);
        def(defs, 31, 2, 1);
        def(defs, 32, 5, 0);
        def(defs, 33, 0, 0);
        wire.serve(1220, defs.bytes());
    }

    @After
    public void keysUp() {
        GameState.keyState = 0;
    }

    static void def(Bytes b, int id, int quantity, int flags) {
        b.i32(id).i8(1).i8('d').i16(0).i32(quantity).i32(0).i32(0).i32(0).i32(flags);
    }

    /** The grid the server keeps (1224): action n in cell n of the first row, the rest empty. */
    void serverSendsGrid() throws Exception {
        Bytes grid = new Bytes();
        for (int i = 0; i < 16; i++) {
            grid.i32(i < 8 ? ACTION | i : -1);
        }
        wire.serve(1224, grid.bytes());
    }

    @Test
    public void anActionPlacedInTheGridIsSentWith1223AndItsDigitRunsItInTheWorld() throws Exception {
        serverSendsGrid();
        GameState.openQuickPanel();
        assertEquals(59, GameState.currentScreen());
        GameState.paintScreen(g, 59);
        // Cell 3 of the first row, then the tab strip, the actions tab and its list: the 11th action is 11.
        tick(RIGHT);
        tick(RIGHT);
        tick(FIRE);
        tick(RIGHT);
        tick(RIGHT);
        tick(DOWN);
        tick(DOWN);
        tick(RIGHT);
        tick(RIGHT);
        tick(FIRE);
        assertEquals(ACTION | 11, ItemGridScreen.slotGrid[0][2]);
        GameState.paintScreen(g, 59);
        tick(GameState.BACK_KEY);
        tick(FIRE);
        int[] f = wire.next();
        assertEquals(1223, f[0]);
        assertEquals(0, f[1]);
        assertEquals(ACTION, Wire.intAt(f, 2));
        assertEquals(ACTION | 11, Wire.intAt(f, 2 + 4 * 2));
        assertEquals(-1, Wire.intAt(f, 2 + 4 * 15));
        assertEquals(0, GameState.currentScreen());

        // Action 11 asks the server for its command 10090.
        GameState.shortcutRow = 0;
        tick(1 << 3);
        assertEquals(10090, wire.next()[0]);
    }

    @Test
    public void anItemPlacedAndThenDiscardedLeavesTheGridAsItWasAndSendsNothing() throws Exception {
        serverSendsGrid();
        GameState.openQuickPanel();
        // The items tab lists the held items only: 32 is the second.
        tick(DOWN);
        tick(FIRE);
        tick(DOWN);
        tick(RIGHT);
        tick(FIRE);
        assertEquals(-2147483648 | 32, ItemGridScreen.slotGrid[1][0]);
        tick(GameState.BACK_KEY);
        tick(DOWN);
        tick(FIRE);
        assertEquals(-1, ItemGridScreen.slotGrid[1][0]);
        assertEquals(0, GameState.currentScreen());
        Thread.sleep(50);
        assertEquals(0, wire.socket.getInputStream().available());
    }

    @Test
    public void aBagItemMarkedNotForShortcutsIsRefusedAndAnotherTakesTheCell() throws Exception {
        serverSendsGrid();
        Ability marked = new Ability();
        marked.id = 601;
        marked.count = 1;
        marked.type = 128;
        marked.description = "";
        Ability plain = new Ability();
        plain.id = 602;
        plain.count = 1;
        plain.slot = 1;
        plain.description = "";
        GameState.bag.putGoods(marked, 0);
        GameState.bag.putGoods(plain, 1);
        // The tab's list starts at cell 0, the bag's own pointer where the bag screen left it: both on cell 0.
        GameState.bag.cursor = 0;
        GameState.openQuickPanel();
        tick(FIRE);
        tick(RIGHT);
        tick(DOWN);
        tick(FIRE);
        assertEquals(ACTION, ItemGridScreen.slotGrid[0][0]);
        tick(RIGHT);
        tick(FIRE);
        assertEquals(1073741824 | 602, ItemGridScreen.slotGrid[0][0]);
        GameState.paintScreen(g, 59);
    }

    @Test
    public void theItemBarFromTheSettingsListTakesAnItemOnceAndIsSentWith2707() throws Exception {
        GameState.openList(1, true);
        GameState.keyDelay = 0;
        tick(UP);
        tick(FIRE);
        assertEquals(59, GameState.currentScreen());
        // The info box asks for the description of the item in the selected bar slot (2505).
        GameState.paintScreen(g, 59);
        int[] f = wire.next();
        assertEquals(2505, f[0]);
        assertEquals(31, Wire.intAt(f, 5));
        // Bar slot 2 takes 31 out of slot 1.
        tick(RIGHT);
        tick(FIRE);
        tick(FIRE);
        assertEquals(-2147483648 | 31, ItemGridScreen.slotItems[1]);
        assertEquals(0, ItemGridScreen.slotItems[0]);
        tick(GameState.BACK_KEY);
        tick(FIRE);
        f = wire.next();
        assertEquals(2707, f[0]);
        assertEquals(1, f[1]);
        assertEquals(31, Wire.intAt(f, 2));
        assertEquals(2, Wire.intAt(f, 6));
        assertEquals(43, GameState.currentScreen());
    }
}
