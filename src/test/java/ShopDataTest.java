import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop catalogue (screen 84): six articles a page, and the chosen one asked for, to a server on this machine. */
public class ShopDataTest {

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
        GameState.resetPanels();
        GameState.instance.start();
    }

    @Before
    public void connect() throws Exception {
        GameState.resetPanels();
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

    static void press(int mask) {
        GameState.keyState = mask;
        ShopData.update();
        GameState.keyState = 0;
    }

    @Test
    public void theCursorRunsOverThePagesAndOkAsksForTheChosenArticle() throws Exception {
        GameState.shopData = new ShopData();
        GameState.shopData.ids = new int[] {3};
        GameState.shopData.names = new String[] {"c"};
        for (int i = 0; i < 8; i++) {
            ShopEntry e = new ShopEntry();
            e.itemId = (short) (700 + i);
            e.kind = 3;
            e.name = "e" + i;
            e.desc = "d";
            GameState.shopData.entries.addElement(e);
        }
        ShopData.items = GameState.shopData.entries;
        GameState.openScreen(84);
        GameState.setupList(8, 6);
        for (int i = 0; i < 6; i++) {
            press(GameState.DOWN_KEYS);
        }
        assertEquals(1, GameState.pageIndex);
        assertEquals(0, GameState.listCursor);
        press(GameState.UP_KEYS);
        assertEquals(0, GameState.pageIndex);
        assertEquals(5, GameState.listCursor);
        press(GameState.RIGHT_KEYS);
        assertEquals(1, GameState.pageIndex);
        assertEquals(1, GameState.listCursor);
        press(GameState.DOWN_KEYS);
        assertEquals(0, GameState.pageIndex);
        assertEquals(0, GameState.listCursor);
        press(GameState.UP_KEYS);
        ShopData.paint(Image.createImage(240, 320).getGraphics());
        press(GameState.OK_KEYS);
        InputStream in = socket.getInputStream();
        in.skip(2);
        assertEquals(20008, in.read() | in.read() << 8);
        assertEquals(707, in.read() | in.read() << 8);
        press(GameState.BACK_KEY);
        assertFalse(GameState.hasFlag(84));
    }
}
