/*
 * Runs a whole login through the game as it runs in the emulator, against a separate Java server
 * process that answers from a script this class writes. The script opens a login port and a game
 * port, and for each command received it names the reply frames to send back. The test presses
 * keys through the home menu, the server list and the role list until the map loads. The static
 * process and ports are set in setup and used again by the test and the teardown.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login as a player runs it, against the stand-in servers of stubs/server started with a
 * script: the home menu's login entry, the server list, the role list and the world.
 */
public class LoginTest {
    static Process server;
    static int loginPort;
    static int gamePort;

    /**
     * Binding port 0 lets the system pick a free port. Closing the socket leaves that port for the
     * server process to bind.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @BeforeClass
    public static void servers() throws Exception {
        Phone.start();
        loginPort = freePort();
        gamePort = freePort();
        File script = File.createTempFile("login", ".script");
        script.deleteOnExit();
        FileWriter w = new FileWriter(script);
        w.write("login " + loginPort + "\ngame " + gamePort + "\n"
            + "on login 265: frame 258 u8 0 i32 1 u8 1 str4 \"k\" u8 1 i32 7 str4 \"Local\" str4 \"127.0.0.1\" u16 "
            + gamePort + " str4 \"\" u16 0 i8 0\n"
            + "on game 513: frame 513 i8 0\n"
            + "on game 514: frame 514 i8 1 i32 0 i8 1 name33 \"Hero\" i8 0 zero 1 i32 1001 i32 3 i32 0 i32 0 i32 0 zero 26 i32 0 str4 \"\"\n"
            + "on game 519: frame 519 zero 32\n"
            + "on game 400: frame 521 i32 1 i8 0 i32 1 i32 20000 i32 0 i8 0 u8 0 i32 0 i8 0 str4 \"Field\" i8 0 i8 0"
            + " frame 528 i8 0 i16 0 i16 0 frame 908 i8 0 i8 24 u8 0 u8 0 u8 0 u8 0 i8 0"
            + " frame 908 i8 1 i8 15 u8 0 u8 0 u8 0 u8 0 i8 0\n");
        w.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly. The server's output and errors
        // go to target/stub-server.log.
        server = new ProcessBuilder(java, "stubs/server/StubServer.java", script.getPath()).redirectErrorStream(true)
            .redirectOutput(new File("target/stub-server.log")).start();
        // The client must know the login port before the first key press reaches the login entry.
        ServerConfig.loginServerUrl = "socket://127.0.0.1:" + loginPort;
        // Polls up to 100 times at 100 ms, about ten seconds, until the game port accepts a
        // connection. If it never does, setup carries on and the test fails later.
        for (int i = 0; i < 100; i++) {
            try {
                new java.net.Socket("127.0.0.1", gamePort).close();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() {
        // Drops the game's connection and returns it to state 0 before the server process is
        // killed, so later test classes start from a game that is not logged in.
        if (GameState.net != null) {
            GameState.net.disconnect();
            GameState.net = null;
        }
        GameState.setState(0);
        server.destroy();
    }

    /**
     * Waiting two loop ticks after each key lets the running loop act on it before the next press.
     */
    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameState.instance.keyPressed(keyCode);
            Phone.ticks(2);
        }
    }

    /** Waits up to five seconds for the game to reach a state. */
    static boolean reaches(int state) throws Exception {
        // 100 waits of 50 ms make the five seconds. The state is read again after the loop, so a
        // timeout returns false.
        for (int i = 0; i < 100 && GameState.getGameState() != state; i++) {
            Thread.sleep(50);
        }
        return GameState.getGameState() == state;
    }

    @Test
    public void logsInChoosesTheServerAndTheRoleAndEntersTheMap() throws Exception {
        GameState game = GameState.instance;
        AccountData.userName = "hero";
        AccountData.password = "pw";
        // The key codes come from the canvas, so the presses follow the emulated device's key
        // mapping.
        int down = game.getKeyCode(Canvas.DOWN);
        int fire = game.getKeyCode(Canvas.FIRE);
        // Name, password, remember-me, then the menu's first entry; the second one logs in with them.
        press(down, 4);
        press(fire, 1);
        // The dialog appears only once the login reply with the server list has arrived.
        for (int i = 0; i < 100 && BaseScreen.dialog == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(BaseScreen.dialog);
        assertTrue(((ServerEntry) GameState.serverList.elementAt(0)).name.endsWith("Local"));
        press(fire, 1);
        // State 10 follows the choice of server, and state 11 follows the choice of role.
        assertTrue(reaches(10));
        for (int i = 0; i < 100 && !ConnectionState.rolesLoaded; i++) {
            Thread.sleep(50);
        }
        // The server put the role in slot 1: the cursor goes down to it.
        assertEquals("Hero", ConnectionState.roles[1].name);
        assertNull(ConnectionState.roles[0].name);
        press(down, 1);
        press(fire, 1);
        assertTrue(reaches(11));
        assertEquals("Field", GameState.mapName);
        assertEquals(1001, GameState.player.id);
        // The equipment is set only after the frames sent with the map have been handled. The
        // bag's capacity of 24 comes from the first 908 frame of the script.
        for (int i = 0; i < 100 && GameState.equipment == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(24, GameState.bag.capacity);
    }
}
