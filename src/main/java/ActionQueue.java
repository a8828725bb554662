import java.util.Vector;

/**
 * The answers to invitations (801) waiting to go to the server: the inviter's id and the answer
 * (0 refused, 1 accepted, 3 refused because the player is dead). The packet handlers queue them;
 * they go out with the next tick of the dialogs, one request 809 each.
 */
public final class ActionQueue {
    /** The answers waiting, {id, answer} each. */
    private final Vector answers = new Vector();

    /** Queues answer for the invitation of id. */
    public synchronized void enqueue(int id, byte answer) {
        answers.addElement(new int[] {id, answer});
    }

    /** Sends the answers waiting, oldest first; they stay queued while there is no connection. */
    public synchronized void flush() {
        if (!GameState.canSend()) {
            return;
        }
        while (answers.size() > 0) {
            int[] a = (int[]) answers.elementAt(0);
            answers.removeElementAt(0);
            GameState.net.sendIdByte809(a[0], (byte) a[1]);
        }
    }
}
