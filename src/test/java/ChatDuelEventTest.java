import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The event's details and the invitation of 1053 as the program joins them: keys on the menus,
 * the frames sent, the frames served and what the game shows.
 */
public class ChatDuelEventTest extends WireCase {

    Enemy kept;

    @Before
    public void ownPlayer() {
        kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.id = 1001;
        GameState.player.hp = 100;
    }

    @After
    public void leave() {
        GameState.closeDialogs();
        GameState.hideLoading();
        EventInfo.title = EventInfo.text1 = EventInfo.text2 = null;
        GameState.player = kept;
    }

    /** Job 25: the event NPC's info row asks for the event (4600, 4602, 4603), awaited; the answers show it. */
    @Test
    public void theEventsInfoRowAsksForTheEventAndShowsTheAnswers() throws Exception {
        GameState.setMenuType(1);
        GameState.setMenuSize(1);
        GameState.addMenuItem("info", 20014, 0, 0);
        GameState.showMenu(null);
        tickDialogs(GameState.OK_KEYS);
        assertEquals(4600, wire.next()[0]);
        assertEquals(4602, wire.next()[0]);
        assertEquals(4603, wire.next()[0]);
        assertTrue(GameState.isLoading());
        wire.serve(4600, new Bytes().i8(1).str("Race").i32(3).bytes());
        wire.serve(4602, new Bytes().text("Run to the gate.", 4).bytes());
        assertFalse(GameState.boxOpen);
        wire.serve(4603, new Bytes().text("A horse for the first.", 4).bytes());
        assertFalse(GameState.isLoading());
        assertTrue(EventInfo.flag);
        assertEquals(3, EventInfo.value);
        assertEquals("Race", GameState.boxTitle);
        assertEquals("Run to the gate.\nA horse for the first.", GameState.boxText);
    }

    /** Job 21: an invitation (1053) opens its box with the inviter's name; accepted, it answers 1054 with the inviter and its key. */
    @Test
    public void anInvitationOpensItsBoxAndIsAnswered() throws Exception {
        wire.serve(1053, new Bytes().i32(2001).i32(77).text("Alice", 4).bytes());
        assertTrue(GameState.boxOpen);
        assertEquals(1, GameState.boxId);
        assertTrue(GameState.boxText.indexOf("Alice") >= 0);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(1054, f[0]);
        assertEquals(2001, Wire.intAt(f, 1));
        assertEquals(77, Wire.intAt(f, 5));
        assertEquals(1, Wire.intAt(f, 9));
    }
}
