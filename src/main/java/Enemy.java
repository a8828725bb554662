import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A player character on the map: the own one (GameState.player) and the others in view, and the
 * entries of the team, group and role lists. It holds the character's stats, money, titles, team
 * and group, its stall and duel, and the statics of the own player's fight: the target, the
 * cooldowns and the team marks.
 */
public final class Enemy extends BaseScreen {
    /** The first sheet of the player figures: a figure's sheet is this plus its look. */
    static final int FIGURE_SHEETS = 40;
    /** Pixels from the target within which an attack is sent instead of a walk. */
    static final int ATTACK_RANGE = 24;

    // ---- the own player's fight ----

    /** The object the player has selected: the one fought, or the NPC whose services are used. */
    public static BaseScreen target;
    /** The attack mode chosen on the shortcut bar: 0, 1 or 2. */
    public static int attackMode;
    /** Whether an attacker from the history has struck again (the radar flashes them); travel clears it. */
    public static boolean alerted;
    /** When each of the player's skills ends its cooldown (Long by Integer skill id). */
    static Hashtable cooldownEnds = new Hashtable();
    /** The last command or attack the player carried out, -1 for none. */
    public static int lastCommand = -1;
    /** Minutes of play the server counts for the limit notices. */
    public static int playMinutes;
    public static int titleIndex;
    public static int honorPoints;
    public static int charmPoints;
    /** The own player's maximum HP and MP as the server sent them last. */
    public static short hpMax;
    public static int mpMax;
    /**
     * The purse: money and money bound to the character (0x26e, props 13 and 72), and the
     * account's balance (930, 932).
     */
    public static int money;
    public static int boundMoney;
    public static int balance;
    /** The state of the task the player is on (16 once its step is reported). */
    public static int taskState;
    /** The fifteen values of the 0x3df record. */
    public static int firstStat;
    public static int secondStat;
    public static int thirdStat;
    public static int fourthStat;
    public static int fifthStat;
    public static int sixthStat;
    public static int seventhStat;
    public static int eighthStat;
    public static int ninthStat;
    public static int tenthStat;
    public static int eleventhStat;
    public static int twelfthStat;
    public static int thirteenthStat;
    public static int fourteenthStat;
    public static int fifteenthStat;

    // ---- team and duel ----

    /** The own team: its id, its leader (-1 for none) and the own id in it. */
    public static short teamId;
    public static int leaderId = -1;
    public static int ownId;
    /** The ids sent in a duel order when a side is not known. */
    public static int defaultChallengerId;
    public static int defaultAccepterId;
    /** The duel's opponent and when it ends. */
    static int pkOpponentId;
    static long pkEndTime;
    static int arenaX;
    static int arenaY;

    // ---- the character ----

    public byte sex;
    public byte profession;
    public byte race;
    public byte face;
    public byte faction;
    public byte rank;
    public byte mood;
    public byte spec;
    public byte rebirth;
    public byte roleType;
    public byte identity;
    /** The role slot on the selection screen. */
    public byte slot;
    /** Whether the role can be picked on the selection screen. */
    public boolean selectable;
    public int power;
    public int score;
    public int exp;
    public int nextExp;
    public int str;
    public int agi;
    public int freePoints;
    /** The 37 stats by number: 14 and 15 are the maximum HP and MP. */
    public int[] attributes = new int[37];
    public int attack;
    public int defense;
    public int magicAttack;
    public int magicDefense;
    public int critical;
    public int dodge;
    public int accuracy;
    public short questBalance;
    public int honor;
    public int pkValue;
    public int kills;
    public int contribution;
    public int vipLevel;
    public int charm;
    public int prestige;
    public int energy;
    public int maxEnergy;
    /** The values of the own record (0x26e) the server names no further. */
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;
    public int bonusE;
    public int bonusF;
    public int bonusG;
    public int bonusH;
    public String nameA;
    public String nameB;
    public String nameC;
    /** What the server says the character walks to, and how. */
    public int moveTarget;
    public int moveState;
    /** Whether the map lets the player train. */
    public byte canTrain;
    /** A value and a state code the server sets on the character. */
    public int value;
    public byte stateCode;
    public byte extraFlag;
    public byte animFlag;
    public short statusValue;
    public int infoValue;
    public short infoCode;
    public byte pkMode;
    public String mountName;
    public int mountLevel;
    public int mountExp;
    /** The figure drawn for the character in the panels. */
    public Avatar avatar;
    /** The task the player has taken on. */
    public Task activeTask;
    /** The command the player walks to the target to carry out. */
    Command pending;

    // ---- titles ----

