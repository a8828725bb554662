import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bag and the worn items: filled by the server's frames, shown on screen 47 and answered with requests. */
public class InventoryTest {

    static final int FIRE = 65536;

    Wire wire;
    Enemy keptPlayer;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.stopLoop();
    }

    @AfterClass
    public static void loop() {
        Inventory.resetSelection();
        GameState.uiMode = 0;
        GameState.screenMode = 0;
        GameState.focused = null;
        Phone.restartLoop();
    }

    @Before
    public void connect() throws Exception {
        GameState.resetPanels();
        GameState.focused = null;
        Inventory.resetSelection();
        keptPlayer = GameState.player;
        GameState.player = new Enemy();
        GameState.player.level = 10;
        GameState.player.profession = 1;
        wire = new Wire();
    }

    @After
    public void close() throws Exception {
        GameState.keyState = 0;
        GameState.player = keptPlayer;
        wire.close();
    }

    /** Little-endian bytes as the server writes them. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes i8(int v) {
            out.write(v);
            return this;
        }

        Bytes i16(int v) {
            return i8(v).i8(v >> 8);
        }

        Bytes i32(int v) {
            return i16(v).i16(v >> 16);
        }

        /** An item record in Ability.read's layout: no stats, full durability. */
        Bytes item(int id, int slot, int count, int category, int profession, int levelReq) {
            i16(id).i8(slot).i16(count).i16(20).i8(1).i8('x').i16(1).i8(0).i32(0).i8(category).i16(0).i16(0)
                .i32(10).i32(5).i8(0).i16(levelReq).i16(0).i8(profession).i8(0).i8(0).i32(0)
                .i16(50).i16(50).i8(0).i32(0).i32(0);
            return i8(0).i8(0);
        }
    }

    /** The server sends a frame of cmd with this body; the codec handles it as in a tick of the loop. */
    static void serverSends(Wire wire, int cmd, Bytes body) throws Exception {
        byte[] b = body.out.toByteArray();
        OutputStream out = wire.socket.getOutputStream();
        int length = b.length + 4;
        out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) cmd, (byte) (cmd >> 8)});
        out.write(b);
        out.flush();
        // The codec sets its read offset back to 0 after each frame it takes.
        GameState.net.readOffset = -1;
        for (int i = 0; i < 500 && GameState.net.readOffset < 0; i++) {
            Thread.sleep(5);
            GameState.net.checkTimeout();
        }
        assertEquals("frame " + cmd + " taken", 0, GameState.net.readOffset);
    }

    void serverSends(int cmd, Bytes body) throws Exception {
        serverSends(wire, cmd, body);
    }

    /** The bag list (908, type 0) of this capacity with these records. */
    Bytes bagList(int capacity, int items) {
        return new Bytes().i8(0).i8(capacity).i8(30).i8(capacity).i8(50).i8(20).i8(items);
    }

    static void press(int mask) {
        GameState.keyState = mask;
        GameState.updateScreen(GameState.currentScreen());
        GameState.keyState = 0;
    }

    @Test
    public void theServersListsFillTheBagAndItsChangesPutUseUpAndFreeSlots() throws Exception {
        serverSends(908, bagList(6, 2).item(501, 0, 3, 0, 4, 0).item(700, 4, 1, 1, 4, 1));
        Inventory bag = GameState.bag;
        assertEquals(6, bag.capacity);
        assertEquals(501, bag.get(0, false).id);
        assertEquals(700, bag.get(4, false).id);
        assertNull(bag.get(1, false));
        assertEquals(4, bag.freeSlots());
        assertEquals(3, bag.countById(501));

        // One item more (955) lands in its slot; three free slots left warn that the bag is nearly full.
        serverSends(955, new Bytes().i8(0).item(502, 2, 1, 0, 4, 0));
        assertEquals(502, bag.get(2, false).id);
        assertEquals(3, bag.freeSlots());
        assertTrue(GameState.warnings.contains(new Integer(21)));

        // Using (976) part of a stack leaves the rest in place; using it up frees the slot and the warning.
        serverSends(976, new Bytes().i8(0).i16(501).i8(0).i8(2));
        assertEquals(1, bag.get(0, false).count);
        serverSends(976, new Bytes().i8(0).i16(501).i8(0).i8(1));
        assertNull(bag.get(0, false));
        assertEquals(4, bag.freeSlots());
        assertFalse(GameState.warnings.contains(new Integer(21)));

        // A new list replaces the bag's contents and capacity in the same bag.
        serverSends(908, bagList(8, 1).item(503, 7, 1, 0, 4, 0));
        assertSame(bag, GameState.bag);
        assertNull(bag.get(4, false));
        assertEquals(503, bag.get(7, false).id);
        assertEquals(7, bag.freeSlots());
        assertEquals(8, Inventory.capacityA);
    }

    @Test
    public void fromTheWorldTheBagOpensAndItsMenuEquipsAnItemWith960AndTheReplyWearsIt() throws Exception {
        serverSends(908, bagList(8, 2).item(501, 0, 3, 0, 4, 0).item(700, 1, 1, 1, 4, 20));
        serverSends(908, new Bytes().i8(1).i8(15).i8(0).i8(0).i8(0).i8(0).i8(1).item(710, 7, 1, 1, 4, 1));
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

        press(GameState.RIGHT_KEYS);
        assertEquals(700, Inventory.selectedGoods.id);
        f = wire.next();
        assertEquals(966, f[0]);
        assertEquals(700, Wire.shortAt(f, 1));

        // Above the player's level the menu's first entry sends nothing and says why.
        press(FIRE);
        assertEquals(1, GameState.uiMode);
        GameState.paintScreen(g, 47);
        press(FIRE);
        Thread.sleep(50);
        assertEquals(0, wire.socket.getInputStream().available());
        assertEquals(4, GameState.uiMode);
        press(FIRE);
        assertEquals(0, GameState.uiMode);

        GameState.player.level = 20;
        press(FIRE);
        press(FIRE);
        assertEquals(0, GameState.uiMode);
        f = wire.next();
        assertEquals(960, f[0]);
        assertEquals(700, Wire.shortAt(f, 1));
        assertEquals(1, f[3]);

        // The reply (980) moves it to position 7 and puts the one worn there back into bag slot 5.
        serverSends(980, new Bytes().i8(0).i8(0).i16(700).i8(1).i8(7).i16(1).i8(5));
        assertNull(GameState.bag.get(1, false));
        assertEquals(700, GameState.equipment.get(7, true).id);
        assertEquals(710, GameState.bag.get(5, false).id);
        assertEquals(5, GameState.bag.get(5, false).slot);
    }

    @Test
    public void aSingleItemIsThrownAwayOnlyAfterYesWith956() throws Exception {
        serverSends(908, bagList(8, 1).item(501, 3, 1, 0, 4, 0));
        GameState.focused = GameState.bag;
        GameState.bag.cursor = 3;
        GameState.setScreen(0, true);
        GameState.bag.activate();
        assertEquals(966, wire.next()[0]);
        // Entry 4 of the menu of a thing to use is "throw away"; its digit runs it.
        press(FIRE);
        press(1 << 4);
        assertEquals(4, GameState.uiMode);
        press(GameState.DOWN_KEYS);
        press(FIRE);
        assertEquals(0, GameState.uiMode);
        Thread.sleep(50);
        assertEquals(0, wire.socket.getInputStream().available());
        press(FIRE);
        press(1 << 4);
        press(FIRE);
        int[] f = wire.next();
        assertEquals(956, f[0]);
        assertEquals(501, Wire.shortAt(f, 1));
        assertEquals(1, f[3]);
        assertEquals(3, f[4]);
    }
}
