/*
 * Runs menus, the quests and server dialogs through GameState as a player would. Server frames are
 * fed with wire.serve, keys go through tick and tickDialogs, and the frames sent back are read
 * with wire.next. The @Before clears menus, messages, quests, tracked quests and keyDelay so that
 * no state carries over from another test. leftSide, bandAt and countdownPixels paint onto a
 * 240x320 off-screen image and return pixels, so that what is drawn can be asserted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The combat options, the quests' log, detail and tracking and the server's dialogs as a player runs them. */
public class DialogJobsTest extends WireCase {

    @Before
    public void nothingShown() {
        GameState.resetMenus();
        GameState.clearMessages();
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.keyDelay = 0;
    }

    @Test
    public void theCombatOptionsCancelDropsTheEditAndTheConfirmSendsIt() throws Exception {
        // DOWN, key 65536 and then BACK leave the game view at screen 0 with savedIndices[1] at 2.
        // The second pass confirms with 131072, which sends 2707 and then 2701 with 3 at f[4], and
        // leaves savedIndices[1] at 3.
        MenuScreen.initSavedIndices();
        MenuScreen.inEditor = false;
        // The shortcut of action 3 (digit 7 in the world) opens the combat options over the game.
        ItemGridScreen.onMenuAction(3);
        assertEquals(43, GameState.currentScreen());
        tick(GameState.DOWN_KEYS);
        tick(65536);
        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        assertEquals(2, MenuScreen.savedIndices[1]);
        ItemGridScreen.onMenuAction(3);
        tick(GameState.DOWN_KEYS);
        tick(65536);
        tick(131072);
        assertEquals(2707, wire.next()[0]);
        int[] f = wire.next();
        assertEquals(2701, f[0]);
        assertEquals(3, f[4]);
        assertEquals(3, MenuScreen.savedIndices[1]);
    }

    @Test
    public void theLogsDetailsEndTheWaitAndTheAcceptedQuestsDetailHasItsTitle() throws Exception {
        // Frame 618 with two quests opens the log, screen 57. DOWN and OK ask for the second quest
        // with 617 and 202, and loading is on until a detail reply arrives.
        wire.serve(618, new Bytes().i8(2).i8(2).i16(201).i32(0).i8(1).str("One").i16(202).i32(0).i8(1).str("Two").bytes());
        assertEquals(57, GameState.currentScreen());
        tickDialogs(GameState.DOWN_KEYS);
        tickDialogs(GameState.OK_KEYS);
        assertTrue(GameState.isLoading());
        int[] f = wire.next();
        assertEquals(617, f[0]);
        assertEquals(202, Wire.shortAt(f, 1));
        // The detail reply, 618 with first byte 3, ends the loading. DOWN then scrolls the detail
        // to 1.
        Bytes detail = new Bytes().i8(3).i16(202).i32(0).i8(0).str("Two").str("Old deed").str("Goal").i8(1);
        wire.serve(618, detail.i16(0).i16(0).i16(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).bytes());
        assertFalse(GameState.isLoading());
        tickDialogs(GameState.DOWN_KEYS);
        assertEquals(1, GameMenu.scroll);
        // The detail of a quest the player has (608) is titled with it.
        wire.serve(616, QuestTest.quest(21, 0, 0, false));
        Bytes b = new Bytes().i8(0).i8(99).i16(21).text("Go", 2).i16(3).i16(3);
        wire.serve(608, b.i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i8(0).i8(0).bytes());
        assertEquals(12, QuestPanel.state);
        assertEquals("Wolves", QuestPanel.current.title);
    }

    /** The colours of the game view's left side under the radar, as paintScreen draws it. */
    static int[] leftSide() {
        // The region read is 100x30 pixels from (4,86), under the radar on the left.
        Image image = Image.createImage(240, 320);
        GameState.paintScreen(image.getGraphics(), 0);
        int[] rgb = new int[100 * 30];
        image.getRGB(rgb, 0, 100, 4, 86, 100, 30);
        return rgb;
    }

