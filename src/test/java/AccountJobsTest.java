import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;

/**
 * The home menu, the sign-in and the game server's login as the loop runs them: the
 * frames the game sends for the keys, and what it does with the answers, the waits that run out
 * and the connection the server drops.
 */
public class AccountJobsTest extends WireCase {

    static final String LOGIN_URL = ServerConfig.loginServerUrl;

    @After
    public void leave() {
        ServerConfig.loginServerUrl = LOGIN_URL;
        LoginFlow.reset();
        GameState.resetPanels();
        GameState.messages.removeAllElements();
        GameState.message = null;
        GameState.dataReady = false;
        BaseScreen.dialog = null;
        ConnectionState.waiting = false;
        homeTop();
        // The wire closes the connection of the codec in use: one that has none gets one.
        if (GameState.net == null || GameState.net.connection == null) {
            GameState.net = new PacketCodec();
            GameState.net.startConnection(wire.url(), false, null);
        }
    }

    /** One tick of the game as the loop runs it, with these keys pressed. */
    static void step(int mask) {
        GameState.keyState = mask;
        GameState.update();
        GameState.keyState = 0;
    }

    /** The home menu with the focus on its name row. */
    static void homeTop() {
        GameState.setState(0);
        BaseScreen.dialog = null;
        for (int i = 0; i < 12; i++) {
            step(GameState.UP_KEYS);
        }
    }

    /** The home menu's row n, the name row's focus first. */
    static void homeRow(int n) {
        homeTop();
        for (int i = 0; i < 3 + n; i++) {
            step(GameState.DOWN_KEYS);
        }
        step(65536);
    }

    /** A role record of the role list (514) or of a new role (518), without the list's title. */
    static Bytes role(Bytes b, int slot, String name, int id) {
        b.i8(slot).raw(name.getBytes()).le(0, 33 - name.length()).i8(0).i8(0).i32(id).i32(5).le(0, 12);
        return b.le(0, 26).i32(0);
    }

    /** The role list of one role, Hero (1001) in slot 0. */
    static byte[] roleList() {
        return role(new Bytes().i8(1).i32(0), 0, "Hero", 1001).text("", 4).bytes();
    }

    /** The sign-in's answer as the server relays it (4501). */
    static byte[] relayed(String json) {
        return new Bytes().text(json, 2).bytes();
    }

    @Test
    public void theNoticeRowAsksTheLoginServerAndItsAnswerShows() throws Exception {
        ServerConfig.loginServerUrl = wire.url();
        homeRow(3);
        wire.take();
        assertEquals(265, wire.next()[0]);
        assertTrue(GameState.isLoading());
        // A notice of a kind shown only on request.
        wire.serve(265, new Bytes().i8(0).str("notice").str("").bytes());
        assertFalse(GameState.isLoading());
        assertEquals("notice", GameState.boxText);
        assertFalse(GameState.stateRequested);
    }

    @Test
    public void theSignInAnswersRelayedByTheServerReachTheirRequests() throws Exception {
        ServerConfig.loginServerUrl = wire.url();
        AccountData.userName = "tester";
        AccountData.password = "pw";
        homeRow(1);
        wire.take();
        int[] f = wire.next();
        assertEquals(265, f[0]);
        assertEquals('t', f[14]);
        wire.serve(4501, relayed("[[\"LOGIN_R\",\"0\",\"relayed\",\"\"]]"));
        f = wire.next();
        assertEquals(265, f[0]);
        assertEquals('r', f[14]);
        // The activation: the sign-in's 1 is a success (950), the relayed 0 a failure (951).
        GameState.net.sendActivate("tester", "pw", "C1");
        assertEquals(GameState.getText(950), GameState.messages.lastElement());
        wire.serve(4501, relayed("[[\"ACTIVE_R\",\"0\"]]"));
        assertEquals(GameState.getText(951), GameState.messages.lastElement());
    }

    static Form shown;

    /** The form of the phone shown for an entry, once it shows: a new one, not the one given before. */
    static Form form() throws Exception {
        Display display = Display.getDisplay(GameState.midlet);
        for (int i = 0; i < 100 && (!(display.getCurrent() instanceof Form) || display.getCurrent() == shown); i++) {
            Thread.sleep(10);
        }
        return shown = (Form) display.getCurrent();
    }

