/**
 * The server list opened from the game (a move to another server): the same list as at the login,
 * in a state of its own.
 */
public final class ServerSelectScreen {

    /** Shows the server list with ConnectionState in the given state. */
    public static void open(byte mode) {
        ConnectionState.showServers();
        ConnectionState.setState(mode);
    }
}
