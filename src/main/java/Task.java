import java.util.Hashtable;

/**
 * A task an NPC offers the player (the confirm of kind 21 carries its id): the quest of that id,
 * which the player takes on unless it is already done.
 */
public final class Task {
    /** The tasks asked for so far, by id. */
    private static Hashtable tasks = new Hashtable();

    /** The quest id. */
    public int id;

    /** The task of that id (the same object on every call); null for an id below 1. */
    public static Task find(int id) {
        if (id < 1) {
            return null;
        }
        Integer key = new Integer(id);
        Task task = (Task) tasks.get(key);
        if (task == null) {
            task = new Task();
            task.id = id;
            tasks.put(key, task);
        }
        return task;
    }

    /** Whether a quest of this id is among the finished ones. */
    public boolean isDone() {
        for (int i = 0; i < Quest.finishedQuests.size(); i++) {
            Quest q = (Quest) Quest.finishedQuests.elementAt(i);
            if (q != null && q.id == id) {
                return true;
            }
        }
        return false;
    }
}