    /** Confirms the form shown, and waits until the game shows again. */
    static void confirm(Form form) throws Exception {
        GameState.activeScreen.commandAction(new Command("", Command.OK, 1), form);
        Display display = Display.getDisplay(GameState.midlet);
        for (int i = 0; i < 100 && display.getCurrent() != GameState.instance; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void theRoleListCreatesARoleOnAnEmptySlotAndDeletesOneOnceConfirmed() throws Exception {
        wire.serve(514, roleList());
        assertEquals(10, GameState.getGameState());
        step(GameState.DOWN_KEYS);
        step(65536);
        Form form = form();
        ((TextField) form.get(0)).setString("Newbie");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        confirm(form);
        int[] f = wire.next();
        assertEquals(518, f[0]);
        assertArrayEquals(new int[] {1, 0, 2, 0, 'N'}, new int[] {f[1], f[2], f[3], f[4], f[5]});
        assertEquals(38, f.length);
        assertTrue(GameState.isLoading());
        GameState.hideLoading();
        // # on the used slot asks first; the answer is sent only when accepted.
        step(GameState.UP_KEYS);
        step(2048);
        assertTrue(GameState.boxOpen);
        tickDialogs(GameState.OK_KEYS);
        f = wire.next();
        assertEquals(515, f[0]);
        assertEquals(1001, Wire.intAt(f, 1));
        wire.serve(515, new Bytes().i8(0).bytes());
        assertEquals(514, wire.next()[0]);
    }

    /** A tick of the screen shown, the key delay of a change of view let run out. */
    static void press(int mask) {
        GameState.keyDelay = 0;
        tick(mask);
    }

    @Test
    public void theSlotScreenSendsTheFormsNameAndPasswordAndShowsTheListThatComes() throws Exception {
        Enemy kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.id = 7;
        SlotScreen.resetState();
        SlotScreen.pendingAction = -1;
        SlotScreen.setScreen(0);
        // The form confirmed empty sends nothing: the screen opens again on its start, and fire gives the form.
        ItemGridScreen.onMenuAction(2);
        press(65536);
        confirm(form());
        press(65536);
        ItemGridScreen.onMenuAction(2);
        press(65536);
        Form form = form();
        ((TextField) form.get(0)).setString("acct");
        ((TextField) form.get(1)).setString("pw");
        confirm(form);
        press(65536);
        int[] f = wire.next();
        assertEquals(830, f[0]);
        assertEquals(7, Wire.intAt(f, 1));
        assertEquals(4, Wire.intAt(f, 5));
        assertEquals(0, GameState.currentScreen());
        // The list comes: the screen opens on it, and OK twice selects its first slot (846).
        wire.serve(845, new Bytes().i32(1).i32(0).i8(1).i32(40).str("a").le(0, 3).bytes());
        ItemGridScreen.onMenuAction(2);
        press(65536);
        press(65536);
        f = wire.next();
        assertEquals(846, f[0]);
        assertEquals(40, Wire.intAt(f, 1));
        GameState.returnToGame();
        GameState.player = kept;
    }

    @Test
    public void inTheWorldThePingGoesOutAtItsInterval() throws Exception {
        GameState.lastPingTime = 0;
        step(0);
        GameState.setState(11);
        step(0);
        assertEquals(0, GameState.lastPingTime);
        GameState.dataReady = true;
        step(0);
        long sent = GameState.lastPingTime;
        int[] f = wire.next();
        assertEquals(-1, f[0]);
        assertEquals((int) sent, Wire.intAt(f, 1));
        step(0);
        assertEquals(sent, GameState.lastPingTime);
    }

    @Test
    public void aWaitThatRunsOutSaysSoAndGoesBackWhereTheStepIsTakenAgain() throws Exception {
        // A game server that does not let the account in: back to the server list.
        GameState.setState(10);
        ServerEntry server = new ServerEntry();
        server.host = "127.0.0.1";
        server.port = wire.server.getLocalPort();
        ConnectionState.connectTo(server);
        GameState.loadingEnd = GameState.currentTime() - 1;
        step(0);
        assertFalse(GameState.isLoading());
        assertTrue(BaseScreen.dialog instanceof ConnectionDialog);
        assertNull(GameState.net);
        assertEquals(GameState.getText(837), GameState.messages.lastElement());
        // A reconnect that does not go through: back to the home menu.
        GameState.setState(11);
        GameState.reconnectFlag = true;
        GameState.waitForResponse();
        GameState.loadingEnd = GameState.currentTime() - 1;
        step(0);
        assertEquals(0, GameState.getGameState());
        assertFalse(GameState.reconnectFlag);
        assertNull(BaseScreen.dialog);
    }

    @Test
    public void aDropInTheWorldReconnectsAndOneOnTheRoleListGoesHome() throws Exception {
        GameState.clearMessages();
        ServerConfig.loginServerUrl = wire.url();
        AccountData.lastGame[1] = 1001;
        GameState.setState(11);
        GameState.dataReady = true;
        GameState.lastPingTime = GameState.currentTime();
        PacketCodec dropped = GameState.net;
        wire.socket.close();
        for (int i = 0; i < 100 && GameState.net == dropped; i++) {
            Thread.sleep(10);
            step(0);
        }
        wire.take();
        assertEquals(4100, wire.next()[0]);
        assertEquals(GameState.getText(291), GameState.message);
        assertTrue(GameState.reconnectFlag && GameState.relogin);
        // The game server lets the account in again: the role list, and in it the role of before.
        wire.serve(513, new Bytes().i8(0).bytes());
        assertEquals(514, wire.next()[0]);
        wire.serve(514, roleList());
        assertEquals(519, wire.next()[0]);
        assertEquals(11, GameState.getGameState());
        // A drop while the role list shows: the home menu, and the box says why; the wait ends.
        wire.serve(514, roleList());
        GameState.waitForResponse();
        wire.socket.close();
        for (int i = 0; i < 100 && GameState.getGameState() != 0; i++) {
            Thread.sleep(10);
            step(0);
        }
        assertEquals(GameState.getText(291), GameState.boxText);
        assertNull(GameState.net);
        assertFalse(GameState.isLoading());
    }
}
