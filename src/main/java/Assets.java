import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The pick window's state (screens 52, 53, 55, 62, 81): the heroes and NPCs offered, the NPC's
 * talk options, what it shows, the entry chosen and the request that asked for it.
 */
public final class Assets {
    /** The request's kind (1 or 2) and the page it asks for ([0]). */
    public static int mode;
    public static int[] ids = new int[1];
    /** The one a request is made for. */
    public static Enemy owner;
    /** The heroes offered (ids, and names numbered from 1) and the NPCs (Enemy). */
    public static int[] heroIds = new int[0];
    public static String[] heroNames = new String[0];
    public static Vector npcList = new Vector();
    /** What the window shows (0, 1, 2, 8, 9, 10, 15: by the list's kind), and its chosen entry. */
    public static int kind;
    public static int cursor;
    public static Enemy current;
    /** An NPC's talk: its map, options (ids, labels numbered from 1) and values. */
    public static int mapId;
    public static int[] optionIds = new int[0];
    public static String[] optionLabels = new String[0];
    public static int[] extras = new int[0];
    /** The number a status request carries, to match its answer. */
    public static int sessionId;
    /** Set when the window must be drawn again; the frame of its animation. */
    public static boolean dirty;
    public static int frame;
    /** Rows of a window in view. */
    static final int ROWS = 11;
    /** Whether the commands of the list (heroNames) show over it, and the one chosen. */
    static boolean menuShown;
    static int command;

    /** Starts a request of kind m, from the first page. */
    public static void setMode(int m) {
        mode = m;
        ids[0] = 0;
    }

    /** Shows list kind k from its first entry. */
    public static void show(byte k) {
        kind = k;
        cursor = 0;
        current = npcList.size() > 0 ? (Enemy) npcList.elementAt(0) : null;
        frame = 0;
        dirty = true;
    }

    /** Shows the window in mode m from its first entry. */
    public static void applyMode(byte m) {
        kind = m;
        cursor = 0;
        frame = 0;
        dirty = true;
    }

    /** Chooses the NPC target of the list (null when it is not in it); redraw draws the window again. */
    public static void applyState(int target, boolean redraw) {
        current = BaseScreen.findInList(npcList, target);
        cursor = current == null ? 0 : npcList.indexOf(current);
        if (redraw) {
            dirty = true;
        }
    }

    /**
     * Whether screen 62 shows the paged rows of cmd 2904 (MonsterList; its modes are the lists the
     * 29xx requests ask for, 11, 13 and 14) rather than the entries of cmd 1952 (kinds 2, 8, 9, 10).
     */
    static boolean pagedList(int screen) {
        return screen == 62 && kind > 10;
    }

