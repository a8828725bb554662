/**
 * The account kept on the phone: the name and password last logged in, registered or changed.
 */
public final class Account {

    public static String accountName = "";
    public static String accountPass = "";
    /** Set when the server confirms the account's login. */
    public static boolean loginFlag;
    /** Where the account stands with the service: 2 once an activation was answered. */
    public static int loginState;

    public static void setLoginState(int state) {
        loginState = state;
    }
}
