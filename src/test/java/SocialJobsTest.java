import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The team and its invitation (1053), the group, the tabbed list, the timer check, the NPC rows and
 * the event's info, the own stall and another's, and the NPCs' state as the
 * program joins them: frames served, keys, the frames sent.
 */
public class SocialJobsTest extends WireCase {

    Enemy kept;

    @Before
    public void ownPlayer() {
        kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.id = 1001;
        GameState.player.name = "Hero";
        GameState.player.hp = 100;
        Enemy.target = null;
    }

    @After
    public void leave() {
        GameState.closeDialogs();
        GameState.resetPanels();
        EventInfo.title = EventInfo.text1 = EventInfo.text2 = null;
        Enemy.clearTeam();
        GameState.memberList.removeAllElements();
        GameState.enemies.removeAllElements();
        BaseScreen.players.removeAllElements();
        BaseScreen.npcs.removeAllElements();
        Enemy.target = null;
        GameState.player = kept;
    }

    static Enemy other(int id, String name) {
        Enemy e = new Enemy();
        e.id = id;
        e.name = name;
        BaseScreen.players.addElement(e);
        return e;
    }

    /** Answers the option menu: down n times, then OK. */
    static void choose(int down) {
        for (int i = 0; i < down; i++) {
            tickDialogs(GameState.DOWN_KEYS);
        }
        tickDialogs(GameState.OK_KEYS);
    }

    /** The members who joined show on the game view; the team's menu invites the target, removes a member, challenges the target, leaves. */
    @Test
    public void theTeamShowsAndItsMenuInvitesRemovesAndLeaves() throws Exception {
        wire.serve(807, new Bytes().i32(2001).i32(2001).i8(1).i8(30).i8(0).i8(100).i8(90).text("Alice", 4).bytes());
        wire.serve(807, new Bytes().i32(2001).i32(1001).i8(2).i8(1).i8(0).i8(80).i8(70).text("Hero", 4).bytes());
        Image shot = Image.createImage(240, 320);
        GameState.drawTeam(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 232, 104, 1, 1);
        assertEquals("Alice's full life bar", 0xE02020, px[0] & 0xFFFFFF);

        Enemy.target = other(2002, "Bob");
        ItemGridScreen.onMenuAction(14);
        choose(1);
        int[] f = wire.next();
        assertEquals(800, f[0]);
        assertEquals(2002, Wire.intAt(f, 1));
        ItemGridScreen.onMenuAction(14);
        choose(0);
        assertEquals("Alice", GameState.menuTitle);
        choose(0);
        f = wire.next();
        assertEquals(805, f[0]);
        assertEquals(2001, Wire.intAt(f, 1));
        // The target is challenged (1260 order 1: the hero, the target).
        ItemGridScreen.onMenuAction(14);
        choose(2);
        f = wire.next();
        assertEquals(1260, f[0]);
        assertEquals(1, f[1]);
        assertEquals(1001, Wire.intAt(f, 2));
        assertEquals(2002, Wire.intAt(f, 6));
        ItemGridScreen.onMenuAction(14);
        choose(3);
        assertEquals(804, wire.next()[0]);
    }

    /** The group's menu shows the 0x901 values and the player list, removes a member and invites the target. */
    @Test
    public void theGroupMenuShowsTheListsRemovesAndInvites() throws Exception {
        GameState.player.groupId = 77;
        wire.serve(842, new Bytes().i8(1).i32(2001).str("Alice").i8(1).i8(1).i32(77).i8(2).i32(150).i8(1).bytes());
        wire.serve(2304, new Bytes().i8(1).i32(2002).text("Bob", 4).i8(25).i8(2).i8(1).i8(0).i32(900).bytes());
        wire.serve(2305, new Bytes().i8(1).i32(321).i32(654).bytes());
        Enemy.target = other(2003, "Carl");
        ItemGridScreen.onMenuAction(15);
        assertEquals("Bob 25" + GameState.getText(321) + " 900", GameState.menuContent[2]);
        assertEquals(GameState.getText(1444) + 321, GameState.menuContent[0]);
        choose(0);
        choose(0);
        int[] f = wire.next();
        assertEquals(833, f[0]);
        assertEquals(2001, Wire.intAt(f, 1));
        assertEquals(77, Wire.intAt(f, 5));
        assertEquals(2, f[9]);
        ItemGridScreen.onMenuAction(15);
        choose(1);
        f = wire.next();
        assertEquals(834, f[0]);
        assertEquals(2003, Wire.intAt(f, 1));
        assertEquals(4, Wire.intAt(f, 5));
    }

    static Bytes list(String caption, int mode, String row) {
        return new Bytes().str(caption).str("").i32(mode).i32(9).i8(1).str("Name").i8(0).i8(1).str("Look").i32(3)
            .i8(1).i32(5).str(row).i32(0);
    }

