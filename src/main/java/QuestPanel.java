import javax.microedition.lcdui.Graphics;

/**
 * The quest screen (57): in state 12 the quest the server details (current: its text, goals and
 * rewards, with the reward to choose), otherwise the pages of GameMenu.
 */
public final class QuestPanel {
    /** The quest the server details; its reply is read into it. */
    public static Quest current = new Quest();
    /** How the detailed quest came: 0 from lastSelected (an NPC), 1 by itself. */
    public static byte pendingMode = 1;
    public static int lastSelected = -1;
    /** 12: current in detail; 0: the quest pages. */
    public static int state;
    /** The first line of the detail in view. */
    static int scroll;
    /** Lines of a detail in view. */
    static final int LINES = 11;

    /** Shows state s: 12 the detailed quest, with its first reward to choose chosen; 0 the quest pages. */
    public static void setState(int s) {
        state = s;
        scroll = 0;
        GameMenu.selectedChoice = s == 12 && GameMenu.rewardIds != null && GameMenu.rewardIds.length > 0 ? 0 : -1;
        GameState.repaintCount = 3;
    }

    /** The text of quest q in detail: description, goals with their counts, and the rewards, the chosen one marked. */
    static String detail(Quest q) {
        StringBuffer text = new StringBuffer();
        text.append(q.description == null ? "" : q.description);
        for (int i = 0; i < q.goals.size(); i++) {
            QuestGoal goal = (QuestGoal) q.goals.elementAt(i);
            text.append('\n').append(goal.current >= goal.required ? "^g" : "^x").append(goal.name).append(' ')
                .append(goal.current).append('/').append(goal.required).append(goal.current >= goal.required ? "^g" : "^t");
        }
        for (int i = 0; i < q.primaryItems.size(); i++) {
            text.append('\n').append(i == GameMenu.selectedChoice ? "> ^b" : "  ").append(itemName(q.primaryItems, i))
                .append(i == GameMenu.selectedChoice ? "^b" : "");
        }
        for (int i = 0; i < q.secondaryItems.size(); i++) {
            text.append('\n').append(itemName(q.secondaryItems, i));
        }
        return text.toString();
    }

    /** Entry i of a reward list, "name x amount" without its "@kind@id" tag. */
    static String itemName(java.util.Vector items, int i) {
        String s = (String) items.elementAt(i);
        int tag = s.indexOf('@');
        return tag < 0 ? s : s.substring(0, tag);
    }

    /** Draws a text in the quest screen's panel, titled, from line first. */
    static void paintText(Graphics g, String title, String text, int first) {
        Widgets.drawPanel(g, 10, 30, 220, 264, true, title, true);
        int[] lines = TextLayout.wrap(text, 196);
        TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
        TextLayout.draw(g, text, lines, 22, 60, first, LINES, 4, false);
    }

    static void paint(Graphics g) {
        if (state == 12) {
            paintText(g, current.title, detail(current), scroll);
        } else {
            GameMenu.paint(g);
        }
    }

    /** Draws the tracked quests (GameState.trackedQuests) on the game view from top down: each title and its goals' counts, a goal done in green, one that rose in yellow. */
    static void drawTracked(Graphics g, int top) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameState.trackedQuests.size(); i++) {
            Quest q = (Quest) GameState.trackedQuests.elementAt(i);
            text.append(i == 0 ? "" : "\n").append(q.title);
            for (int j = 0; j < q.goals.size(); j++) {
                QuestGoal goal = (QuestGoal) q.goals.elementAt(j);
                String mark = goal.current >= goal.required ? "^g" : goal.updated ? "^6" : "";
                text.append("\n ").append(mark).append(goal.name).append(' ').append(goal.current).append('/')
                    .append(goal.required).append(mark);
            }
        }
        int[] lines = TextLayout.wrap(text.toString(), 140);
        TextDraw.setColors(g, Widgets.TEXT, 0, 4);
        TextLayout.draw(g, text.toString(), lines, 4, top, 0, 10, 1, false);
    }

    /**
     * Keys: in the detail, up and down choose the reward to choose when there are several, else
     * scroll; OK answers the quest and closes the screen, back only closes it. Otherwise the quest
     * pages take them.
     */
    static void update() {
        if (state != 12) {
            GameMenu.update();
            return;
        }
        int choices = GameMenu.rewardIds == null ? 0 : Math.min(GameMenu.rewardIds.length, current.primaryItems.size());
        if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            if (choices > 1) {
                GameMenu.selectedChoice = (GameMenu.selectedChoice + choices - 1) % choices;
            } else if (scroll > 0) {
                --scroll;
            }
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            if (choices > 1) {
                GameMenu.selectedChoice = (GameMenu.selectedChoice + 1) % choices;
            } else if (scroll + LINES < TextLayout.wrap(detail(current), 196)[0]) {
                ++scroll;
            }
        } else if (GameState.isKeyPressed(GameState.OK_KEYS | GameState.BACK_KEY)) {
            if (GameState.isKeyPressed(GameState.OK_KEYS)) {
                answer();
            }
            state = 0;
            GameState.closeScreen(57);
        }
        GameState.repaintCount = 3;
    }

    /**
     * Takes the detailed quest up or hands it in (609, which carries the reward chosen) when it came
     * in its long form (states 0, 1 and 4): the NPC it came from (0 when it came by itself), the
     * quest, mode 0, its state as the server gave it, and the reward chosen.
     */
    static void answer() {
        int s = current.displayState;
        if ((s == 0 || s == 1 || s == 4) && GameState.canSend()) {
            GameState.net.sendTrade609(pendingMode == 0 ? lastSelected : 0, current.id, 0, s, (byte) 0);
        }
    }
}
