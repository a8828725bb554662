/**
 * The base of every map object and option entry: what kind of thing it is and where it is.
 */
public class ConfigBase implements Paintable {
    /** The kind: 1 a monster, 2 a player, 3 an NPC, 4 an option entry. */
    public int type;
    /** The position on the map, in pixels. */
    public int posX;
    public int posY;
    /** The tile the object stands on, or the tile an option entry points at. */
    public int tileX;
    public int tileY;
    /** The map the object is on. */
    public int mapId;

    /** Whether this is a monster. */
    public final boolean isMonster() {
        return type == 1;
    }

    /** Whether this is a player character. */
    public final boolean isPlayer() {
        return type == 2;
    }

    /** Whether the object stays in the lists when it leaves the view: the map's NPCs and the option entries. */
    public final boolean isPersistent() {
        return type == 3 || type == 4;
    }
}