    /** A list for another tab replaces the one shown, not stacking a screen; left goes back to the first tab's list. */
    @Test
    public void theTabbedListTakesEachListOnceAndLeftAndRightChangeTheTab() throws Exception {
        wire.serve(2503, list("Levels", 20, "Alice").bytes());
        tick(0);
        wire.serve(2503, list("Wealth", 21, "Carl").bytes());
        tick(0);
        assertEquals(2, GameState.tabIndex);
        tick(GameState.LEFT_KEYS);
        assertEquals(1, GameState.tabIndex);
        assertEquals(0, ListDialog.rows.size());
        tick(GameState.LEFT_KEYS);
        assertEquals(0, GameState.lastTabIndex);
        assertEquals("Alice", ((ListRow) ListDialog.rows.elementAt(0)).cells[0]);
        assertEquals("Wealth", ListDialog.tabNames[2]);
        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        assertNull(ListDialog.tabNames[2]);
    }

    /** A timer check is answered when the next one comes, with the type and mask it had. */
    @Test
    public void aTimerCheckIsAnsweredByTheNext() throws Exception {
        TimerSystem.startTime = 0;
        wire.serve(3050, new Bytes().i32(7).i32(2).bytes());
        wire.serve(3050, new Bytes().i32(8).i32(1).bytes());
        int[] f = wire.next();
        assertEquals(3051, f[0]);
        assertEquals(7, Wire.intAt(f, 1));
        assertEquals(2, Wire.intAt(f, 5));
        assertEquals(8, TimerSystem.checkType);
    }

    /**
     * An event NPC's rows sign up (4601) and ask for the rankings (2600), an NPC's quest and
     * travel rows open the quest pages and the world map; fire on a stall keeper asks for the stall (1424).
     */
    @Test
    public void npcRowsAndAStallKeeperSendTheirRequests() throws Exception {
        GameState.setMenuType(1);
        GameState.setMenuSize(4);
        GameState.addMenuItem("sign", 20015, 0, 0);
        GameState.addMenuItem("rank", 20017, 0, 1);
        GameState.addMenuItem("quests", 20001, 0, 2);
        GameState.addMenuItem("travel", 20004, 0, 3);
        GameState.showMenu(null);
        choose(0);
        assertEquals(4601, wire.next()[0]);
        GameState.showMenu(null);
        choose(1);
        int[] f = wire.next();
        assertEquals(2600, f[0]);
        assertEquals(0, f[1]);
        GameState.hideLoading();
        GameState.showMenu(null);
        choose(2);
        assertEquals(57, GameState.currentScreen());
        GameState.showMenu(null);
        choose(3);
        assertEquals(54, GameState.currentScreen());
        GameState.resetPanels();
        Enemy keeper = other(2001, "Alice");
        keeper.openStall((short) 7, "stall", (byte) 0, (byte) 0, (byte) 0);
        Enemy.target = keeper;
        tick(65536);
        f = wire.next();
        assertEquals(1424, f[0]);
        assertEquals(7, Wire.shortAt(f, 1));
    }

    /**
     * The system menu's stall row asks for the own stall (1420), whose list shows; on the
     * stall once open, # sends the title typed (1442), which its answer sets.
     */
    @Test
    public void theOwnStallOpensFromTheSystemMenuAndItsTitleIsChanged() throws Exception {
        GameState.openSystemMenu();
        choose(1);
        assertEquals(1420, wire.next()[0]);
        assertTrue(GameState.isLoading());
        wire.serve(1421, new Bytes().i8(1).i8(1).i8(1).i8(1).i16(301).i16(90).i8(0).i16(2).str("Herb").i8(1).bytes());
        assertFalse(GameState.isLoading());
        assertEquals(48, GameState.currentScreen());
        wire.serve(1431, new Bytes().i8(1).i16(7).i8(3).str("Old").i8(0).i8(0).i8(0).bytes());
        try {
            tick(2048);
            Form form = AccountJobsTest.form();
            assertEquals("Old", ((TextField) form.get(0)).getString());
            ((TextField) form.get(0)).setString("New");
            AccountJobsTest.confirm(form);
            int[] f = wire.next();
            assertEquals(1442, f[0]);
            assertEquals(3, Wire.intAt(f, 1));
            assertEquals(3, Wire.intAt(f, 5));
            wire.serve(1443, new Bytes().i8(1).i16(3).str("New").bytes());
            assertEquals("New", GameState.player.stallInfo.title);
        } finally {
            StallGoods.currentId = -1;
            StallGoods.reset(0);
        }
    }

    /** 642 sets a known NPC's state; only an unknown one is asked for (2150). */
    @Test
    public void anObjectsStateIsKeptAndOnlyAnUnknownOneIsAskedFor() throws Exception {
        FriendEntry npc = new FriendEntry();
        npc.id = 3001;
        BaseScreen.npcs.addElement(npc);
        wire.serve(642, new Bytes().le(3001, 8).i8(1).bytes());
        assertTrue(npc.online);
        wire.serve(642, new Bytes().le(4001, 8).i8(1).bytes());
        int[] f = wire.next();
        assertEquals(2150, f[0]);
        assertEquals(4001, Wire.intAt(f, 1));
    }

    /** The event NPC's info row asks for the event (4600, 4602, 4603), awaited; the answers show it. */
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
        assertTrue(EventInfo.running);
        assertEquals(3, EventInfo.value);
        assertEquals("Race", GameState.boxTitle);
        assertEquals("Run to the gate.\nA horse for the first.", GameState.boxText);
    }

    /** An invitation (1053) opens its box with the inviter's name; accepted, it answers 1054 with the inviter and its key. */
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
