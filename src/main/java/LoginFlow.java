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

    /** Gives up a reconnect. */
    public static void reset() {
        state = 0;
        retrying = false;
        GameState.reconnectFlag = false;
        GameState.relogin = false;
    }
}
