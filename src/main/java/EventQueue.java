import java.util.Vector;

/**
 * The game events the packet handlers post for the game loop (13: a new map was entered), taken
 * in order by the world's update.
 */
public final class EventQueue {
    private static final Vector events = new Vector();

    static synchronized void post(int event) {
        events.addElement(new Integer(event));
    }

    /** The oldest event waiting, or -1 when none is. */
    static synchronized int next() {
        if (events.isEmpty()) {
            return -1;
        }
        int event = ((Integer) events.elementAt(0)).intValue();
        events.removeElementAt(0);
        return event;
    }
}
