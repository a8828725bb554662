import java.util.Vector;

/**
 * A named place a quest points at: a quest's reward (where it is handed in), a pending quest
 * notice or an entry of a place list, with its map and tile position.
 */
public final class DialogLine {
    public String name;
    public byte kind;
    public byte mode;
    public int mapId;
    public int x;
    public int y;
    /** Other names of the reward that a goal name may match (String). */
    public Vector aliases = new Vector();
}
