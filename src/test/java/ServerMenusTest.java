import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;

/**
 * What the server is told of the player's choices: the target in view (2115), the pick of its list
 * (2154) and the entry of a character's card (3005).
 */
public class ServerMenusTest extends WireCase {

    @Test
    public void theTargetIsToldOnceEachTimeItChangesAndWhenItIsGone() throws Exception {
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.posX = 100;
        GameState.player.posY = 100;
        StatusPanel m = WorldKeysTest.monster(4711, 130);
        try {
            tick(1);
            assertSame(m, Enemy.target);
            assertEquals(643, wire.next()[0]);
            GameState.updateWorld();
            GameState.updateWorld();
            Enemy.target = null;
            GameState.updateWorld();
            int[] f = wire.next();
            assertEquals(2115, f[0]);
            assertEquals(4711, Wire.intAt(f, 1));
            // The same target twice is told once: the next frame is the target gone (0).
            f = wire.next();
            assertEquals(2115, f[0]);
            assertEquals(0, Wire.intAt(f, 1));
        } finally {
            BaseScreen.monsters.removeAllElements();
            GameState.player = kept;
        }
    }

    @Test
    public void theServersListShowsItsEntriesAndThePickIsSentBack() throws Exception {
        // The answer names the list it answers, not the NPC that spoke last.
        GameState.dialogNpcId = 77;
        wire.serve(2154, new Bytes().i32(9).str("Pick").i8(2).str("Red").str("Blue").bytes());
        Display display = Display.getDisplay(GameState.midlet);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof List); i++) {
            Thread.sleep(10);
        }
        List list = (List) display.getCurrent();
        assertEquals("Pick", list.getTitle());
        assertEquals("Blue", list.getString(1));
        list.setSelectedIndex(1, true);
        GameState.activeScreen.commandAction(new Command("", Command.OK, 1), list);
        int[] f = wire.next();
        assertEquals(2154, f[0]);
        assertEquals(9, Wire.intAt(f, 1));
        assertEquals(1, f[5]);
        assertEquals(4, f[6]);
        assertEquals('B', f[7]);
    }

    @Test
    public void aCardShowsItsEntriesAndTheOneChosenIsSentBackWithIt() throws Exception {
        wire.serve(3002, new Bytes().i32(5).text("Elder", 4).text("Sage", 4).i32(6).i16(30).i8(1).text("Ask", 4)
            .i8(2).i16(0).i16(0).i16(9).i8(2).i32(438).i32(500).text("Gate", 4).bytes());
        assertEquals("Elder", GameState.menuTitle);
        assertEquals("1." + GameState.getText(0, 438), GameState.menuLabels[0]);
        // The shade lies under the card's title panel: its bar shows at full brightness.
        Image image = Image.createImage(240, 320);
        GameState.paintDialogs(image.getGraphics());
        assertEquals(0x5A3A12, MapScreenTest.rgb(image, 20, 45));
        tickDialogs(GameState.DOWN_KEYS);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(3005, f[0]);
        assertEquals(5, Wire.intAt(f, 1));
        assertEquals(6, Wire.intAt(f, 5));
        assertEquals(9, Wire.intAt(f, 9));
        assertEquals(500, Wire.intAt(f, 13));
        assertEquals(2, f[17]);
    }
}
