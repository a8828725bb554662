/*
 * Drives screen 29 through press: it sets keyState, runs CityPage.update, clears the keys, and
 * paints, so every step is also drawn. ROWS + 1 names make one full page plus a second page, and
 * the test checks that the page number stops at 0 and that back closes the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The city page (screen 29) turns its pages of named values, stopping at the ends, and back closes it. */
public class CityPageTest extends LoopCase {

    static void press(int mask) {
        GameState.keyState = mask;
        CityPage.update();
        GameState.keyState = 0;
        CityPage.paint(GameState.bufferGraphics);
    }

    @Test
    public void thePagesStopAtTheEndsAndBackClosesThePage() {
        GameState.resetPanels();
        GameState.cityName = "c";
        GameState.cityNames = new String[CityPage.ROWS + 1];
        GameState.cityValues = new int[CityPage.ROWS + 1];
        for (int i = 0; i < GameState.cityNames.length; i++) {
            GameState.cityNames[i] = "n" + i;
        }
        GameState.openScreen(29);
        GameState.cityPage = 0;
        // UP on page 0 stays at 0. DOWN and RIGHT together reach page 1, and LEFT returns to 0.
        press(GameState.UP_KEYS);
        assertEquals(0, GameState.cityPage);
        press(GameState.DOWN_KEYS);
        press(GameState.RIGHT_KEYS);
        assertEquals(1, GameState.cityPage);
        press(GameState.LEFT_KEYS);
        assertEquals(0, GameState.cityPage);
        press(GameState.BACK_KEY);
        assertFalse(GameState.isScreenOpen(29));
    }
}
