import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Every object on the map: the players (Enemy), the monsters (StatusPanel) and the NPCs
 * (FriendEntry). It holds the object's identity, position, pose and action, walks it to its
 * destination a step a tick, keeps its buffs and effects and draws it in five steps. The static
 * side holds the lists of the objects in view and the finders over them.
 */
public class BaseScreen extends ConfigBase {
    /** Pixels of a map tile. */
    static final int TILE = 16;
    /** Pixels walked a tick when no duration is given. */
    static final int WALK_STEP = 4;

    /** The players in view. */
    public static Vector players = new Vector();
    /** The monsters in view. */
    public static Vector monsters = new Vector();
    /** The NPCs of the map. */
    public static Vector npcs = new Vector();
    /** Whether names and bars are drawn over the objects (display setting 4 at 0 or 2). */
    public static boolean settingFlag;
    /** The dialog open over the map and the screens (the server list), or null. */
    public static ConnectionDialog dialog;

    public int id;
    public String name = "";
    /** Whether this is the own player. */
    public boolean isSelf;
    /** Whether the object is shown (a player that left the view is not). */
    public boolean visible = true;
    /** The pose the object is in: 0 standing, 1 walking; a monster 4 lying dead, 6 dying. */
    public int state;
    /** What the object does in a fight: 0 nothing, 2 attacking. */
    public int actionState;
    public boolean dead;
    /** Whether the object stands by without answering. */
    public boolean idle;
    /** Whether an NPC is online, as 642 tells. */
    public boolean online;
    public byte hpPercent;
    public byte mpPercent;
    public int hp;
    public int mp;
    public byte level;
    /** The sort of object within its type: an NPC's radar kind (0, 1, 2, 4), a hero's record kind. */
    public byte kind;
    /** The zone the object is in. */
    public int zoneId;
    /** The look the object is drawn with. */
    public byte appearance;
    /** Facing: 0 down, 1 left, 2 up, 3 right. */
    public int dir;
    /** The sheet the object is drawn from. */
    public SpriteSheet sprite;
    /** The first frame of the object's animations in its sheet. */
    public int animBase;
    /** The frame of the current pose, and the step of its animation. */
    int animFrame;
    int animStep;
    /** Frames a walking animation keeps each step for. */
    int animRate = 2;
    /** When a timed action (an attack) ends, or 0. */
    long actionEnd;
    /** Where the object walks to, whether it walks, the pixels it walks a tick and its pace. */
    int destX;
    int destY;
    boolean moving;
    int stepSize = WALK_STEP;
    int pace = 1;
    /** Milliseconds the object is still highlighted. */
    public int highlightTime;
    /** The value shown over the object since updateValue. */
    long shownValue;
    /** The buffs on the object (Buff). */
    public Vector buffs = new Vector();
    /** The effect types on the object (Integer), and their parameters by type (short[2]). */
    Vector effects = new Vector();
    public Hashtable effectParams = new Hashtable();

    /** Sets the name, the id and the look. */
    void setInfo(String name, int id, int appearance) {
        this.name = name;
        this.id = id;
        this.appearance = (byte) appearance;
    }

    /** Puts the object at x, y of the zone, facing dir, standing still. */
    void place(int zone, int x, int y, int dir) {
        zoneId = zone;
        posX = x;
        posY = y;
        tileX = x / TILE;
        tileY = y / TILE;
        this.dir = dir;
        clearPath();
    }

    /** Sets the tile the object is going to (the server's position of it). */
    void setPos(int x, int y) {
        tileX = x / TILE;
        tileY = y / TILE;
    }

    /** Drops what the object was doing: its walk, its timed action, its highlight. */
    void reset() {
        clearPath();
        actionEnd = 0;
        actionState = 0;
        highlightTime = 0;
        animStep = 0;
    }

    /** Sets the pose and the frame it is drawn from. */
    void setAction(int action, int frame) {
        state = action;
        animFrame = frame;
        animStep = 0;
    }

    /** Starts walking in pose action at pace times the usual step. */
    void applyMove(int action, int pace) {
        setAction(action, animBase + action);
        this.pace = pace < 1 ? 1 : pace;
    }

    /** Walks to x, y, arriving in duration milliseconds (at the object's pace when 0). */
    void moveTo(int x, int y, int duration) {
        destX = x;
        destY = y;
        moving = true;
        int dist = Math.max(Math.abs(x - posX), Math.abs(y - posY));
        int ticks = duration / GameState.TICK_MS;
        stepSize = ticks > 0 ? Math.max(1, (dist + ticks - 1) / ticks) : WALK_STEP * pace;
        faceTo(x, y);
    }

    /** Drops the walk: the object stays where it is. */
    void clearPath() {
        moving = false;
        destX = posX;
        destY = posY;
    }

    /** Stops walking and stands. */
    void stop() {
        clearPath();
        setAction(0, animBase);
    }

