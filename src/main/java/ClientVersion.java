/**
 * The client's version as its profile (2400) sends it.
 */
public final class ClientVersion {

    /** The phone's platform; the text after its last ']' is sent. */
    public static String clientPath = String.valueOf(System.getProperty("microedition.platform"));
    /** The pieces of the version text, sent joined: the screen type and the protocol version. */
    public static String[] parts = {"240W", "/", String.valueOf(ServerConfig.protocolVersion)};
    /** The client's build, the number the servers know it by. */
    public static int build = 10300;
    /** The build's flags; this build sets none. */
    public static int flags;
}
