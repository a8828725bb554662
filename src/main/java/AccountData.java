/**
 * The home screen's account: the name and password typed or kept, remember-me, and the stage of
 * the login the home menu is at.
 */
public final class AccountData {

    public static String userName = "";
    public static String password = "";
    /** Whether the name and password are kept for the next start. */
    public static boolean rememberLogin;
    /** 0 the login goes by itself, 1 the player types it. */
    public static int loginType = 1;
    /** Whether the NET/WAP chooser is open over the home menu. */
    public static boolean networkChooserOpen;
    /** Table 0 texts of the name, password and remember-me labels. */
    public static int[] labelIds = {47, 45, 46};
    /** The last game: [0] the server id, [1] the role id. */
    public static int[] lastGame = {-1, -1};
    /** Whether the account is kept once the login server accepts it. */
    public static boolean keepAccount;
    /** Whether the sign-in service has accepted the account. */
    public static boolean loggedIn;
    /** The last message the server sent with a notice or a kick. */
    public static String lastMessage = "";
    /** The stage the home menu set last. */
    public static int stage;

    /** Reads the kept name and password into the fields; whether there were both. */
    public static boolean loadCredentials() {
        MessageBuffer.update(false, 1);
        userName = Account.accountName;
        password = Account.accountPass;
        return userName.length() > 0 && password.length() > 0;
    }

    /**
     * Moves the home menu to a stage. Stage 3 logs in: the sign-in service is asked with the
     * name and password (LoginListener takes the answer on to the login server). Stage 16 asks the
     * login server for its notice (265), which its answer (265) shows.
     */
    public static void setStage(int n) {
        stage = n;
        if (n == 3) {
            Account.accountName = userName;
            Account.accountPass = password;
            keepAccount = true;
            loggedIn = false;
            if (GameState.net != null) {
                GameState.net.disconnect();
            }
            GameState.net = new PacketCodec();
            ByteUtil.busy = true;
            GameState.waitForResponse();
            GameState.net.sendAccountLogin(userName, password);
        } else if (n == 16) {
            ConnectionState.open(ServerConfig.loginServerUrl).sendEnter();
            GameState.waitForResponse();
        }
    }
}
