/*
 * Tests the pick windows of Assets one tick at a time through press, which sets keyState, runs
 * Assets.update for one screen and clears the keys again. The @Before fills npcList with three
 * entries whose ids are 11, 12 and 13, empties the hero lists and sets mode 0. The ids in the
 * asserts follow from that list. Frames that are sent are read back from wire. The last test
 * paints each window onto an off-screen image, and it passes when no paint throws.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The pick windows over Assets (52, 53, 55, 62, 81): what their keys choose and send, to a server on this machine. */
public class AssetsTest extends WireCase {

    @Before
    public void npcs() {
        // The ids come from 11 + i, giving 11, 12 and 13 in list order.
        Assets.npcList = new Vector();
        for (int i = 0; i < 3; i++) {
            Enemy e = new Enemy();
            e.setup("n" + i, 11 + i, (byte) 1, (byte) 0);
            Assets.npcList.addElement(e);
        }
        Assets.heroIds = new int[0];
        Assets.heroNames = new String[0];
        Assets.setMode(0);
    }

    /** One tick of screen's keys with these keys pressed. */
    static void press(int screen, int mask) {
        // The keys are cleared after the update so that a later tick or paint sees no key held.
        GameState.keyState = mask;
        Assets.update(screen);
        GameState.keyState = 0;
    }

    @Test
    public void theCursorWrapsAndAListCommandIsSentForTheChosenEntry() throws Exception {
        Assets.heroIds = new int[] {501, 502};
        Assets.heroNames = new String[] {"1.a", "2.b"};
        GameState.openScreen(62);
        Assets.show((byte) 8);
        // UP on the first entry wraps to the last, id 13. Two DOWNs then wrap through index 0 to
        // index 1, and OK stores 1 as pickIndex.
        press(62, GameState.UP_KEYS);
        assertEquals(13, Assets.current.id);
        press(62, GameState.DOWN_KEYS);
        press(62, GameState.DOWN_KEYS);
        press(62, GameState.OK_KEYS);
        assertEquals(1, GameState.pickIndex);
        // DOWN now moves in the hero list to 502. OK sends 3006 with that hero, sessionId and the
        // picked entry id 12, and BACK closes screen 62.
        press(62, GameState.DOWN_KEYS);
        press(62, GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(3006, f[0]);
        assertEquals(502, Wire.intAt(f, 1));
        assertEquals(Assets.sessionId, Wire.intAt(f, 5));
        assertEquals(12, Wire.intAt(f, 9));
        press(62, GameState.BACK_KEY);
        assertFalse(GameState.isScreenOpen(62));
    }

    @Test
    public void aPurchaseGoesOutForTheEntryChosenAndEndsWithItsList() throws Exception {
        // In mode 2, DOWN then OK buys entry 12: the frame holds 2 at offset 1 and 12 at offset 9.
        // Owner becomes that entry, mode drops to 0 and screen 53 closes back to 47.
        Assets.setMode(2);
        GameState.openScreen(47);
        GameState.openScreen(53);
        Assets.show((byte) 0);
        press(53, GameState.DOWN_KEYS);
        press(53, GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(3006, f[0]);
        assertEquals(2, Wire.intAt(f, 1));
        assertEquals(12, Wire.intAt(f, 9));
        assertEquals(12, Assets.owner.id);
        assertEquals(0, Assets.mode);
        assertEquals(47, GameState.currentScreen());
    }

    @Test
    public void anOptionOfTheTalkWindowIsSentAndTheWindowCloses() throws Exception {
        // The current entry is the third one (id 13). DOWN picks option 301, which is sent with 13
        // at offset 9, and screen 52 closes.
        Assets.current = (Enemy) Assets.npcList.elementAt(2);
        Assets.optionIds = new int[] {300, 301};
        Assets.optionLabels = new String[] {"1.x", "2.y"};
        GameState.openScreen(52);
        Assets.applyMode((byte) 1);
        press(52, GameState.DOWN_KEYS);
        press(52, GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(3006, f[0]);
        assertEquals(301, Wire.intAt(f, 1));
        assertEquals(13, Wire.intAt(f, 9));
        assertFalse(GameState.isScreenOpen(52));
    }

    @Test
    public void thePagedListAsksForThePageAfterItsLastRowByItsMode() throws Exception {
        // Two ids make two rows. UP at row 0 stays put and DOWN reaches row 1. One more DOWN past
        // the last row sends 2907 with mode 13 and 2 as a short.
        MonsterList.ids = new int[2];
        GameState.openScreen(62);
        Assets.applyMode((byte) 13);
        GameState.listCursor = 0;
        GameState.listLastIndex = 0;
        GameState.listPage = 3;
        press(62, GameState.UP_KEYS);
        assertEquals(0, GameState.listCursor);
        press(62, GameState.DOWN_KEYS);
        assertEquals(1, GameState.listCursor);
        press(62, GameState.DOWN_KEYS);
        int[] f = wire.next();
        assertEquals(2907, f[0]);
        assertEquals(13, f[1]);
        assertEquals(2, Wire.shortAt(f, 2));
    }

    @Test
    public void everyWindowPaintsItsData() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        Assets.optionLabels = new String[] {"1.x"};
        MonsterList.names = new String[] {"m"};
        MonsterList.labels = new String[] {null};
        MonsterList.levels = new int[] {5};
        MonsterList.ids = new int[1];
        ((Enemy) Assets.npcList.elementAt(0)).note = "note";
        Assets.heroNames = new String[] {"1.a"};
        Assets.menuShown = true;
        Assets.show((byte) 8);
        Assets.paint(g, 52);
        Assets.paint(g, 62);
        Assets.paint(g, 81);
        Assets.applyMode((byte) 13);
        Assets.paint(g, 62);
        Assets.menuShown = false;
    }
}
