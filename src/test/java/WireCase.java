import org.junit.After;
import org.junit.Before;

/**
 * A test class run with the loop stopped whose tests each start with no panel open and GameState.net
 * connected to a Wire, closed after the test.
 */
public abstract class WireCase extends LoopCase {

    Wire wire;

    @Before
    public void connectWire() throws Exception {
        GameState.resetPanels();
        wire = new Wire();
    }

    @After
    public void closeWire() throws Exception {
        wire.close();
    }
}
