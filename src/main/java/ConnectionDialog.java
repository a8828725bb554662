import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list of game servers to connect to (GameState.serverList), a box in the middle of the
 * screen; the cursor is ConnectionState.serverCursor and confirming connects to the server.
 */
public final class ConnectionDialog {

    /** Whether the dialog holds the keys until a server is chosen. */
    public boolean modal;
    private final int width;
    private final int height;
    /** The first row shown. */
    private int top;

    public ConnectionDialog(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Done with the dialog: it no longer holds the keys. */
    public final void dispose() {
        modal = false;
    }

    /** Up and down move the cursor; confirm connects to the server under it, unless it is closed. */
    public final void update() {
        int count = GameState.serverList.size();
        if (count == 0) {
            return;
        }
        if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            ConnectionState.serverCursor = (ConnectionState.serverCursor + count - 1) % count;
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            ConnectionState.serverCursor = (ConnectionState.serverCursor + 1) % count;
        } else if (GameState.isKeyPressed(196608)) {
            ServerEntry server = (ServerEntry) GameState.serverList.elementAt(ConnectionState.serverCursor);
            if (server.isClosed()) {
                GameState.showMessage(server.info);
            } else {
                ConnectionState.connectTo(server);
            }
        }
    }

    /** Each server: its name on the left, its load on the right; the cursor's row is lit. */
    public final void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        int rowHeight = font.getHeight() + 4;
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        int rows = Math.max(1, (height - 8) / rowHeight);
        if (ConnectionState.serverCursor < top) {
            top = ConnectionState.serverCursor;
        } else if (ConnectionState.serverCursor >= top + rows) {
            top = ConnectionState.serverCursor - rows + 1;
        }
        g.setColor(0x202040);
        g.fillRect(x, y, width, height);
        g.setColor(0xC0C0E0);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(font);
        for (int i = 0; i < rows && top + i < GameState.serverList.size(); ++i) {
            ServerEntry server = (ServerEntry) GameState.serverList.elementAt(top + i);
            int rowY = y + 4 + i * rowHeight;
            if (top + i == ConnectionState.serverCursor) {
                g.setColor(0x6060A0);
                g.fillRect(x + 2, rowY, width - 4, rowHeight);
            }
            g.setColor(server.isClosed() ? 0x808080 : 0xFFFFFF);
            g.drawString(server.name, x + 6, rowY + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(server.load), x + width - 6, rowY + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
