import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A test class run with the game's loop stopped, so that the keys of a tick and the state the loop
 * draws with are the test's alone; the loop runs again after the class.
 */
public abstract class LoopCase {

    @BeforeClass
    public static void stopLoop() throws Exception {
        Phone.stopLoop();
    }

    @AfterClass
    public static void restartLoop() {
        Phone.restartLoop();
    }

    /** One tick of the screen shown, with these keys pressed. */
    static void tick(int mask) {
        GameState.keyState = mask;
        GameState.updateScreen(GameState.currentScreen());
        GameState.keyState = 0;
    }

    /** One tick of the dialogs with these keys pressed; whether the dialogs took the keys. */
    static boolean tickDialogs(int mask) {
        GameState.keyState = mask;
        boolean taken = GameState.updateDialogs();
        GameState.keyState = 0;
        return taken;
    }
}