    @Test
    public void aTrackedQuestIsDrawnOnTheGameView() throws Exception {
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        int[] none = leftSide();
        // Quest 31 given with 60 is tracked, and the left side then differs from the one drawn
        // before it.
        wire.serve(616, QuestTest.quest(31, 0, 60, false));
        assertEquals(1, GameState.trackedQuests.size());
        assertFalse(java.util.Arrays.equals(none, leftSide()));
        GameState.player = kept;
    }

    /** The colour of the message line's band at x 0, y on the screen, as paintDialogs draws text. */
    static int bandAt(String text, int y) {
        // The message is cleared after the paint so that later paints in other tests do not show
        // it.
        GameState.message = text;
        Image image = Image.createImage(240, 320);
        GameState.paintDialogs(image.getGraphics());
        GameState.message = null;
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theCountdownRunsClearOfTheRadarAndUnderTheMessage() throws Exception {
        // Frame 649 starts a countdown drawn in 0xFFEE55 in the top 30 rows. Once a message shows,
        // none of that colour remains there. timerEnd is reset afterwards so the countdown does
        // not reach other tests.
        wire.serve(649, new Bytes().i32(60).str("Rival").bytes());
        assertTrue(countdownPixels() > 0);
        GameState.showMessage("Rival accepts");
        GameState.updateDialogs();
        assertEquals(0, countdownPixels());
        GameState.clearMessages();
        GameState.timerEnd = 0;
    }

    private int countdownPixels() {
        Image image = Image.createImage(240, 320);
        GameState.paintDialogs(image.getGraphics());
        int[] rgb = new int[240 * 30];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 30);
        int drawn = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFEE55) {
                // Every countdown pixel must lie left of x 170.
                assertTrue(i % 240 < 170);
                drawn++;
            }
        }
        return drawn;
    }

    @Test
    public void aLongMessageOnTheTopLineWrapsUnderItself() {
        // Row 28 takes that colour only when the message is long enough to wrap onto a second
        // line.
        assertTrue(bandAt("short", 28) != 0x392301);
        assertEquals(0x392301, bandAt("A long message that does not fit on one line of the top", 28));
    }

    @Test
    public void aMessageBoxAnswersWithoutTheScriptsButtonsAndTheServersMenuAnswersItsRow() throws Exception {
        // Script 2200 and then box 2202 with id 5151 open screen 77. OK answers 2250 with 5151 and
        // a short 0, 11 values in all, so none of the box's buttons follow.
        Bytes script = new Bytes().i32(4242).text("Script", 4).i8(1).i8(0).i16(0).text("Pick", 4).i8(1);
        wire.serve(2200, script.text("Yes", 4).i32(11).i16(2).i32(100).i32(200).bytes());
        wire.serve(2202, new Bytes().i16(1).i32(5151).str("Title").str("Body").i8(0).i8(2).str("OK").str("Later").bytes());
        assertEquals(77, GameState.currentScreen());
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(2250, f[0]);
        assertEquals(5151, Wire.intAt(f, 1));
        assertEquals(0, Wire.shortAt(f, 9));
        assertEquals(11, f.length);
        // Menu 2203 keeps the box's title "Title". DOWN and OK send the second row's 72 at offset
        // 5, and the dialog closes.
        wire.serve(2203, new Bytes().i8(1).i8(2).text("Row1", 4).i32(71).text("Row2", 4).i32(72).bytes());
        assertTrue(GameState.isDialogOpen());
        assertEquals("Title", GameState.menuTitle);
        tickDialogs(GameState.DOWN_KEYS);
        tickDialogs(GameState.OK_KEYS);
        f = wire.next();
        assertEquals(2250, f[0]);
        assertEquals(72, Wire.intAt(f, 5));
        assertFalse(GameState.isDialogOpen());
        // An NPC's talk (2114) of 4096 bytes or more is passed over, and its rows are read in their place.
        String talk = new String(new char[4096]).replace('\0', 'a');
        wire.serve(2114, new Bytes().i8(0).i32(9).i32(4001).text("Elder", 4).text(talk, 4)
            .i8(1).text("Bye", 4).i16(5).i8(0).i8(0).i32(0).i8(0).bytes());
        assertEquals("Bye", GameState.menuLabels[0]);
    }
}