    public String title;
    public String deadTitle;
    public String localeText;
    public int titleId;
    public int titleLevel;
    public String titleName;
    public short titleRank;
    /** The coloured title drawn over the name, and whether the ranked title shows. */
    short titleFlag = -1;
    String titleText;
    int titleColor;
    boolean titleShown;

    // ---- group, team, stall ----

    public int groupId;
    public byte groupRank;
    public String guildName;
    public byte status;
    public byte onlineState;
    public byte heroType;
    public String note;
    /** The player's state in the team list: 1 with the team, 2 away or the own entry. */
    public byte teamState;
    public byte teamRank;
    public int teamIndex;
    public int partnerId;
    public short partnerLevel;
    public int slotX;
    /** The team the character is in as others see it: its size, id and leader. */
    int partySize;
    int partyId;
    int partyLeader;
    /** The stall the character keeps open, or null. */
    public Stall stallInfo;

    /** A stall: a player's shop on the map. */
    static final class Stall {
        short id;
        public String title;
        byte style;
        byte color;
        byte icon;
    }

    public Enemy() {
        type = 2;
    }

    /** Sets the name, the id, the level and the look, and the figure sheet of the look. */
    void init(String name, int id, byte level, byte look) {
        this.name = name;
        this.id = id;
        this.level = level;
        appearance = look;
        sprite = ImageCache.get(FIGURE_SHEETS + (look & 255));
    }

    /** Sets the name, the id, the rank and the look, and the figure sheet of the look. */
    void setInfo(String name, int id, byte rank, byte look) {
        setInfo(name, id, look);
        this.rank = rank;
        sprite = ImageCache.get(FIGURE_SHEETS + (look & 255));
    }

    /** Sets the name, the id, the profession and the level of a list entry (group, team, heroes). */
    void setup(String name, int id, byte profession, byte level) {
        this.name = name;
        this.id = id;
        this.profession = profession;
        this.level = level;
    }

    /** Sets the name and puts the character at x, y. */
    void initPos(String name, int x, int y) {
        this.name = name;
        posX = x;
        posY = y;
        tileX = x / TILE;
        tileY = y / TILE;
    }

    /** Sets the name and the id and makes the panel figure of the profession and stage. */
    void initAvatar(String name, int id, byte profession, byte stage) {
        this.name = name;
        this.id = id;
        avatar = new Avatar(profession, stage);
    }

    /** Draws the character's figure in a panel, with its feet at x, y. */
    void drawFigure(Graphics g, int x, int y, boolean facingLeft) {
        if (avatar == null) {
            avatar = new Avatar(profession, rebirth);
        }
        avatar.draw(g, x, y, facingLeft);
    }

    void setHp(int hp) {
        this.hp = hp;
        if (attributes[14] > 0) {
            hpPercent = (byte) (hp <= 0 ? 0 : hp >= attributes[14] ? 100 : hp * 100 / attributes[14]);
        }
    }

    void setMp(int mp) {
        this.mp = mp;
        if (attributes[15] > 0) {
            mpPercent = (byte) (mp <= 0 ? 0 : mp >= attributes[15] ? 100 : mp * 100 / attributes[15]);
        }
    }

    void setStat(int index, int value) {
        attributes[index] = value;
    }

    /** Puts the character in pose mode (0 standing, 2 walking, 5 dying, 6 dead). */
    void setMode(int mode) {
        setAction(mode, animBase + mode);
    }

