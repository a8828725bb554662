  /**
   * Static protocol version and server endpoints used by the client.
   */
  public final class ServerConfig {

    // ==================== Static constants (ServerConfig) ====================

    public static int    protocolVersion = 13;
    public static String webUrl          = "http://wap.game.example";
    public static String loginServerUrl   = "socket://login.game.example:48000";
    public static String gameServerUrl   = "socket://203.0.113.10:30001"; 
    /** A value of the server's settings (534 / 2306). */
    public static int    value;
}
