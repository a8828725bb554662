import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** The keys of the world: 0 chooses the target among the objects in view and tells the server. */
public class WorldKeysTest extends LoopCase {

    @AfterClass
    public static void clear() {
        BaseScreen.monsters.removeAllElements();
        BaseScreen.npcs.removeAllElements();
        Enemy.target = null;
    }

    static StatusPanel monster(int id, int x) {
        StatusPanel m = new StatusPanel();
        m.id = id;
        m.posX = x;
        m.posY = 100;
        BaseScreen.monsters.addElement(m);
        return m;
    }

    @Test
    public void zeroCyclesTheTargetOverWhatIsInView() throws Exception {
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.posX = 100;
        GameState.player.posY = 100;
        StatusPanel near = monster(5, 130);
        StatusPanel other = monster(6, 90);
        monster(7, 900);
        // An NPC its quest state hides (5) is not drawn, and not chosen either.
        FriendEntry hidden = new FriendEntry();
        hidden.posX = 110;
        hidden.posY = 100;
        hidden.mapId = GameState.mapId;
        hidden.npcState = 5;
        BaseScreen.npcs.addElement(hidden);
        Wire wire = new Wire();
        try {
            GameState.keyState = 1;
            GameState.updateScreen(0);
            assertSame(near, Enemy.target);
            int[] f = wire.next();
            assertEquals(643, f[0]);
            assertEquals(5, Wire.intAt(f, 1));
            GameState.updateScreen(0);
            assertSame(other, Enemy.target);
            // Neither the one far away nor the hidden NPC is chosen: 0 again wraps to the first.
            GameState.updateScreen(0);
            assertSame(near, Enemy.target);
        } finally {
            GameState.keyState = 0;
            GameState.player = kept;
            wire.close();
        }
    }
}