    /** Back on its feet in pose mode, alive and still. */
    void resetPose(int mode) {
        dead = false;
        clearPath();
        setMode(mode);
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Plays the level-up flash over the character. */
    void levelUp() {
        shownValue = 0;
        highlightTime = 1500;
    }

    /** The duration of a walk from one point to another at the usual step, in milliseconds. */
    short calcMove(short fromX, short fromY, short toX, short toY) {
        int dist = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
        return (short) ((dist + WALK_STEP - 1) / WALK_STEP * GameState.TICK_MS);
    }

    /** Starts an attack lasting time milliseconds; the frame of the attack pose. */
    int attackAnim(int time) {
        actionState = 2;
        actionEnd = GameState.currentTime() + time;
        if (MenuScreen.history.contains(this)) {
            alerted = true;
        }
        return animBase + 4;
    }

    /** Carries out a command on the target: walks up to it, then attacks. */
    void execute(Command command) {
        BaseScreen t = target;
        if (t == null || t.dead || dead) {
            pending = null;
            return;
        }
        if (Math.max(Math.abs(t.posX - posX), Math.abs(t.posY - posY)) > ATTACK_RANGE) {
            pending = command;
            moveTo(t.posX, t.posY, 0);
            if (state != 1) {
                setAction(1, animBase + 1);
            }
            return;
        }
        pending = null;
        if (isCoolingDown(command.skillId)) {
            return;
        }
        clearPath();
        faceTo(t.posX, t.posY);
        setAction(4, attackAnim(500));
        GameState.net.sendAttack(t.id, command.skillId, (short) -1, (short) -1);
    }

    /** One tick; a command waiting for the walk follows the target and is carried out in range. */
    void update() {
        super.update();
        if (pending != null) {
            execute(pending);
        }
    }

    /** Takes on a task an NPC offers. */
    void acceptTask(Task task) {
        activeTask = task;
        taskState = 0;
    }

    /** Whether the character is in this pose. */
    boolean hasState(int state) {
        return this.state == state;
    }

    /** Whether the character is in the own team. */
    boolean isTeammate() {
        return teamState != 0 || teamId != 0 && partyId == teamId;
    }

    /** Whether the character attacked the player and the radar flashes it. */
    boolean isFlashing() {
        return alerted && MenuScreen.history.contains(this);
    }

    /** Sets the coloured title over the name; flag -1 shows none. */
    void setTitle(short flag, String text, byte red, byte green, byte blue) {
        titleFlag = flag;
        titleText = text;
        titleColor = (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    /** Shows the ranked title of this id and level. */
    void showTitle(int style, short id, int level) {
        titleId = id;
        titleLevel = level;
        titleShown = true;
    }

    void setTitleShown(boolean shown) {
        titleShown = shown;
    }

    /** Sets the team the character is in as others see it. */
    void setTeam(int size, int team, int leader) {
        partySize = size;
        partyId = team;
        partyLeader = leader;
    }

    /** Sets the character's group: its rank, status and id. */
    void setGroup(int rank, int status, int groupId) {
        groupRank = (byte) rank;
        this.status = (byte) status;
        this.groupId = groupId;
    }

    /** Sets the character's team-list state. */
    void refresh(int teamState) {
        this.teamState = (byte) teamState;
    }

    /** Keeps HP and MP within their maxima; with all, the bars are worked out again too. */
    void refresh(boolean all) {
        if (attributes[14] > 0 && hp > attributes[14]) {
            hp = attributes[14];
        }
        if (attributes[15] > 0 && mp > attributes[15]) {
            mp = attributes[15];
        }
        if (all) {
            setHp(hp);
            setMp(mp);
        }
    }

    /** Makes this the own player, standing and shown, after the login. */
    void refreshState() {
        isSelf = true;
        visible = true;
        ownId = id;
        dead = hp <= 0 && attributes[14] > 0;
        clearPath();
        setMode(dead ? 6 : 0);
    }

    /** Opens a stall with this title and look over the character. */
    void openStall(short id, String title, byte style, byte color, byte icon) {
        Stall stall = new Stall();
        stall.id = id;
        stall.title = title;
        stall.style = style;
        stall.color = color;
        stall.icon = icon;
        stallInfo = stall;
    }

    void closeStall() {
        stallInfo = null;
    }

    /** Starts a duel between the two sides in the arena at x, y for time milliseconds. */
    void beginPk(Enemy challenger, Enemy accepter, int challengerId, int accepterId, int x, int y, int time) {
        pkOpponentId = id == challengerId ? accepterId : challengerId;
        defaultChallengerId = challengerId;
        defaultAccepterId = accepterId;
        arenaX = x;
        arenaY = y;
        pkEndTime = GameState.currentTime() + time;
        pkMode = 0;
    }

    /** Whether the player may hit in the duel now. */
    void setPkState(boolean enabled) {
        pkMode = (byte) (enabled ? 1 : 0);
    }

    /** Draws the body, then the stall sign or the title over the name. */
    void drawDetails(Graphics g, int x, int y) {
        super.drawDetails(g, x, y);
        String text = stallInfo != null ? stallInfo.title : titleShown && titleName != null ? titleName
            : titleFlag >= 0 ? titleText : null;
        if (text != null && settingFlag) {
            TextDraw.setColors(g, stallInfo != null ? 0xFFD040 : titleShown ? 0xFF80FF : titleColor, 0, 4);
            TextDraw.drawString(g, text, x, y - 52, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** After a player's data came: it is shown, and the own one and the team's are known. */
    static void refresh(Enemy enemy) {
        enemy.isSelf = enemy == GameState.player;
        enemy.visible = true;
        if (enemy.isSelf) {
            ownId = enemy.id;
        }
    }

    /** The world view jumps back onto the player (after a respawn or a map change). */
    static void resetView() {
        if (target != null && (target.dead || target.isRemoved())) {
            target = null;
        }
        GameState.centerView(true);
    }

    /** Forgets the target. */
    static void clearTargets() {
        target = null;
    }

    /** Removes the effects from the player and from every object in view. */
    static void clearEffects() {
        clearEffectsIn(players);
        clearEffectsIn(monsters);
        clearEffectsIn(npcs);
        if (GameState.player != null) {
            GameState.player.effects.removeAllElements();
            GameState.player.effectParams.clear();
        }
    }

    private static void clearEffectsIn(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            BaseScreen obj = (BaseScreen) list.elementAt(i);
            obj.effects.removeAllElements();
            obj.effectParams.clear();
        }
    }

    static boolean isTargeted(Enemy enemy) {
        return enemy != null && enemy == target;
    }

    /** The player attacked with attackId: it is the last command and the player fights. */
    static void markAttacked(int attackId) {
        lastCommand = attackId;
        if (GameState.player != null) {
            GameState.player.actionState = 2;
        }
    }

    /** Puts a skill's cooldown of time milliseconds on the player's skills. */
    static void setCooldown(int skillId, int time) {
        cooldownEnds.put(new Integer(skillId), new Long(GameState.currentTime() + time));
    }

    /** Whether the skill is still cooling down. */
    static boolean isCoolingDown(int skillId) {
        Long end = (Long) cooldownEnds.get(new Integer(skillId));
        return end != null && end.longValue() > GameState.currentTime();
    }

    /** Whether the play time is past the limit (5 hours). */
    static boolean isOverLimit() {
        return playMinutes >= 300;
    }

    /** Whether the play time nears the limit (3 hours on). */
    static boolean isNearLimit() {
        return playMinutes >= 180;
    }

    /** Sets the money of the purse: the bound money when bound. */
    static void setMoney(int value, boolean bound) {
        if (bound) {
            boundMoney = value;
        } else {
            money = value;
        }
    }

    /** Whether a duel is on. */
    static boolean isPkActive() {
        return pkEndTime > GameState.currentTime();
    }

    /** The sides of a challenge waiting for the player's answer. */
    static void setPendingChallenge(Enemy challenger, Enemy accepter) {
        defaultChallengerId = challenger.id;
        defaultAccepterId = accepter.id;
    }

    /** Leaves the team: the list empties and nobody in view is marked a teammate. */
    static void clearTeam() {
        GameState.teamMembers.removeAllElements();
        for (int i = 0; i < players.size(); i++) {
            ((Enemy) players.elementAt(i)).teamState = 0;
        }
        teamId = 0;
        leaderId = -1;
    }

    /** Marks the player with this id as a teammate. */
    static void registerMember(int id) {
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            enemy.teamState = 1;
        }
    }

    /** The player with this id leaves the team (kind 2) or the group (another kind). */
    static void removeEnemy(int id, int kind) {
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            if (kind == 2) {
                enemy.teamState = 0;
            } else {
                enemy.groupId = 0;
            }
        }
    }

    /** The team member with this id is with the team or away. */
    static void updateState(int id, boolean present) {
        Enemy member = findInList(GameState.teamMembers, id);
        if (member != null) {
            member.teamState = (byte) (present ? 1 : 2);
        }
    }

    /** The player with this id joins the group groupId with this rank. */
    static void registerMember(int id, int groupId, byte rank) {
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            enemy.groupId = groupId;
            enemy.groupRank = rank;
        }
    }

    /** The member with this id leaves the group. */
    static void removeMember(int id) {
        for (int i = GameState.memberList.size() - 1; i >= 0; i--) {
            if (((Enemy) GameState.memberList.elementAt(i)).id == id) {
                GameState.memberList.removeElementAt(i);
            }
        }
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            enemy.groupId = 0;
            enemy.groupRank = 0;
        }
    }

    /** The member with this id gets a new rank in the group. */
    static void updateRank(int id, byte rank) {
        Enemy member = findInList(GameState.memberList, id);
        if (member != null) {
            member.groupRank = rank;
        }
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            enemy.groupRank = rank;
        }
    }

    /** The group is gone: the list empties and nobody in view keeps a group. */
    static void clearMembers() {
        GameState.memberList.removeAllElements();
        for (int i = 0; i < players.size(); i++) {
            ((Enemy) players.elementAt(i)).groupId = 0;
        }
    }

    /** Before a group list comes: nobody in view but the player keeps a group mark. */
    static void resetMarks() {
        for (int i = 0; i < players.size(); i++) {
            Enemy enemy = (Enemy) players.elementAt(i);
            if (!enemy.isSelf) {
                enemy.groupId = 0;
            }
        }
    }

    /** A group list entry: the player in view with this id is in group and at level. */
    static void updateEntry(int id, int group, byte level) {
        Enemy enemy = findPlayer(id);
        if (enemy != null) {
            enemy.groupId = group;
            enemy.level = level;
        }
    }
}
