/**
 * Where the player is between the login and the world.
 */
public final class LoginState {

    /** Whether the music goes on over a map change (both tracks stay the same). */
    public static boolean keepMusic;
    /** Whether a game server is being connected to for the role list. */
    public static boolean connecting;
    /** Whether a map has been entered. */
    public static boolean inMap;
    /** Whether the role has entered the world since the login. */
    public static boolean entered;
}
