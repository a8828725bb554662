/*
 * A plain stand-in for the sign-in service's client, so the game runs without that service. It is
 * not that client: it does no network work, accepts each request as given and answers at once
 * through the listener it is handed, with what the request itself holds.
 */
public final class RequestClient {

    private static RequestClient client;

    public static RequestClient instance() {
        if (client == null) {
            client = new RequestClient();
        }
        return client;
    }

    /** A new account: made for the name given. */
    public void send(String account, String password, String accountName, int gameId, int mode, int version,
            String extra1, String extra2, RegisterListener listener, LoginRequest request) {
        listener.answer(0, account);
    }

    /** A login: accepted for the name given, which the answer carries. */
    public void login(String account, String password, String accountName, int gameId, int mode, int version,
            String extra1, String extra2, LoginListener listener, LoginRequest request) {
        listener.answer(0, account, "");
    }

    /** An activation: accepted when a code was given (answer 1), refused without one (answer 0). */
    public void activate(String account, String password, String code, String extra1, String extra2,
            ActivateListener listener, LoginRequest request) {
        listener.answer(code.length() > 0 ? 1 : 0);
    }
}