    /**
     * Draws window screen (52, 53, 55, 62, 81): 52 the NPC's options under the chosen one's name; the
     * lists of 1952 their entries (name, and the note or profession; offline grey, locked orange) with
     * the commands (heroNames) over them when shown; 62 of 2904 its page of rows and the page text.
     */
    static void paint(Graphics g, int screen) {
        boolean paged = pagedList(screen);
        int n = screen == 52 ? optionLabels.length : paged ? MonsterList.ids.length : npcList.size();
        int at = paged ? GameState.listCursor : cursor;
        Widgets.drawTitleFrame(g, true, 4, 5, screen == 52 && current != null ? current.name : null);
        int top = at / ROWS * ROWS;
        for (int r = top; r < n && r < top + ROWS; r++) {
            int y = 30 + (r - top) * 22;
            if (r == at) {
                Widgets.drawSelection(g, 8, y, 224, 22);
            }
            int color = r == at ? 0xFFF5D0 : Widgets.TEXT;
            String left;
            String right = null;
            if (screen == 52) {
                left = optionLabels[r];
            } else if (paged) {
                left = MonsterList.names[r];
                right = (MonsterList.labels[r] == null ? "" : MonsterList.labels[r] + " ") + MonsterList.levels[r];
            } else {
                Enemy e = (Enemy) npcList.elementAt(r);
                left = e.name;
                if (e.note != null) {
                    right = e.note;
                } else if (e.profession >= 0 && e.profession < ClassTable.names.length) {
                    right = ClassTable.names[e.profession];
                }
                if (e.onlineState == 0) {
                    color = 0x808080;
                } else if (e.status != 0) {
                    color = 0xFF8040;
                }
            }
            TextDraw.setColors(g, color, Widgets.OUTLINE, -1);
            Widgets.drawClippedText(g, left, TextDraw.stringWidth(left), 14, y + 3, right == null ? 210 : 112, 16, false);
            if (right != null) {
                int w = TextDraw.stringWidth(right);
                Widgets.drawClippedText(g, right, w, 226 - Math.min(w, 94), y + 3, 94, 16, false);
            }
        }
        Widgets.drawRows(g, 8, 30, 224, ROWS * 22, ROWS, new int[] {1, 1});
        if (n > ROWS) {
            Widgets.drawScrollBar(g, 233, 30, 5, ROWS * 22, at, n);
        }
        if (paged) {
            Widgets.drawLabel(g, StringUtil.format(GameState.getText(284), String.valueOf(GameState.listLastIndex + 1),
                String.valueOf(Math.max(1, GameState.listPage))), 120, 284, Widgets.TEXT, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (menuShown && screen != 52) {
            Widgets.drawMenu(g, heroNames, 140, command, true, false);
        }
    }

    /**
     * Keys of window screen. Up and down choose (wrapping); back closes the window. In 52, OK closes
     * it and sends the option chosen for the chosen one (3006, whose answer 3007 brings the next).
     * In the lists of 1952 the cursor's entry is the chosen one (current, GameState.pickIndex); OK
     * shows the commands (heroNames) and a command is sent for it (3006 with its id); with no
     * commands OK sends the request the list was asked for (3006 with mode): for a purchase (mode 1
     * or 2, Inventory) the entry is the one it is made for (owner), the purchase ends and the list
     * closes. In 62 of 2904 up and down go on to the page before or after (2907 for mode 13, 2908 for
     * mode 14; GameState.listLastIndex is the page shown, listPage the number of pages).
     */
    static void update(int screen) {
        if (dirty) {
            dirty = false;
            GameState.repaintCount = 3;
        }
        if (menuShown) {
            int c = heroNames.length;
            if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                command = (command + c - 1) % c;
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                command = (command + 1) % c;
            } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                menuShown = false;
            } else if (GameState.isKeyPressed(GameState.OK_KEYS) && GameState.canSend()) {
                menuShown = false;
                GameState.net.sendAssetsStatus(heroIds[command]);
            }
            return;
        }
        if (pagedList(screen)) {
            int page = GameState.listLastIndex;
            if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                if (GameState.listCursor > 0) {
                    --GameState.listCursor;
                } else if (page > 0) {
                    requestPage(page - 1);
                }
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                if (GameState.listCursor < MonsterList.ids.length - 1) {
                    ++GameState.listCursor;
                } else if (page + 1 < GameState.listPage) {
                    requestPage(page + 1);
                }
            } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                GameState.closeScreen(screen);
            }
            return;
        }
        int n = screen == 52 ? optionLabels.length : npcList.size();
        if (cursor >= n) {
            cursor = 0;
        }
        if (n > 0 && GameState.isKeyPressed(GameState.UP_KEYS)) {
            cursor = (cursor + n - 1) % n;
        } else if (n > 0 && GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            cursor = (cursor + 1) % n;
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(screen);
            return;
        } else if (n > 0 && GameState.isKeyPressed(GameState.OK_KEYS) && GameState.canSend()) {
            if (screen == 52) {
                GameState.closeScreen(52);
                GameState.net.sendAssetsStatus(optionIds[cursor]);
                return;
            }
            current = (Enemy) npcList.elementAt(cursor);
            GameState.pickIndex = cursor;
            if (heroNames.length > 0) {
                menuShown = true;
                command = 0;
            } else {
                owner = current;
                GameState.net.sendAssetsStatus(mode);
                if (mode != 0) {
                    setMode(0);
                    GameState.closeScreen(screen);
                }
            }
            return;
        }
        if (screen != 52 && n > 0) {
            current = (Enemy) npcList.elementAt(cursor);
        }
    }

    /** Asks for page p of the 2904 list shown, by its mode. */
    private static void requestPage(int p) {
        if (!GameState.canSend()) {
            return;
        }
        if (kind == 13) {
            GameState.net.sendIdByte2907(p, (byte) 0);
        } else if (kind == 14) {
            GameState.net.sendIdByte2908(p, (byte) 0);
        }
    }
}
