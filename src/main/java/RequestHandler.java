import java.util.Hashtable;

/**
 * Hands the sign-in service's answers that the server relays as JSON (cmd 4501/4503) to the
 * listener waiting for them. An answer is a list: the tag of the request it answers (REG_R,
 * LOGIN_R, ACTIVE_R), the result, then its texts (the account and a message for a login, a message
 * for a new account).
 */
public final class RequestHandler {
    private static RequestHandler instance;
    /** The listeners waiting, by the tag of the request they wait on. */
    private final Hashtable waiting = new Hashtable();

    public static RequestHandler getInstance() {
        if (instance == null) {
            instance = new RequestHandler();
        }
        return instance;
    }

    /** Makes listener (a LoginListener, RegisterListener or ActivateListener) wait for the answer tagged tag. */
    public void expect(String tag, Object listener) {
        waiting.put(tag, listener);
    }

    /** Hands an answer to the listener waiting for its tag; an answer nobody waits for is dropped. */
    public void handle(LoginRequest answer) {
        String tag = text(answer, "[0]");
        Object listener = tag == null ? null : waiting.remove(tag);
        if (listener == null) {
            return;
        }
        String result = text(answer, "[1]");
        int code = result == null ? -1 : Integer.parseInt(result);
        if (listener instanceof LoginListener) {
            ((LoginListener) listener).answer(code, text(answer, "[2]"), text(answer, "[3]"));
        } else if (listener instanceof RegisterListener) {
            ((RegisterListener) listener).answer(code, text(answer, "[2]"));
        } else if (listener instanceof ActivateListener) {
            ((ActivateListener) listener).answer(code);
        }
    }

    /** The text of the tag at path in node, or null. */
    private static String text(LoginRequest node, String path) {
        LoginRequest found = node == null ? null : node.find(path);
        return found == null ? null : found.text;
    }
}
