import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The market screens' keys: the requests go out to a server on this machine. */
public class MarketTest {

    ServerSocket server;
    Socket socket;
    PacketCodec kept;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        GameState.running = false;
        Thread.sleep(300);
    }

    @AfterClass
    public static void loop() {
        Market.clearAll();
        GameState.resetPanels();
        GameState.instance.start();
    }

    @Before
    public void connect() throws Exception {
        GameState.resetPanels();
        Market.clearAll();
        kept = GameState.net;
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        GameState.net = new PacketCodec();
        GameState.net.startConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
        socket = server.accept();
        socket.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        GameState.net.connection.close();
        GameState.net = kept;
        socket.close();
        server.close();
    }

    static void press(int screen, int mask) {
        GameState.keyState = mask;
        Market.update(screen);
        GameState.keyState = 0;
    }

    /** The next frame the server gets: its command, then its body's bytes. */
    int[] next() throws Exception {
        InputStream in = socket.getInputStream();
        int length = in.read() | in.read() << 8;
        int[] f = new int[length - 3];
        f[0] = (short) (in.read() | in.read() << 8);
        for (int i = 1; i < f.length; i++) {
            f[i] = in.read();
        }
        return f;
    }

    static int intAt(int[] f, int at) {
        return f[at] | f[at + 1] << 8 | f[at + 2] << 16 | f[at + 3] << 24;
    }

    @Test
    public void theCursorWrapsOkAsksForTheListingAndTheListingOpenedIsSentOnOrLeft() throws Exception {
        Market.list.addElement("31^0^a^s^2");
        Market.list.addElement("32^0^b^s^5");
        Market.list.addElement("33^0^c^s^9");
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameState.openScreen(64);
        press(64, GameState.UP_KEYS);
        assertEquals(2, Market.selectedRow);
        press(64, GameState.DOWN_KEYS);
        press(64, GameState.DOWN_KEYS);
        assertEquals(1, Market.selectedRow);
        Market.paint(g, 64);
        press(64, GameState.OK_KEYS);
        int[] f = next();
        assertEquals(2405, f[0]);
        assertEquals(32, intAt(f, 1));
        // The search result lies over the market screen, which shows the listing once 2405 closes 64.
        assertEquals(64, GameState.currentScreen());
        assertTrue(GameState.hasFlag(65));
        GameState.closeScreen(64);
        Market.stage = 2;
        Market.listingId = 32;
        Market.message = "^xhello^t";
        Market.paint(g, 65);
        press(65, GameState.OK_KEYS);
        f = next();
        assertEquals(2409, f[0]);
        assertEquals(32, intAt(f, 1));
        press(65, GameState.BACK_KEY);
        assertEquals(0, Market.stage);
        assertEquals(0, Market.listingId);
        assertEquals(65, GameState.currentScreen());
        press(65, GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
    }
}
