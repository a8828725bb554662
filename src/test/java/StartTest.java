/*
 * Boots the game through Phone.start and checks that the loop keeps counting frames, that key
 * codes map to the masks the screens test, and that a press is seen for one tick and then drops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void theMidletStartsTheCanvasAndItsLoop() throws Exception {
        assertNotNull(GameState.instance);
        int before = GameState.frameCount;
        Phone.ticks(3);
        assertTrue(GameState.frameCount >= before + 3);
    }

    @Test
    public void eachKeyHasTheMaskTheScreensTest() {
        GameState game = GameState.instance;
        // Each mask is a single bit, so screens can test several keys with one AND.
        assertEquals(32, game.keyMask(Canvas.KEY_NUM5));
        assertEquals(1024, game.keyMask(Canvas.KEY_STAR));
        assertEquals(2048, game.keyMask(Canvas.KEY_POUND));
        assertEquals(131072, game.keyMask(-6));
        assertEquals(262144, game.keyMask(-7));
        // Arrow and fire keys are looked up through getKeyCode, so the test does not depend on one
        // device's key codes.
        assertEquals(16384, game.keyMask(game.getKeyCode(Canvas.UP)));
        assertEquals(65536, game.keyMask(game.getKeyCode(Canvas.FIRE)));
    }

    @Test
    public void aKeyPressShowsInTheNextTickOnly() throws Exception {
        GameState.instance.keyPressed(Canvas.KEY_NUM5);
        boolean seen = false;
        // Polls for up to about 500 ms, as the press only shows once the running loop has ticked.
        for (int i = 0; i < 500 && !seen; i++) {
            seen = GameState.isKeyPressed(32);
            Thread.sleep(1);
        }
        assertTrue(seen);
        Phone.ticks(2);
        // Two more ticks pass, so the press no longer shows.
        assertFalse(GameState.isKeyPressed(32));
    }
}
