import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ListDialogTest extends LoopCase {

    /** One tick of the tabbed screen with these keys pressed. */
    static void press(int mask) {
        GameState.keyState = mask;
        ListDialog.updateTabs();
        GameState.keyState = 0;
    }

    /**
     * The tabbed screen keeps each list's caption for its tab, its rows wrap and scroll into view,
     * and its closing command or back closes it and not the screen under it.
     */
    @Test
    public void theTabbedScreenKeepsTheCaptionWrapsAndClosesItself() {
        GameState.resetPanels();
        ListDialog.reset();
        ListDialog.caption = "second";
        ListDialog.mode = 21;
        ListDialog.setItems(new String[] {"c"}, new int[] {0}, 0);
        for (int i = 0; i < 12; i++) {
            ListDialog.addRow(new String[] {"r" + i}, 100 + i);
        }
        ListDialog.ids = new int[] {0};
        ListDialog.labels = new String[] {"close"};
        GameState.tabIndex = 2;
        GameState.lastTabIndex = 2;
        GameState.openScreen(56);
        GameState.openScreen(83);
        press(GameState.UP_KEYS);
        assertEquals("second", ListDialog.tabNames[2]);
        assertEquals(11, ListDialog.selected);
        assertEquals(11 - ListDialog.ROWS + 1, ListDialog.top);
        ListDialog.paintTabs(Image.createImage(240, 320).getGraphics());
        press(GameState.DOWN_KEYS);
        assertEquals(0, ListDialog.selected);
        assertEquals(0, ListDialog.top);
        press(GameState.OK_KEYS);
        assertTrue(ListDialog.menuShown);
        press(GameState.OK_KEYS);
        assertEquals(56, GameState.currentScreen());
        GameState.openScreen(83);
        press(GameState.BACK_KEY);
        assertEquals(56, GameState.currentScreen());
    }
}
