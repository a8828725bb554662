import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Assert;

/**
 * A server on this machine that a fresh PacketCodec is connected to as GameState.net, for the tests;
 * the codec it stands in for is kept and put back by close().
 */
final class Wire {
    final ServerSocket server;
    Socket socket;
    final PacketCodec kept;

    /** Opens the server, connects a new GameState.net to it and takes the connection, both with a 5 s timeout. */
    Wire() throws Exception {
        kept = GameState.net;
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Socket s = null;
        try {
            GameState.net = new PacketCodec();
            GameState.net.startConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
            s = server.accept();
            s.setSoTimeout(5000);
        } catch (Exception e) {
            if (GameState.net != kept && GameState.net.connection != null) {
                GameState.net.connection.close();
            }
            GameState.net = kept;
            if (s != null) {
                s.close();
            }
            server.close();
            throw e;
        }
        socket = s;
    }

    /** The address of the server, for a connection the game opens itself. */
    String url() {
        return "socket://127.0.0.1:" + server.getLocalPort();
    }

    /** Takes the connection the game opened itself to url() as the one served from now on; the one before closes. */
    void take() throws Exception {
        socket.close();
        socket = server.accept();
        socket.setSoTimeout(5000);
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

    /**
     * The server sends a frame of command with this body, then a ping; once the ping's latency is set
     * the codec has taken the frame in, as in a tick of the loop.
     */
    void serve(int command, byte[] body) throws Exception {
        Bytes b = new Bytes().i16(4 + body.length).i16(command).raw(body).i16(8).i16(-1).i32(0);
        GameState.latency = -1;
        socket.getOutputStream().write(b.bytes());
        for (int i = 0; i < 500 && GameState.latency < 0; i++) {
            Thread.sleep(10);
            GameState.net.checkTimeout();
        }
        Assert.assertTrue("frame " + command + " taken", GameState.latency >= 0);
    }

    /** The little-endian int of a frame from next() at this index. */
    static int intAt(int[] f, int at) {
        return f[at] | f[at + 1] << 8 | f[at + 2] << 16 | f[at + 3] << 24;
    }

    /** The little-endian short (unsigned) of a frame from next() at this index. */
    static int shortAt(int[] f, int at) {
        return f[at] | f[at + 1] << 8;
    }

    /** Closes the codec's connection, puts the kept codec back and closes the server. */
    void close() throws Exception {
        GameState.net.connection.close();
        GameState.net = kept;
        socket.close();
        server.close();
    }
}
