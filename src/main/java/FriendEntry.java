import javax.microedition.lcdui.Graphics;

/**
 * An NPC on the map (object type 3): a figure the server places on the current map, with its
 * radar kind, its quest state and, for some, the look of a player character (avatar).
 */
public final class FriendEntry extends BaseScreen {
    /**
     * The NPC's look type, whose sheet is GameState.getSpriteId(type). It hides the object kind,
     * which FriendEntry sets through super.type.
     */
    public short type;
    /** The NPC drawn as a player character, or null. */
    public Enemy avatar;
    /** Whether the NPC is in use (the gates and portals send it; the others always are). */
    public boolean active = true;
    /** The NPC's quest state: 0 nothing to say, 5 not offered on the map now. */
    public byte npcState;
    /** The quests of this group are the NPC's. */
    public int triggerId;
    /** The NPC's walking pace: 1 the usual one. */
    public int speed = 1;
    public byte camp;
    public byte subType;
    public byte style;
    public int colorIndex;
    public short currentHp;
    /** The second point kinds 11, 12, 21 and 22 carry (where a gate leads). */
    public short extraX;
    public short extraY;

    public FriendEntry() {
        super.type = 3;
    }

    /** Sets the name, the id and the group whose quests the NPC gives. */
    void setIdentity(String name, int id, int owner) {
        this.name = name;
        this.id = id;
        triggerId = owner;
    }

    /** Puts the NPC at x, y of the map, facing dir. */
    void setPosition(int map, short x, short y, byte dir) {
        mapId = map;
        place(GameState.zoneId, x, y, dir);
    }

    /** Sets the life (0 to 100) and shows the change when there is one. */
    void updateHp(int change, int hp) {
        this.hp = hp;
        hpPercent = (byte) (hp > 100 ? 100 : hp);
        if (change != 0) {
            updateValue(change);
        }
    }

    /** Plays action number action of the NPC's sheet (43 opens a gate). */
    void playAction(int action) {
        setAction(action, animBase + action);
    }

    /** Draws the value shown, then the quest mark over the NPC's name: ! (1) a quest to take, ? (2) one to hand in, grey (3, 4) while not yet. */
    void drawDetails(Graphics g, int x, int y) {
        super.drawDetails(g, x, y);
        if (npcState > 0 && npcState < 5) {
            TextDraw.setColors(g, npcState > 2 ? 0xB0B0B0 : 0xFFE000, 0, 4);
            TextDraw.drawString(g, npcState % 2 == 1 ? "!" : "?", x, y - 52, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** Whether the NPC shows on the map: it is in use, on this map and offered. */
    boolean isShown() {
        return visible && active && npcState != 5 && mapId == GameState.mapId;
    }
}
