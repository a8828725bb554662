/*
 * Exercises the shared static screen stack and dialog handling in GameState. Screens are pushed,
 * switched and closed by id. Confirm boxes queue behind an open one and are answered by keys or by
 * a timeout, an alert can step in front of an open box, messages show one after another, and menus
 * skip their empty rows. Each test drives key states through tickDialogs and then reads the public
 * fields GameState leaves behind.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class DialogsTest extends LoopCase {

    @Before
    public void nothingOpen() {
        // All of this state is static and shared between tests, so it is rebuilt here; otherwise a
        // box or menu left open would catch the next test's keys.
        GameState.actionQueue = new ActionQueue();
        GameState.resetPanels();
        GameState.resetMenus();
        GameState.clearMessages();
    }

    @Test
    public void theScreenStackOpensClosesAndSwitchesScreens() {
        assertEquals(0, GameState.currentScreen());
        GameState.openScreen(43);
        GameState.openScreen(57);
        assertEquals(57, GameState.currentScreen());
        assertTrue(GameState.isScreenOpen(43));
        // A change of view keeps the screens and rests the keys; a screen id is shown.
        GameState.setScreen(3);
        assertEquals(57, GameState.currentScreen());
        assertTrue(GameState.keyDelay > 0);
        GameState.setScreen(48);
        assertEquals(48, GameState.currentScreen());
        // Closing 48 leaves 43 and 57, so the two opens that follow give the stack 43, 57, 64, 56.
        GameState.closeScreen();
        GameState.openScreen(64);
        GameState.openScreen(56);
        // Closing 64 by id also drops 56 above it, which leaves 57 on top.
        GameState.closeScreen(64);
        assertEquals(57, GameState.currentScreen());
        // An id that is not on the stack changes nothing.
        GameState.closeScreen(99);
        assertEquals(57, GameState.currentScreen());
        GameState.closeScreen();
        assertEquals(43, GameState.currentScreen());
        // A mode of the item screen: alone, the item screen is the only one open.
        GameState.setScreen(6, true);
        assertEquals(47, GameState.currentScreen());
        assertEquals(6, GameState.screenMode);
        assertFalse(GameState.isScreenOpen(43));
        // Leaving the item mode and then closing once brings the stack back to the world screen,
        // 0.
        GameState.returnToGame();
        GameState.closeScreen();
        assertEquals(0, GameState.currentScreen());
    }

    @Test
    public void aConfirmBoxAnswersByTheKeysAndTheNextOneWaitsForIt() {
        // The result is true when the box opens at once and false when it is queued behind an open
        // box.
        assertTrue(GameState.showConfirm(2, "t", "first", 4, 0L));
        assertFalse(GameState.showConfirm(3, "t", "second", 4, 0L));
        assertTrue(GameState.isDialogOpen());
        assertTrue(GameState.isBusy());
        assertTrue(GameState.hasQueuedDialog());
        // OK answers yes unless RIGHT has first moved the choice, so box 2 is answered no.
        assertTrue(tickDialogs(GameState.RIGHT_KEYS));
        tickDialogs(GameState.OK_KEYS);
        assertEquals(2, GameState.answeredBox);
        assertFalse(GameState.answerYes);
        assertTrue(GameState.isDialogOpen());
        assertEquals(3, GameState.boxId);
        // The queued box 3 starts with yes chosen again.
        tickDialogs(GameState.OK_KEYS);
        assertEquals(3, GameState.answeredBox);
        assertTrue(GameState.answerYes);
        assertFalse(GameState.isDialogOpen());
        // With no dialog left, the tick reports that it handled nothing.
        assertFalse(tickDialogs(0));
    }

    @Test
    public void backAnswersNoAndATimedBoxAnswersNoByItself() throws Exception {
        GameState.showConfirm(5, "t", "asked", 4);
        tickDialogs(GameState.BACK_KEY);
        assertEquals(5, GameState.answeredBox);
        assertFalse(GameState.answerYes);
        // With a timeout of 60, the 100 ms sleep below lets the box expire and answer no by
        // itself.
        GameState.showConfirm(1, "t", "invited", 4, 60L);
        tickDialogs(0);
        assertTrue(GameState.isDialogOpen());
        Thread.sleep(100);
        tickDialogs(0);
        assertFalse(GameState.isDialogOpen());
        assertEquals(1, GameState.answeredBox);
        assertFalse(GameState.answerYes);
    }

    @Test
    public void anAlertOnlyClosesAndAtOnceGoesBeforeTheOpenBox() {
        GameState.showConfirm(4, "t", "asked", 4);
        // Passing true puts the alert in place of box 4, which comes back once the alert is
        // closed.
        GameState.showAlert("alert", true);
        assertEquals(0, GameState.boxKey);
        assertEquals("alert", GameState.boxText);
        tickDialogs(GameState.OK_KEYS);
        assertFalse(GameState.answerYes);
        assertEquals(4, GameState.boxId);
        assertTrue(GameState.isDialogOpen());
    }

    @Test
    public void messagesShowInTurnAndALoggedOneGoesToTheSystemChannel() {
        // The chat log is cleared so that the logged line is the first one read back.
        ChatLog.clear();
        GameState.showMessage("one");
        GameState.showMessage("two", true);
        tickDialogs(0);
        assertEquals("one", GameState.message);
        // Zeroing the end time expires "one", so the next tick shows "two".
        GameState.messageEnd = 0;
        tickDialogs(0);
        assertEquals("two", GameState.message);
        assertEquals("two", ChatLog.lines(6)[0]);
    }

    @Test
    public void aMenuSkipsItsEmptyRowsAndBackClosesIt() {
        GameState.setMenuSize(4);
        GameState.addMenuItem("a", 1, 0, 0);
        // The last argument places "c" in row 2, which leaves rows 1 and 3 empty.
        GameState.addMenuItem("c", 1, 0, 2);
        GameState.showMenu(null);
        assertTrue(GameState.isDialogOpen());
        tickDialogs(GameState.DOWN_KEYS);
        assertEquals(2, GameState.menuCursor);
        tickDialogs(GameState.DOWN_KEYS);
        // Moving down from row 2 passes empty row 3 and wraps round to row 0.
        assertEquals(0, GameState.menuCursor);
        tickDialogs(GameState.BACK_KEY);
        assertFalse(GameState.isDialogOpen());
    }
}