    /** Turns the object towards x, y. */
    void faceTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            dir = dx < 0 ? 1 : 3;
        } else {
            dir = dy < 0 ? 2 : 0;
        }
    }

    /** Ends the walk and the timed action the object is in, before a new one. */
    void interruptAction() {
        clearPath();
        actionEnd = 0;
        actionState = 0;
    }

    /** Plays an attack that lasts time milliseconds, then stands again. */
    void playAttack(int time) {
        setAction(2, animBase + 2);
        actionEnd = GameState.currentTime() + time;
    }

    /** The object dies: a monster lies dead, a player falls. */
    void die() {
        dead = true;
        hpPercent = 0;
        interruptAction();
        if (isMonster()) {
            setAction(4, animBase + 3);
        } else {
            setAction(5, animBase + 5);
        }
        if (Enemy.target == this) {
            Enemy.target = null;
        }
    }

    /** Whether the object has life left. */
    boolean isAlive() {
        return !dead && (isSelf ? hp > 0 : hpPercent > 0);
    }

    /** Whether this is an NPC. */
    boolean isFriend() {
        return type == 3;
    }

    /** Whether the object's actions are to be ignored: it is hidden or dead. */
    boolean isIgnored() {
        return !visible || dead;
    }

    /** Whether the object is no longer in any list of the view. */
    boolean isRemoved() {
        return !isSelf && !players.contains(this) && !monsters.contains(this) && !npcs.contains(this);
    }

    /** Whether the player may select the object as a target. */
    boolean isSelectable() {
        return !isSelf && !dead && visible;
    }

    /** Whether the object lies dead. */
    public boolean isDead() {
        return dead;
    }

    /** Shows a value over the object (damage or healing) for as long as it is highlighted. */
    void updateValue(long value) {
        shownValue = value;
        highlightTime = 500;
    }

    /** Removes every buff. */
    void clearBuffs() {
        buffs.removeAllElements();
    }

    /** Adds a buff, in place of one of the same type. */
    void addBuff(Buff buff) {
        removeBuff(findBuff(buff.type));
        buffs.addElement(buff);
    }

    void removeBuff(Buff buff) {
        if (buff != null) {
            buffs.removeElement(buff);
        }
    }

    /** The buff of this type, or null. */
    Buff findBuff(int type) {
        for (int i = 0; i < buffs.size(); i++) {
            Buff buff = (Buff) buffs.elementAt(i);
            if (buff.type == type) {
                return buff;
            }
        }
        return null;
    }

    /** Puts an effect on the object; false when it already has it. */
    boolean addEffect(int type) {
        Integer key = new Integer(type);
        if (effects.contains(key)) {
            return false;
        }
        effects.addElement(key);
        return true;
    }

    /** One tick: the timed action ends, the walk goes a step on, the animation and highlight go on. */
    void update() {
        if (highlightTime > 0) {
            highlightTime -= GameState.TICK_MS;
        }
        if (actionEnd != 0 && GameState.currentTime() >= actionEnd) {
            actionEnd = 0;
            actionState = 0;
            if (!dead) {
                setAction(0, animBase);
            }
        }
        if (moving) {
            int dx = destX - posX;
            int dy = destY - posY;
            int dist = Math.max(Math.abs(dx), Math.abs(dy));
            if (dist <= stepSize) {
                posX = destX;
                posY = destY;
                moving = false;
                if (state == 1) {
                    setAction(0, animBase);
                }
            } else {
                posX += dx * stepSize / dist;
                posY += dy * stepSize / dist;
            }
            tileX = posX / TILE;
            tileY = posY / TILE;
        }
        if (moving || state == 1) {
            animStep = GameState.frameCount / animRate % 2;
        }
    }

    /** Draws the object with its feet at x, y, in the five steps. */
    void paint(Graphics g, int x, int y) {
        drawBackground(g, x, y);
        drawBody(g, x, y);
        drawBorder(g, x, y);
        drawOverlay(g, x, y);
        drawDetails(g, x, y);
    }

    /** The shadow under the object, in the colour of its type. */
    void drawBackground(Graphics g, int x, int y) {
        g.setColor(isMonster() ? 0x803030 : isPlayer() ? 0x304880 : 0x308040);
        g.fillArc(x - 8, y - 3, 16, 6, 0, 360);
    }

    /** The object's frame, turned to face left when it looks left. */
    void drawBody(Graphics g, int x, int y) {
        if (sprite != null) {
            int frame = animFrame + animStep;
            sprite.drawFrame(g, frame, x - sprite.frameWidth(frame) / 2, y - sprite.frameHeight(frame),
                dir == 1 ? 1 : 0);
        }
    }

    /** The selection frame around the target, a ring at the feet for each effect on the object, and the flash of a highlighted object. */
    void drawBorder(Graphics g, int x, int y) {
        for (int i = 0; i < effects.size(); i++) {
            g.setColor(0x40C0FF);
            g.drawArc(x - 11 - 2 * i, y - 5 - i, 22 + 4 * i, 10 + 2 * i, 0, 360);
        }
        if (Enemy.target == this) {
            g.setColor(0xFFFF00);
            g.drawRect(x - 10, y - 34, 20, 36);
        }
        if (highlightTime > 0 && highlightTime / GameState.TICK_MS % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.drawArc(x - 9, y - 4, 18, 8, 0, 360);
        }
    }

    /** The name and the life bar over the object, when the settings show them. */
    void drawOverlay(Graphics g, int x, int y) {
        if (!settingFlag) {
            return;
        }
        TextDraw.setColors(g, isMonster() ? 0xFF8060 : isPlayer() ? 0xFFFFFF : 0xF0E060, 0, 4);
        TextDraw.drawString(g, name, x, y - 38, Graphics.HCENTER | Graphics.BOTTOM);
        if (!isFriend() && !dead) {
            g.setColor(0);
            g.fillRect(x - 11, y - 36, 22, 4);
            g.setColor(0xE02020);
            g.fillRect(x - 10, y - 35, 20 * (hpPercent < 0 ? 0 : hpPercent > 100 ? 100 : hpPercent) / 100, 2);
        }
    }

    /** The value shown after updateValue, rising while the object is highlighted. */
    void drawDetails(Graphics g, int x, int y) {
        if (highlightTime > 0 && shownValue != 0) {
            TextDraw.setColors(g, shownValue < 0 ? 0xFF4040 : 0x40FF40, 0, 4);
            TextDraw.drawString(g, String.valueOf(shownValue), x, y - 40 - (500 - highlightTime) / 25, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** The width of frame n of the UI sheet, the size a dialog is laid out in. */
    static int getWidth(int frame) {
        return GameState.sprites.frameWidth(frame);
    }

    static int getHeight(int frame) {
        return GameState.sprites.frameHeight(frame);
    }

    /** The object in view with this id: a player, a monster or an NPC; null when none is. */
    static BaseScreen findVisible(int id) {
        BaseScreen found = findIn(players, id);
        if (found == null) {
            found = findIn(monsters, id);
        }
        if (found == null) {
            found = findIn(npcs, id);
        }
        return found;
    }

    private static BaseScreen findIn(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            BaseScreen obj = (BaseScreen) list.elementAt(i);
            if (obj != null && obj.id == id) {
                return obj;
            }
        }
        return null;
    }

    /** Takes the object with this id out of the lists of the view. */
    static void removeVisible(int id) {
        BaseScreen obj = findVisible(id);
        if (obj != null) {
            players.removeElement(obj);
            monsters.removeElement(obj);
            npcs.removeElement(obj);
        }
    }

    /** The player with this id: the own one or one in view; null when none is. */
    static Enemy findPlayer(int id) {
        if (GameState.player != null && GameState.player.id == id) {
            return GameState.player;
        }
        return (Enemy) findIn(players, id);
    }

    static StatusPanel findMonster(int id) {
        return (StatusPanel) findIn(monsters, id);
    }

    static FriendEntry findNpc(int id) {
        return (FriendEntry) findIn(npcs, id);
    }

    /** The player with this id in a list of players (a team, a group), or null. */
    static Enemy findInList(Vector list, int id) {
        return (Enemy) findIn(list, id);
    }

    /** Whether x, y lies off the map, where nothing can stand. */
    static boolean isBlocked(int x, int y) {
        return x < 0 || y < 0 || x >= GameState.worldWidth || y >= GameState.worldHeight;
    }

    /** Whether x, y is where the own player stands. */
    static boolean isSamePos(short x, short y) {
        return GameState.player != null && GameState.player.posX == x && GameState.player.posY == y;
    }

    /** Whether the player may fight obj: a hostile monster or player that is alive. */
    static boolean isAttackable(BaseScreen obj) {
        if (obj == null || obj.isSelf || obj.dead) {
            return false;
        }
        if (obj.isMonster()) {
            return isMonsterHostile((StatusPanel) obj);
        }
        return obj.isPlayer() && isEnemyHostile((Enemy) obj);
    }

    /** Whether a player is hostile: in the fight mode or the duel opponent, and not a teammate. */
    static boolean isEnemyHostile(Enemy enemy) {
        if (enemy.isTeammate()) {
            return false;
        }
        return enemy.pkMode != 0 || Enemy.isPkActive() && enemy.id == Enemy.pkOpponentId;
    }

    /** Whether a monster is hostile: all are but those fighting for a camp. */
    static boolean isMonsterHostile(StatusPanel monster) {
        return monster.campFlag == 0;
    }

    /**
     * Reads the display settings the server keeps for the player (cmd 2705, as 2702 sends them):
     * the mode byte, the count, then a short per setting with the key in the high byte and the
     * value in the low one; then applies them.
     */
    static void load(BufferSlice in) {
        in.read();
        int count = in.read();
        for (int i = 0; i < count; i++) {
            int packed = in.readUnsignedShort();
            MenuScreen.storeValue(packed >> 8, (byte) packed);
        }
        MenuScreen.applySettings(false);
    }
}
