import javax.microedition.lcdui.Graphics;

/**
 * The quest pages of the quest screen (57): the active quests (0; 6 and 7 wait for the server),
 * one of them in detail (1), the quest log (9) and a logged quest's details (10). Also the reward
 * chosen for a quest and the action the server asks for at an NPC.
 */
public final class GameMenu {
    public static int state;
    /** The chosen row of the active quests or of the log. */
    public static int entryCursor;
    /** The reward chosen among a quest's rewards to choose (-1 none), and their ids. */
    public static int selectedChoice = -1;
    public static short[] rewardIds;
    /** The page the menu goes to when the server confirms the action asked for. */
    public static int pendingAction;
    /** The action the server asked for last: its id, its kind, the tile it is at and whether a map object gave it (1). */
    static int actionId;
    static byte actionKind;
    static int actionX;
    static int actionY;
    static int actionMode;
    /** The first line of a detail in view. */
    static int scroll;

    /** Shows page s; a page other than 0 opens the quest screen when it is not open. */
    public static void setState(int s) {
        state = s;
        scroll = 0;
        if (s != 0 && !GameState.isScreenOpen(57)) {
            GameState.openScreen(57);
        }
        if (s != 0) {
            QuestPanel.state = 0;
        }
        GameState.repaintCount = 3;
    }

    /** The server asks for action kind of id at tile x, y: kept, and the menu goes to page kind when it is confirmed. */
    public static void performAction(int id, byte kind, int x, int y, int mode) {
        actionId = id;
        actionKind = kind;
        actionX = x;
        actionY = y;
        actionMode = mode;
        pendingAction = kind;
    }

    /** The rows of the page: the log's labels, or the active quests' titles with their kinds. */
    static String[] rows() {
        java.util.Vector list = state == 9 ? Quest.finishedQuests : Quest.quests;
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            Object o = list.elementAt(i);
            if (o instanceof MenuEntry) {
                rows[i] = ((MenuEntry) o).label;
            } else {
                Quest q = (Quest) o;
                rows[i] = "[" + Quest.getTypeLabel(q.type, false) + "] " + (q.isNew ? "^x" + q.title + "^t" : q.title);
            }
        }
        return rows;
    }

    static void paint(Graphics g) {
        if (state == 10) {
            ItemRecord r = Quest.questStore;
            QuestPanel.paintText(g, r.title, (r.description == null ? "" : r.description) + "\n" + (r.goal == null ? "" : r.goal),
                scroll);
            return;
        }
        if (state == 1 && entryCursor < Quest.quests.size()) {
            Quest q = (Quest) Quest.quests.elementAt(entryCursor);
            QuestPanel.paintText(g, q.title, QuestPanel.detail(q), scroll);
            return;
        }
        String[] rows = rows();
        Widgets.drawPanel(g, 10, 30, 220, 264, true, null, true);
        int top = entryCursor >= 11 ? entryCursor - 10 : 0;
        for (int i = top; i < rows.length && i < top + 11; i++) {
            int y = 58 + (i - top) * 22;
            if (i == entryCursor) {
                Widgets.drawSelection(g, 14, y - 2, 212, 20);
            }
            TextDraw.setColors(g, i == entryCursor ? 0xFFF5D0 : Widgets.TEXT, Widgets.OUTLINE, -1);
            TextDraw.drawAt(g, rows[i] == null ? "" : rows[i], 20, y);
        }
    }

    /**
     * Keys: on a list up and down choose, OK opens the chosen quest (a logged one is asked of the
     * server) and back closes the screen (from the log: back to the active quests); in a detail
     * up and down scroll and back returns to its list.
     */
    static void update() {
        if (state == 1 || state == 10) {
            if (GameState.isKeyPressed(GameState.UP_KEYS) && scroll > 0) {
                --scroll;
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                ++scroll;
            } else if (GameState.isKeyPressed(GameState.BACK_KEY | GameState.OK_KEYS)) {
                state = state == 10 ? 9 : 0;
                scroll = 0;
            }
            GameState.repaintCount = 3;
            return;
        }
        int n = state == 9 ? Quest.finishedQuests.size() : Quest.quests.size();
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            entryCursor = (entryCursor + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            entryCursor = (entryCursor + 1) % n;
        } else if (n > 0 && entryCursor < n && GameState.isKeyPressed(GameState.OK_KEYS)) {
            if (state == 9) {
                GameState.net.sendInt617(((MenuEntry) Quest.finishedQuests.elementAt(entryCursor)).action);
                GameState.waitForResponse();
            } else {
                ((Quest) Quest.quests.elementAt(entryCursor)).markNew(false);
                state = 1;
                scroll = 0;
            }
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            if (state == 9) {
                state = 0;
                entryCursor = 0;
            } else {
                state = 0;
                GameState.closeScreen(57);
            }
        }
        GameState.repaintCount = 3;
    }
}
