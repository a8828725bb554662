import javax.microedition.lcdui.Graphics;

/**
 * The login between the login server's list and the world: the server chosen, the roles of the
 * account and the step reached. States: 0 the role list shown, 4 the server list received, 5 a
 * request out for the role list or for the world, 13 a server to choose, 14 a game server being
 * connected to, 15 the server list opened from the game, 18 the game server lets the role in.
 */
public final class ConnectionState {

    public static int state;
    /** The text shown by the remember-me box on the home screen. */
    public static String statusText = "";
    /** Whether a connection of the login is open. */
    public static boolean active;
    /** Whether a login step waits for the server. */
    public static boolean waiting;
    /** Whether the connection goes through the WAP proxy, which then takes proxyAddress (IPv4). */
    public static boolean proxyEnabled;
    public static int proxyAddress;

    /** The server chosen last, its name, and the list's cursor. */
    public static int serverId = -1;
    public static String serverName = "";
    public static int serverCursor;
    public static ServerEntry pendingServer;
    public static int accountId;

    /** The account's three role slots. */
    public static Enemy[] roles = {new Enemy(), new Enemy(), new Enemy()};
    public static byte[] roleOrder = new byte[3];
    public static int roleCursor;
    /** 1 when the first role type is open to new roles. */
    public static int roleFlag;
    public static int roleReady;
    public static boolean rolesLoaded;

    public static void setState(int n) {
        state = n;
    }

    /** The listed server of an id, or null. */
    public static ServerEntry findServer(int id) {
        for (int i = 0; i < GameState.serverList.size(); ++i) {
            ServerEntry e = (ServerEntry) GameState.serverList.elementAt(i);
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Shows the server list to choose from. */
    public static void showServers() {
        (BaseScreen.dialog = new ConnectionDialog(BaseScreen.getWidth(0x25), BaseScreen.getHeight(0x25))).modal = true;
        setState(13);
    }

    /** Whether the login goes on by itself from the kept account (0) or waits for the player (1). */
    public static void setAutoLogin(boolean on) {
        AccountData.loginType = on ? 0 : 1;
    }

    /** Connects to a game server of the list and asks it to let the account in (513). */
    public static void connectTo(ServerEntry server) {
        BaseScreen.dialog = null;
        pendingServer = server;
        serverId = server.id;
        serverName = server.name;
        AccountData.lastGame[0] = server.id;
        MessageBuffer.update(true, 5);
        proxyAddress = 0;
        try {
            String[] parts = StringUtil.split(server.host, ".");
            for (int i = 0; i < 4; ++i) {
                proxyAddress = proxyAddress << 8 | Integer.parseInt(parts[i]);
            }
        } catch (Exception e) {
            proxyAddress = 0;
        }
        // A game server named by the application's setting takes every line.
        String url = GameState.midlet.getAppProperty("Game-Server") != null ? ServerConfig.gameServerUrl
                : "socket://" + server.host + ":" + server.port;
        open(url).sendAuth(GameState.accountId, GameState.loginKey);
        LoginState.connecting = true;
        waiting = true;
        setState(14);
        GameState.waitForResponse();
    }

    /** Drops the connection in use and opens a new one to a socket:// address; its codec becomes GameState.net. */
    static PacketCodec open(String url) {
        if (GameState.net != null) {
            GameState.net.disconnect();
        }
        GameState.net = new PacketCodec();
        GameState.net.startConnection(url, GameState.useWap, null);
        active = true;
        return GameState.net;
    }

    /** Takes a role into the world: asks the game server to let it in (519), then ConnectionState.sendLogin enters. */
    public static void selectRole(Enemy role, int index) {
        if (index >= 0) {
            roleCursor = index;
        }
        GameState.player = role;
        AccountData.lastGame[1] = role.id;
        MessageBuffer.update(true, 5);
        waiting = true;
        GameState.waitForResponse();
        GameState.net.sendKeepAlive();
    }

    /** Enters the world with the chosen role (400). */
    public static void sendLogin() {
        GameState.net.sendGameLogin();
    }

    /** The role list (game state 10, after the roles came): a row for each slot, its name and level, the cursor's row lit. */
    public static void paintRoles(Graphics g) {
        Widgets.drawTitleFrame(g, true, 4, 5, GameState.getText(0, 85));
        for (int i = 0; i < roles.length; ++i) {
            Enemy role = roles[i];
            String text = role.name == null ? "-" : role.name + "  Lv" + role.level;
            Widgets.drawMenuItem(g, text, 40, 90 + i * 40, i == roleCursor);
        }
    }

    /**
     * Up and down move the cursor over the slots; confirm takes the role of a used slot into the
     * world, or asks for a new role on an empty one; # deletes the role of a used slot once
     * confirmed (box 515); back closes the connection for the home menu.
     */
    public static void updateRoles() {
        if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            roleCursor = (roleCursor + roles.length - 1) % roles.length;
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            roleCursor = (roleCursor + 1) % roles.length;
        } else if (GameState.isKeyPressed(GameState.OK_KEYS)) {
            Enemy role = roles[roleCursor];
            if (role.name != null) {
                selectRole(role, roleCursor);
            } else {
                ActionSender.perform((byte) 4);
            }
        } else if (GameState.isKeyPressed(2048) && roles[roleCursor].name != null) {
            GameState.showConfirm(515, roles[roleCursor].name, GameState.getText(933), 4);
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            home();
        }
    }

    /** Back to the home menu: the connection closes, and the world is left if the role was in it. */
    public static void home() {
        BaseScreen.dialog = null;
        if (GameState.net != null) {
            GameState.net.disconnect();
            GameState.net = null;
        }
        if (GameState.getGameState() != 0 && GameState.getGameState() != 10) {
            GameState.leaveGame();
            GameState.releaseResources();
        }
        rolesLoaded = false;
        GameState.setState(0);
    }

    /**
     * A wait ran out with no reply: text 837 says so, and the login goes back to where its step can
     * be taken again: the server list when the game server does not let the account in, the home
     * menu when the role list does not come or a reconnect does not go through.
     */
    public static void timedOut() {
        ByteUtil.busy = false;
        if (GameState.reconnectFlag || waiting && state != 14 && !rolesLoaded) {
            LoginFlow.reset();
            home();
        } else if (waiting && state == 14) {
            if (GameState.net != null) {
                GameState.net.disconnect();
                GameState.net = null;
            }
            showServers();
        }
        waiting = false;
        GameState.showMessage(GameState.getText(837));
    }
}
