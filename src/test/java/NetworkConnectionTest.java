import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkConnectionTest {

    ServerSocket server;
    NetworkConnection connection;

    @Before
    public void listen() throws Exception {
        // Backlog 1 on the loopback address. The 5-second timeout stops accept from blocking the
        // test forever.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        if (connection != null) {
            connection.close();
        }
        server.close();
    }

    /** A frame: length (header included) and command little-endian, then the body. */
    static byte[] frame(int command, int... body) {
        // The length counts the 4 header bytes: frame(513, 0) is 5 bytes, 05 00 01 02 00. Only the
        // low 16 bits of the command are kept, so -1 is sent as FF FF.
        byte[] f = new byte[4 + body.length];
        f[0] = (byte) f.length;
        f[1] = (byte) (f.length >> 8);
        f[2] = (byte) command;
        f[3] = (byte) (command >> 8);
        for (int i = 0; i < body.length; i++) {
            f[4 + i] = (byte) body[i];
        }
        return f;
    }

    /**
     * receive gives null until a whole frame is in. This polls it up to 500 times at 10 ms, about
     * five seconds.
     */
    byte[] next() throws Exception {
        for (int i = 0; i < 500; i++) {
            byte[] f = connection.receive();
            if (f != null) {
                return f;
            }
            Thread.sleep(10);
        }
        return null;
    }

    Socket connect() throws Exception {
        // The constructor starts connecting, and accept waits for it under the listener's timeout.
        connection = new NetworkConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
        Socket s = server.accept();
        // No delay makes the small writes go out at once instead of being held back and joined.
        s.setTcpNoDelay(true);
        return s;
    }

    @Test
    public void receiveGivesWholeFramesHowEverTheStreamIsCut() throws Exception {
        Socket s = connect();
        OutputStream out = s.getOutputStream();
        byte[] a = frame(513, 0);
        byte[] b = frame(-1, 1, 2, 3, 4);
        byte[] c = frame(258, 9, 8, 7);
        // a split across three writes, b and c in one
        out.write(a, 0, 1);
        out.flush();
        Thread.sleep(50);
        out.write(a, 1, 3);
        out.flush();
        Thread.sleep(50);
        // Four of a's five bytes have arrived, a whole header but not the body, so no frame is
        // given yet.
        assertNull(connection.receive());
        out.write(a, 4, 1);
        byte[] bc = new byte[b.length + c.length];
        System.arraycopy(b, 0, bc, 0, b.length);
        System.arraycopy(c, 0, bc, b.length, c.length);
        // The last byte of a and then b and c arrive together. receive still hands them back one
        // frame at a time.
        out.write(bc);
        out.flush();
        assertArrayEquals(a, next());
        byte[] got = next();
        assertArrayEquals(b, got);
        // Length 8 is the 4 header bytes plus the 4 body bytes. FF FF reads back as command -1.
        assertEquals(8, NetworkConnection.readLength(got));
        assertEquals(-1, NetworkConnection.readCommand(got));
        assertArrayEquals(c, next());
        assertNull(connection.receive());
        s.close();
    }

    @Test
    public void framesSentWhileConnectingGoOutOnceOpenThenInOrder() throws Exception {
        connection = new NetworkConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
        byte[] a = frame(265, 1, 2);
        // This send happens before the server has even accepted the connection, so the frame must
        // be held until it opens.
        connection.send(a, a.length);
        Socket s = server.accept();
        byte[] b = frame(514, 0, 0, 0, 0);
        for (int i = 0; i < 500 && !connection.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertTrue(connection.isConnected());
        connection.send(b, b.length);
        InputStream in = s.getInputStream();
        byte[] got = new byte[a.length + b.length];
        int n = 0;
        // A single read may return fewer bytes than asked for, so this loops until a and b have
        // both arrived.
        while (n < got.length) {
            n += in.read(got, n, got.length - n);
        }
        byte[] want = new byte[got.length];
        System.arraycopy(a, 0, want, 0, a.length);
        System.arraycopy(b, 0, want, a.length, b.length);
        assertArrayEquals(want, got);
        s.close();
    }

    @Test
    public void aConnectionThatCannotOpenEndsInState3() throws Exception {
        int port = server.getLocalPort();
        // With the listener closed, the connection is refused. State 2 lasts while the connection
        // is being opened, and state 3 follows its failure.
        server.close();
        connection = new NetworkConnection("socket://127.0.0.1:" + port, false, null);
        for (int i = 0; i < 500 && connection.state == 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, connection.state);
        assertFalse(connection.isConnected());
        // A new listener gives the @After method a socket to close.
        server = new ServerSocket(0);
    }
}
