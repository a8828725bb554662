/**
 * The steps on the game server after the account is let in.
 */
public final class LoginFlow {

    /** Whether a login is being tried again after a drop. */
    public static boolean retrying;
    /** 4 the role list is asked for, 11 the server took the role's request. */
    public static int state;

    /** Moves to a step; step 4 asks the game server for the role list (514). */
    public static void setState(int n) {
        state = n;
        if (n == 4 && GameState.net != null) {
            ConnectionState.setState(5);
            GameState.net.sendPing(0);
        }
    }

    /**
     * The server closed the connection: text 291 says so. From the world the game logs in again
     * once by itself (4100 to the login server, whose answer 4101 logs in anew; the last server and
     * role are then taken again); otherwise, or when that fails too, back to the home menu.
     */
    public static void dropped() {
        if (GameState.isReady() && !retrying) {
            retrying = true;
            GameState.reconnectFlag = true;
            GameState.relogin = true;
            ConnectionState.open(ServerConfig.loginServerUrl).sendReconnect();
            GameState.waitForResponse();
            GameState.showMessage(GameState.getText(291));
        } else {
            GameState.hideLoading();
            reset();
            ConnectionState.home();
            GameState.showDialog(GameState.getText(291), 6);
        }
    }

    /** Gives up a reconnect. */
    public static void reset() {
        state = 0;
        retrying = false;
        GameState.reconnectFlag = false;
        GameState.relogin = false;
    }
}
