import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rankings (screen 70): the cursor wraps, left and right turn the rankings, OK sends the chosen row's id. */
public class RankRecordTest {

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

    static void press(int mask) {
        GameState.keyState = mask;
        RankRecord.update();
        GameState.keyState = 0;
        RankRecord.paint(GameState.bufferGraphics);
    }

    static RankRecord row(int id) {
        RankRecord r = new RankRecord();
        r.id = id;
        r.name = "n" + id;
        return r;
    }

    @Test
    public void theCursorWrapsTheRankingsTurnAndOkSendsTheChosenRowsId() throws Exception {
        PacketCodec kept = GameState.net;
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        GameState.net = new PacketCodec();
        GameState.net.startConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        try {
            GameState.resetPanels();
            RankRecord.mainEntries = new Vector();
            for (int i = 0; i < 12; i++) {
                RankRecord.mainEntries.addElement(row(100 + i));
            }
            RankRecord.pairKeys = new Vector();
            RankRecord.pairKeys.addElement("k");
            RankRecord.pairValues = new Vector();
            RankRecord.pairValues.addElement("v");
            RankRecord.selectedIndex = 0;
            RankRecord.scrollOffset = 0;
            GameState.openScreen(70);
            RankRecord.refresh(1);
            press(GameState.UP_KEYS);
            assertEquals(11, RankRecord.selectedIndex);
            assertEquals(11 - RankRecord.ROWS + 1, RankRecord.scrollOffset);
            press(GameState.DOWN_KEYS);
            press(GameState.DOWN_KEYS);
            assertEquals(1, RankRecord.selectedIndex);
            assertEquals(0, RankRecord.scrollOffset);
            press(GameState.OK_KEYS);
            InputStream in = socket.getInputStream();
            in.read();
            in.read();
            assertEquals(2604, in.read() | in.read() << 8);
            assertEquals(101, in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24);
            // Left from the main ranking shows the pairs, right comes back round to it.
            press(GameState.LEFT_KEYS);
            assertEquals(3, RankRecord.shown);
            assertEquals(0, RankRecord.selectedIndex);
            press(GameState.RIGHT_KEYS);
            assertEquals(1, RankRecord.shown);
            press(GameState.BACK_KEY);
            assertFalse(GameState.hasFlag(70));
        } finally {
            GameState.net.connection.close();
            GameState.net = kept;
            socket.close();
            server.close();
        }
    }
}
