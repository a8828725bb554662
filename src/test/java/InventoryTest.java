import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The bag and the worn items: filled by the server's frames, shown on screen 47 and answered with requests. */
public class InventoryTest extends WireCase {

    static final int FIRE = 65536;

    Enemy keptPlayer;

    @AfterClass
    public static void unselect() {
        Inventory.resetSelection();
        GameState.uiMode = 0;
        GameState.screenMode = 0;
        GameState.focused = null;
    }

    @Before
    public void player() {
        GameState.focused = null;
        Inventory.resetSelection();
        keptPlayer = GameState.player;
        GameState.player = new Enemy();
        GameState.player.level = 10;
        GameState.player.profession = 1;
    }

    @After
    public void back() {
        GameState.keyState = 0;
        GameState.player = keptPlayer;
    }

    /** The bag list (908, type 0) of this capacity with these records. */
    Bytes bagList(int capacity, int items) {
        return new Bytes().i8(0).i8(capacity).i8(30).i8(capacity).i8(50).i8(20).i8(items);
    }

    @Test
    public void theServersListsFillTheBagAndItsChangesPutUseUpAndFreeSlots() throws Exception {
        wire.serve(908, bagList(6, 2).item(501, 0, 3, 0, 4, 0).item(700, 4, 1, 1, 4, 1).bytes());
        Inventory bag = GameState.bag;
        assertEquals(6, bag.capacity);
        assertEquals(501, bag.get(0, false).id);
        assertEquals(700, bag.get(4, false).id);
        assertNull(bag.get(1, false));
        assertEquals(4, bag.freeSlots());
        assertEquals(3, bag.countById(501));

        // One item more (955) lands in its slot; three free slots left warn that the bag is nearly full.
        wire.serve(955, new Bytes().i8(0).item(502, 2, 1, 0, 4, 0).bytes());
        assertEquals(502, bag.get(2, false).id);
        assertEquals(3, bag.freeSlots());
        assertTrue(GameState.warnings.contains(new Integer(21)));

        // Using (976) part of a stack leaves the rest in place; using it up frees the slot and the warning.
        wire.serve(976, new Bytes().i8(0).i16(501).i8(0).i8(2).bytes());
        assertEquals(1, bag.get(0, false).count);
        wire.serve(976, new Bytes().i8(0).i16(501).i8(0).i8(1).bytes());
        assertNull(bag.get(0, false));
        assertEquals(4, bag.freeSlots());
        assertFalse(GameState.warnings.contains(new Integer(21)));
        // Using up a worn item (976, kind 1) frees the place its display index 0 stands for, 7.
        wire.serve(908, new Bytes().i8(1).i8(15).i8(0).i8(0).i8(0).i8(0).i8(1).item(600, 7, 1, 1, 4, 0).bytes());
        wire.serve(976, new Bytes().i8(1).i16(600).i8(0).i8(1).bytes());
        assertNull(GameState.equipment.get(7, true));

        // A new list replaces the bag's contents and capacity in the same bag.
        wire.serve(908, bagList(8, 1).item(503, 7, 1, 0, 4, 0).bytes());
        assertSame(bag, GameState.bag);
        assertNull(bag.get(4, false));
        assertEquals(503, bag.get(7, false).id);
        assertEquals(7, bag.freeSlots());
        assertEquals(8, Inventory.capacityA);
    }

    @Test
    public void fromTheWorldTheBagOpensAndItsMenuEquipsAnItemWith960AndTheReplyWearsIt() throws Exception {
        wire.serve(908, bagList(8, 2).item(501, 0, 3, 0, 4, 0).item(700, 1, 1, 1, 4, 20).bytes());
        wire.serve(908, new Bytes().i8(1).i8(15).i8(0).i8(0).i8(0).i8(0).i8(1).item(710, 7, 1, 1, 4, 1).bytes());
        // Worn items are stored by position and shown by the screen's order: position 7 is the first cell.
        assertEquals(710, GameState.equipment.get(0, false).id);
        assertEquals(710, GameState.equipment.get(7, true).id);

        // The bag's pointer stays where it was left; here it is on the first cell.
        GameState.bag.cursor = 0;
        GameState.keyState = GameState.BACK_KEY;
        GameState.updateScreen(0);
        GameState.keyState = 0;
        assertEquals(47, GameState.currentScreen());
        assertEquals(0, GameState.screenMode);
        assertSame(GameState.bag, GameState.focused);
        // The item under the cursor is named by the server once: its description is asked for (966).
        int[] f = wire.next();
        assertEquals(966, f[0]);
        assertEquals(501, Wire.shortAt(f, 1));
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameState.paintScreen(g, 47);

        tick(GameState.RIGHT_KEYS);
        assertEquals(700, Inventory.selectedGoods.id);
        f = wire.next();
        assertEquals(966, f[0]);
        assertEquals(700, Wire.shortAt(f, 1));

        // Above the player's level the menu's first entry sends nothing and says why.
        tick(FIRE);
        assertEquals(1, GameState.uiMode);
        GameState.paintScreen(g, 47);
        tick(FIRE);
        Thread.sleep(50);
        assertEquals(0, wire.socket.getInputStream().available());
        assertEquals(4, GameState.uiMode);
        tick(FIRE);
        assertEquals(0, GameState.uiMode);

        GameState.player.level = 20;
        tick(FIRE);
        tick(FIRE);
        assertEquals(0, GameState.uiMode);
        f = wire.next();
        assertEquals(960, f[0]);
        assertEquals(700, Wire.shortAt(f, 1));
        assertEquals(1, f[3]);

        // The reply (980) moves it to position 7 and puts the one worn there back into bag slot 5.
        wire.serve(980, new Bytes().i8(0).i8(0).i16(700).i8(1).i8(7).i16(1).i8(5).bytes());
        assertNull(GameState.bag.get(1, false));
        assertEquals(700, GameState.equipment.get(7, true).id);
        assertEquals(710, GameState.bag.get(5, false).id);
        assertEquals(5, GameState.bag.get(5, false).slot);
    }

    @Test
    public void aSingleItemIsThrownAwayOnlyAfterYesWith956() throws Exception {
        wire.serve(908, bagList(8, 1).item(501, 3, 1, 0, 4, 0).bytes());
        GameState.focused = GameState.bag;
        GameState.bag.cursor = 3;
        GameState.setScreen(0, true);
        GameState.bag.activate();
        assertEquals(966, wire.next()[0]);
        // Entry 4 of the menu of a thing to use is "throw away"; its digit runs it.
        tick(FIRE);
        tick(1 << 4);
        assertEquals(4, GameState.uiMode);
        tick(GameState.DOWN_KEYS);
        tick(FIRE);
        assertEquals(0, GameState.uiMode);
        Thread.sleep(50);
        assertEquals(0, wire.socket.getInputStream().available());
        tick(FIRE);
        tick(1 << 4);
        tick(FIRE);
        int[] f = wire.next();
        assertEquals(956, f[0]);
        assertEquals(501, Wire.shortAt(f, 1));
        assertEquals(1, f[3]);
        assertEquals(3, f[4]);
    }
}
