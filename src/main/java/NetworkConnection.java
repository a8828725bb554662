import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the login server or the game server. A reader thread opens it and cuts the
 * stream into frames, [u16 little-endian length, the 4-byte header included][i16 little-endian
 * command][body], which receive() hands out one at a time, header included.
 */
public final class NetworkConnection implements Runnable {

    /** 0 closed, 1 open, 2 connecting, 3 the socket could not be opened. */
    public int state;
    /** Whether the reader thread goes on reading. */
    public volatile boolean running;
    /** Whether the way to the server is through: at once for a direct socket, after the WAP proxy's answer for one through it. */
    public boolean proxyReady;

    private final String host;
    private final String[] addresses;
    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    /** Whole frames read and not yet received. */
    private final Vector frames = new Vector();
    /** Frames sent before the socket was open, written as soon as it is. */
    private final Vector unsent = new Vector();

    /**
     * Starts connecting to host (a socket:// address), then to each of addresses while none has
     * opened. Through the WAP proxy (secure) frames count as through only once the proxy says so.
     */
    public NetworkConnection(String host, boolean secure, String[] addresses) {
        this.host = host;
        this.addresses = addresses;
        this.proxyReady = !secure;
        this.state = 2;
        this.running = true;
        new Thread(this).start();
    }

    /** The reader thread: opens the socket, writes what was sent meanwhile, then queues each frame read. */
    public final void run() {
        int count = addresses == null ? 1 : addresses.length + 1;
        for (int i = 0; i < count && running && state == 2 && socket == null; ++i) {
            try {
                StreamConnection s = (StreamConnection) Connector.open(i == 0 ? host : addresses[i - 1], Connector.READ_WRITE, true);
                in = s.openInputStream();
                out = s.openOutputStream();
                socket = s;
            } catch (Exception e) {
                socket = null;
            }
        }
        synchronized (this) {
            if (socket == null || !running || state != 2) {
                if (state == 2) {
                    state = 3;
                }
                closeStreams();
                return;
            }
            state = 1;
            try {
                for (int i = 0; i < unsent.size(); ++i) {
                    byte[] frame = (byte[]) unsent.elementAt(i);
                    out.write(frame, 0, frame.length);
                }
                out.flush();
            } catch (IOException e) {
            }
            unsent.removeAllElements();
        }
        try {
            while (running) {
                int low = in.read();
                int high = in.read();
                if (high < 0) {
                    break;
                }
                int length = low | high << 8;
                if (length < 4) {
                    break;
                }
                byte[] frame = new byte[length];
                frame[0] = (byte) low;
                frame[1] = (byte) high;
                int n = 2;
                while (n < length) {
                    int r = in.read(frame, n, length - n);
                    if (r < 0) {
                        throw new IOException();
                    }
                    n += r;
                }
                frames.addElement(frame);
            }
        } catch (Exception e) {
        }
        close();
    }

    /** The next whole frame read, header included, or null when none is waiting. */
    public final byte[] receive() {
        synchronized (frames) {
            if (frames.isEmpty()) {
                return null;
            }
            byte[] frame = (byte[]) frames.elementAt(0);
            frames.removeElementAt(0);
            return frame;
        }
    }

    /** Sends the first size bytes of data; kept until the socket is open while it is connecting. */
    public final synchronized void send(byte[] data, int size) {
        byte[] frame = new byte[size];
        System.arraycopy(data, 0, frame, 0, size);
        if (state == 2) {
            unsent.addElement(frame);
            return;
        }
        if (state != 1) {
            return;
        }
        try {
            out.write(frame, 0, size);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Whether the socket is open and the way through it is ready. */
    public final boolean isConnected() {
        return state == 1 && proxyReady;
    }

    /** Closes the socket; the reader thread ends with it. */
    public final synchronized void close() {
        if (state == 1 || state == 2) {
            state = 0;
        }
        closeStreams();
    }

    /** Drops the frames still queued either way. */
    public final void release() {
        frames.removeAllElements();
        synchronized (this) {
            unsent.removeAllElements();
        }
    }

    private void closeStreams() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        in = null;
        out = null;
        socket = null;
    }

    /** The length field of a frame: the whole frame's size, header included. */
    public static int readLength(byte[] frame) {
        return (frame[0] & 255) | (frame[1] & 255) << 8;
    }

    /** The command of a frame. */
    public static int readCommand(byte[] frame) {
        return (short) ((frame[2] & 255) | (frame[3] & 255) << 8);
    }

    /** The size of the buffer a frame is built in. */
    public static int actualSize(byte[] data) {
        return data.length;
    }
}
