import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The item requests joined last, as a player makes them: # tidies the bag (2350) or the depot
 * (2351) and the answer lays it out again; a bag item on the shortcut bar is used on the target
 * (958) and starts the shared cooldown.
 */
public class ItemsStallRestTest extends WireCase {

    Enemy keptPlayer;

    @Before
    public void player() {
        GameState.focused = null;
        Inventory.resetSelection();
        keptPlayer = GameState.player;
        GameState.player = new Enemy();
        GameState.player.level = 10;
    }

    @After
    public void back() {
        GameState.uiMode = 0;
        GameState.screenMode = 0;
        GameState.focused = null;
        GameState.player = keptPlayer;
        Enemy.target = null;
    }

    /** A list of 908 of this type (0 bag, 1 worn) and capacity with these records. */
    static Bytes list(int type, int capacity, int items) {
        return new Bytes().i8(type).i8(capacity).i8(0).i8(capacity).i8(0).i8(0).i8(items);
    }

    /** The next frame the game sends past the detail requests (966) a newly chosen item makes; it must be of that command. */
    int[] expect(int command) throws Exception {
        int[] f = wire.next();
        while (f[0] == 966 && command != 966) {
            f = wire.next();
        }
        assertEquals(command, f[0]);
        return f;
    }

    @Test
    public void hashTidiesTheBagAndTheDepotAsTheAnswersLayThemOut() throws Exception {
        wire.serve(908, list(0, 8, 2).item(501, 0, 3, 0, 4, 0).item(502, 1, 1, 0, 4, 0).bytes());
        wire.serve(908, list(1, 15, 0).bytes());
        GameState.bag.cursor = 0;
        tick(GameState.BACK_KEY);
        tick(2048);
        assertEquals(1, expect(2350).length);
        // The answer names each new slot's old slot and count: the bag is laid out in that order.
        wire.serve(2350, new Bytes().i8(2).i8(1).i8(1).i8(0).i8(3).bytes());
        assertEquals(502, GameState.bag.get(0, false).id);
        assertEquals(501, GameState.bag.get(1, false).id);
        assertEquals(GameState.getText(892), GameState.chatLine);

        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        StatusPanel keeper = new StatusPanel();
        keeper.id = 4001;
        Enemy.target = keeper;
        wire.serve(908, new Bytes().i8(2).i32(4001).i8(8).i8(0).i8(8).i8(0).i8(0).i8(2).item(530, 0, 7, 0, 4, 0)
            .item(531, 1, 2, 0, 4, 0).bytes());
        assertEquals(6, GameState.screenMode);
        // The bag still has the keys: up from its top row leaves it, up again gives them to the depot.
        tick(GameState.UP_KEYS);
        tick(GameState.UP_KEYS);
        assertSame(GameState.depot, GameState.focused);
        tick(2048);
        assertEquals(4001, Wire.intAt(expect(2351), 1));
        wire.serve(2351, new Bytes().i8(2).i8(1).i8(2).i8(0).i8(7).bytes());
        assertEquals(531, GameState.depot.get(0, false).id);
        assertEquals(530, GameState.depot.get(1, false).id);
        assertEquals(GameState.getText(891), GameState.chatLine);
    }

    @Test
    public void aBagItemOnTheBarIsUsedOnTheTargetAndStartsTheSharedCooldown() throws Exception {
        wire.serve(908, list(0, 8, 2).item(1001, 0, 3, 0, 4, 0).item(1002, 1, 2, 0, 4, 0).bytes());
        wire.serve(1220, new Bytes().i16(2).i32(1001).str("Tonic").i16(1).i32(1).i32(0).i32(0).i32(0).i32(0)
            .i32(1002).str("Elixir").i16(2).i32(1).i32(0).i32(0).i32(0).i32(0).bytes());
        StatusPanel wolf = new StatusPanel();
        wolf.id = 3001;
        Enemy.target = wolf;
        GameState.useSlot(0x400003E9);
        int[] f = expect(958);
        assertEquals(3001, Wire.intAt(f, 3));
        // The other stack with no cooldown of its own counts from the same use.
        assertEquals(GameState.bag.findById(1001).lastUseTime, GameState.bag.findById(1002).expireTime);
        assertTrue(GameState.bag.findById(1002).expireTime > 0);
    }
}
