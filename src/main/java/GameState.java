import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main class: the game's 240 by 320 canvas, its loop, the key state and the state every screen
 * reads. Screens call it statically; the one instance is the canvas on the display.
 */
public final class GameState extends Canvas implements Runnable {

    // ==== start, loop and keys ====

    /** Milliseconds between two ticks of the game loop. */
    static final int TICK_MS = 80;

    public static GameState instance;
    public static MIDlet midlet;
    public static volatile boolean running;
    /** Ticks since the start; the radar and the animations count on it. */
    public static int frameCount;
    /** Key masks pressed since the last tick, collected by the key callbacks. */
    static int pendingKeys;
    /** Key masks pressed in this tick: what isKeyPressed answers. */
    static int keyState;
    /** Key masks held down now. */
    static int heldKeys;

    GameState() {
        setFullScreenMode(true);
    }

    /** Starts the game loop thread. */
    final void start() {
        running = true;
        new Thread(this).start();
    }

    /** The game loop: one update and one repaint a tick, at a steady pace, until the exit. */
    public final void run() {
        while (running) {
            long begin = currentTime();
            synchronized (this) {
                keyState = pendingKeys;
                pendingKeys = 0;
                ++heldTicks;
            }
            if (keyDelay > 0) {
                --keyDelay;
                keyState = 0;
            }
            update();
            repaint();
            serviceRepaints();
            ++frameCount;
            long rest = TICK_MS - (currentTime() - begin);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The HUD radar and the world map while it is open (screen 54). */
    static MapScreen radar;
    static MapScreen worldMap;
    /** The row of the shortcut bar the digit keys use in the world. */
    static byte shortcutRow;

    /** What the game sets up once before its first tick: the settings, the shortcut grid and the home menu. */
    static void init() {
        readMenuData();
        new ItemGridScreen();
        MenuScreen.initSavedIndices();
        // The keys not kept yet take their defaults before the settings are applied.
        MenuScreen.loadSelections();
        MenuScreen.applySettings(true);
        MenuScreen.applySettings(false);
        MapScreen.initPositions();
        radar = new MapScreen(0);
    }

    /** Reads the settings' labels, values and hints and the world map's names (/menu.txt). */
    static void readMenuData() {
        MenuScreen.labels = new String[8];
        MenuScreen.labelsByGroup = new String[8][];
        MenuScreen.hints = new String[8][];
        MenuScreen.editHints = new String[5][];
        Vector lines = readLines("/menu.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("#") || line.indexOf('|') < 0) {
                continue;
            }
            String[] parts = StringUtil.split(line, "|");
            if (parts[0].equals("set")) {
                int key = Integer.parseInt(parts[1]);
                MenuScreen.labels[key] = parts[2];
                MenuScreen.labelsByGroup[key] = StringUtil.split(parts[3], ",");
                MenuScreen.hints[key] = new String[parts.length - 4];
                System.arraycopy(parts, 4, MenuScreen.hints[key], 0, parts.length - 4);
            } else if (parts[0].equals("edit")) {
                String[] hints = new String[parts.length - 2];
                System.arraycopy(parts, 2, hints, 0, hints.length);
                MenuScreen.editHints[Integer.parseInt(parts[1])] = hints;
            } else if (parts[0].equals("sub")) {
                MenuScreen.subLabels = StringUtil.split(parts[1], ",");
            } else if (parts[0].equals("map")) {
                MapScreen.message = parts[1];
                MapScreen.labels = StringUtil.split(parts[2], ",");
            }
        }
    }

    /**
     * One tick of the game's state: the network is polled, so every packet reaches the codec; then
     * the dialogs, or else the dialog of the login, or else the screen of the game's state take the keys.
     */
    static void update() {
        if (net != null) {
            net.checkTimeout();
        }
        if (net != null && currentTime() - lastPingTime >= PING_MS) {
            net.sendHeartbeat2();
        }
        if (gameState == 3 && levelReady) {
            setState(11);
        }
        boolean inWorld = gameState == 3 || gameState == 11 || gameState == 22;
        if (inWorld) {
            updateWorld();
        }
        if (!isScreenOpen(54)) {
            // The world map starts afresh, on the entry, each time it is opened.
            worldMap = null;
        }
        if (updateDialogs()) {
            return;
        }
        if (BaseScreen.dialog != null) {
            BaseScreen.dialog.update();
        } else if (gameState == 0) {
            MenuScreen.updateScreen();
        } else if (gameState == 10) {
            if (ConnectionState.rolesLoaded) {
                ConnectionState.updateRoles();
            }
        } else if (inWorld) {
            updateScreen(currentScreen());
        }
    }

    /** The keys of the current screen of the game; 0 is the world itself. */
    static void updateScreen(int screen) {
        switch (screen) {
            case 0:
                int digit = numberKey();
                if (digit >= 1 && digit <= 8) {
                    useSlot(ItemGridScreen.slotGrid[shortcutRow][digit - 1]);
                } else if (isKeyPressed(1024)) {
                    shortcutRow = (byte) (1 - shortcutRow);
                } else if (isKeyPressed(2048)) {
                    ChatPanel.open();
                } else if (isKeyPressed(131072)) {
                    openSystemMenu();
                } else if (isKeyPressed(BACK_KEY) && bag != null && equipment != null) {
                    Inventory.enemy = player;
                    shopStock = equipment;
                    secondary = bag;
                    focused = bag;
                    bag.activate();
                    setScreen(0, true);
                } else if (isKeyPressed(16384 | 32768 | 4096 | 8192)) {
                    stepHero(isKeyPressed(4096) ? -1 : isKeyPressed(8192) ? 1 : 0, isKeyPressed(16384) ? -1 : isKeyPressed(32768) ? 1 : 0);
                } else if (isKeyPressed(1)) {
                    nextTarget(1);
                } else if (isKeyPressed(65536) && Enemy.target != null) {
                    fireOnTarget();
                }
                break;
            case 43:
                MenuScreen.updateList();
                break;
            case 44:
                MenuScreen.updateSlots();
                break;
            case 47:
                switch (uiMode) {
                    case 1: Inventory.handleActionMenu(); break;
                    case 2: Inventory.handleInfoKey(); break;
                    case 3: Inventory.handleAmountKey(); break;
                    case 4: Inventory.handleConfirmKey(); break;
                    default:
                        if (screenMode == 5) {
                            Inventory.handleTradeKey();
                            Inventory.handleActionKey();
                        } else if (screenMode == 6) {
                            Inventory.handleDepotKey();
                        } else {
                            Inventory.handleShopKey();
                            Inventory.handleActionKey();
                        }
                }
                break;
            case 54:
                if (worldMap == null) {
                    worldMap = new MapScreen(1);
                }
                worldMap.update();
                break;
            case 59:
                ItemGridScreen.handleInput();
                break;
            case 29:
                CityPage.update();
                break;
            case 48:
                StallGoods.update();
                break;
            case 52:
            case 53:
            case 55:
            case 62:
            case 81:
                Assets.update(screen);
                break;
            case 64:
            case 65:
            case 79:
                Market.update(screen);
                break;
            case 70:
                RankRecord.update();
                break;
            case 83:
                ListDialog.updateTabs();
                break;
            case 84:
                ShopData.update();
                break;
            case 61:
                SlotScreen.handleKeys();
                break;
        }
    }

    /** The hero steps a tile (dx, dy) as the objects walk, off any walk to the target, and tells the server where to (602). */
    static void stepHero(int dx, int dy) {
        int x = player.posX + dx * BaseScreen.TILE;
        int y = player.posY + dy * BaseScreen.TILE;
        if (player.dead || BaseScreen.isBlocked(x, y)) {
            return;
        }
        player.pending = null;
        player.applyMove(1, 1);
        player.moveTo(x, y, 0);
        net.sendShortPair((short) x, (short) y);
    }

    /**
     * Fire on the target: a player's open stall is asked for (1424); one that can be fought is
     * attacked (601, walking up to it); an NPC is asked for its menu (607), another player for its
     * details (645), and the answer is awaited.
     */
    static void fireOnTarget() {
        BaseScreen t = Enemy.target;
        if (t instanceof Enemy && ((Enemy) t).stallInfo != null) {
            net.sendShort1424(((Enemy) t).stallInfo.id);
        } else if (BaseScreen.isAttackable(t)) {
            player.execute(Command.attack());
        } else if (t.isFriend()) {
            prepareRequest();
            net.sendInt607(t.id);
            waitForResponse();
        } else if (t.isPlayer()) {
            askDetails(t.id);
        }
    }

    /** Asks for the details of the player with this id (645); the answer (1004) opens its info pages. */
    static void askDetails(int id) {
        prepareRequest();
        net.sendTarget(id);
        waitForResponse();
    }

    /** Moves the target to the next object in view, or the one before, and tells the server (643). */
    static void nextTarget(int step) {
        Vector shown = new Vector();
        Object[] all = allObjects();
        for (int i = 0; i < all.length; i++) {
            BaseScreen obj = (BaseScreen) all[i];
            if (obj != player && obj.visible && Math.abs(obj.posX - player.posX) < 120 && Math.abs(obj.posY - player.posY) < 160
                && !(obj instanceof FriendEntry && !((FriendEntry) obj).isShown())) {
                shown.addElement(obj);
            }
        }
        if (shown.size() == 0) {
            return;
        }
        int at = shown.indexOf(Enemy.target);
        at = at < 0 ? (step > 0 ? 0 : shown.size() - 1) : (at + step + shown.size()) % shown.size();
        Enemy.target = (BaseScreen) shown.elementAt(at);
        net.sendSelectTarget();
    }

    /**
     * Uses a slot of the shortcut bar by its tag, as drawSlotRow reads it: an item definition
     * (0x80000000) is cast on the target, a bag item (0x40000000) is used on the target (the hero without one)
     * and starts the shared cooldown, an action (0x20000000) is run.
     */
    static void useSlot(int slot) {
        if (slot == -1) {
            return;
        }
        int id = slot & 268435455;
        if (slot < 0) {
            if (Enemy.target != null) {
                player.execute(new Command(id));
            }
        } else if ((slot & 1073741824) != 0) {
            Ability item = bag.findById(id);
            if (item != null) {
                BaseScreen on = Enemy.target != null ? Enemy.target : player;
                targetId = on.id;
                net.sendAbilityUse(item, on);
            }
        } else if ((slot & 536870912) != 0) {
            ItemGridScreen.onMenuAction(id);
        }
    }

    protected final void paint(Graphics g) {
        SpriteSheet.target = g;
        g.setClip(0, 0, 240, 320);
        boolean inWorld = gameState == 3 || gameState == 11 || gameState == 22;
        if (gameState == 0) {
            MenuScreen.paintScreen(g);
        } else if (gameState == 10) {
            clearBuffer(g);
            drawBackdrop();
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (ConnectionState.rolesLoaded) {
                ConnectionState.paintRoles(g);
            }
        } else if (inWorld) {
            drawWorld(g);
            paintScreen(g, currentScreen());
        } else {
            clearBuffer(g);
        }
        if (BaseScreen.dialog != null) {
            BaseScreen.dialog.paint(g);
        }
        paintDialogs(g);
        TipPopup.draw(g);
        ScreenEffect.draw(g);
    }

    /** Draws the current screen of the game over the world; 0 is the world with its HUD. */
    static void paintScreen(Graphics g, int screen) {
        switch (screen) {
            case 0:
                radar.render(g);
                QuestPanel.drawTracked(g, drawHud(g));
                drawTeam(g);
                if (bag != null) {
                    ItemGridScreen.drawSlotRow(g, ItemGridScreen.slotGrid[shortcutRow], shortcutRow, 40, 296, true);
                }
                break;
            case 43:
                MenuScreen.paintList(g);
                break;
            case 44:
                MenuScreen.paintSlots(g);
                break;
            case 47:
                Widgets.drawTitleFrame(g, true, softKeyLeft, softKeyRight, null);
                switch (screenMode) {
                    case 0: bag.paint(g); equipment.paint(g); break;
                    case 1: Inventory.paintEnemyInfo(g); shopStock.paint(g); break;
                    case 2:
                        Inventory.paintShopTabs(g);
                        Inventory.paintShopSide(g);
                        // The buy view's list fills the panel, which counts the bag's used cells.
                        if (!Inventory.isShopBuyView()) {
                            secondary.paint(g);
                        }
                        break;
                    case 3: panel.paint(g); bag.paint(g); break;
                    case 5: Inventory.paintTrade(g); bag.paint(g); break;
                    case 6: Inventory.paintDepot(g); bag.paint(g); break;
                    case 7: Inventory.paintRoleInfo(g); break;
                    case 8: petEquipment.paint(g); filteredBag.paint(g); break;
                }
                Inventory.paintFocus(g);
                switch (uiMode) {
                    case 1: Inventory.paintActions(g); break;
                    case 2: Inventory.paintInfo(g, 20, 40, -1, isTouchInput()); break;
                    case 3: Inventory.paintAmountDialog(g); break;
                    case 4: Inventory.paintConfirm(g); break;
                }
                break;
            case 54:
                if (worldMap == null) {
                    worldMap = new MapScreen(1);
                }
                worldMap.render(g);
                break;
            case 59:
                ItemGridScreen.drawScreen(g);
                break;
            case 29:
                CityPage.paint(g);
                break;
            case 48:
                StallGoods.paint(g);
                break;
            case 52:
            case 53:
            case 55:
            case 62:
            case 81:
                Assets.paint(g, screen);
                break;
            case 64:
            case 65:
            case 79:
                Market.paint(g, screen);
                break;
            case 70:
                RankRecord.paint(g);
                break;
            case 83:
                ListDialog.paintTabs(g);
                break;
            case 84:
                ShopData.paint(g);
                break;
            case 61:
                SlotScreen.paint(g);
                break;
        }
    }

    /** The clock of the game, in milliseconds. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Whether a key of the mask was pressed in this tick. */
    public static boolean isKeyPressed(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * The mask of a key: 2^n for digit n, 1024 for '*', 2048 for '#', 16384 up, 32768 down, 4096
     * left, 8192 right, 65536 fire, 131072 the left soft key and 262144 the right one.
     */
    final int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1024;
        }
        if (keyCode == KEY_POUND) {
            return 2048;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 262144;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 16384;
            case DOWN: return 32768;
            case LEFT: return 4096;
            case RIGHT: return 8192;
            case FIRE: return 65536;
        }
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        pendingKeys |= mask;
        heldKeys |= mask;
        heldTicks = 0;
        touched = false;
    }

    /** Whether the last input came by touch. */
    static boolean touched;

    protected final void pointerPressed(int x, int y) {
        touched = true;
    }

    protected final synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
    }

    /** Ticks the held keys have been down. */
    static int heldTicks;
    /** Ticks from a change of view before the keys are taken again. */
    public static int keyDelay;

    /** Whether a key of the mask was pressed in this tick, or is held past the repeat delay. */
    public static boolean isKeyRepeated(int mask) {
        return isKeyPressed(mask) || ((heldKeys & mask) != 0 && heldTicks > 3);
    }

    /** Whether the keys are taken: the delay after a change of view has run out. */
    public static boolean isInputReady() {
        return keyDelay <= 0;
    }

    /** The digit key pressed in this tick, or -1. */
    public static int numberKey() {
        for (int n = 0; n < 10; n++) {
            if ((keyState & (1 << n)) != 0) {
                return n;
            }
        }
        return -1;
    }

    /** Whether the player gives input by touch: the last input was a touch. */
    public static boolean isTouchInput() {
        return touched;
    }

    /** Forgets the keys pressed so far. */
    public static void clearKeys() {
        keyState = 0;
        pendingKeys = 0;
    }

    /** Ends the game: the loop stops and the MIDlet leaves. */
    public static void exit() {
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    // ==== network and login ====

    /** The codec of the connection in use: the login server's, then the game server's. */
    public static PacketCodec net;
    /** Encodes passwords for the sign-in service and the servers. */
    public static StringUtil encoder = new StringUtil();
    /** The account's name as the sign-in service gave it; the login server is entered with it. */
    public static String accountName = "";
    /** What the login server answered: the account's id, its own id and the key the game server takes. */
    public static int accountId;
    public static int loginServerId;
    public static String loginKey = "";
    /** The game servers of the login server's list (ServerEntry). */
    public static Vector serverList = new Vector();
    public static int serverIndex;
    /** Whether connections go through the WAP gateway's proxy instead of straight. */
    public static boolean useWap;
    /** Whether kept credentials were found for the home menu's quick login. */
    public static boolean loginReady;
    /** Whether this login goes back into the last game by itself: the last server, then the last role. */
    public static boolean relogin;
    /** Whether a dropped connection is being made again. */
    public static boolean reconnectFlag;
    /** Whether the login waits for the game server and for its role list. */
    public static boolean waitingLogin;
    public static boolean waitingServer;
    /** The screen's width, sent with the game server's login. */
    public static int clientWidth = 240;
    /** The kind of client, sent when entering the world. */
    public static byte clientType;
    /** The last ping's round trip, and when it was sent (ms). */
    public static int latency;
    public static long lastPingTime;
    /** How often the ping goes out while the role is in the world (ms). */
    static final int PING_MS = 10000;
    /** One flag per role type from the game server: which types new roles may take. */
    public static byte[] roleTypeFlags = new byte[0];
    public static byte roleTypeCount;

    /** The number the login server gives (shown after text 948). */
    public static int serverValue;
    /** Whether the home menu asked for the server's notice (its stage 16). */
    public static boolean stateRequested;

    /** Back to the login screens (state 10) once the game server let the account in; its role list follows. */
    public static void returnToLogin() {
        BaseScreen.dialog = null;
        setState(10);
    }

    /** Before a role list is read: it counts as not loaded, and its cursor goes back to the first role. */
    public static void prepareRoleList() {
        ConnectionState.rolesLoaded = false;
        ConnectionState.roleCursor = 0;
    }

    /**
     * The game's state, which the loop routes by (setState, getGameState). Its values:
     * 0  the home menu and the sign-in service (MenuScreen): where the game starts;
     * 3  a level loaded by travel on the world map (MapScreen): the world goes on (11) once levelReady;
     * 10 the login screens: the server list, then the account's roles (ConnectionState, BaseScreen.dialog);
     * 11 in the world: the game server has sent the role's map (map change, 0x209);
     * 22 in the world as well: like 11 it is left, and its resources released, when the role list comes back.
     */
    static int gameState;

    /** Switches the game's state: its screens are drawn afresh and the keys pressed for the old one are dropped. */
    public static void setState(int n) {
        gameState = n;
        clearKeys();
        refreshView();
    }

    public static int getGameState() {
        return gameState;
    }

    /** Whether the role's data has come (the hero's record or its stats): with a world state, the heartbeat goes out. */
    public static boolean dataReady;
    public static boolean heroLoaded;

    /** Whether the role is in the world with its data loaded: only then the heartbeat is sent. */
    public static boolean isReady() {
        return dataReady && (gameState == 3 || gameState == 11 || gameState == 22);
    }

    /** Lets go of what the world held once it is left: the map's music and its objects' sheets; the role's data counts as not come. */
    public static void releaseResources() {
        if (Settings.player != null) {
            Settings.player.close();
            Settings.player = null;
        }
        for (int i = 0; i < spriteIds.length; i++) {
            ImageCache.sheets.remove(new Integer(spriteIds[i]));
        }
        spriteIds = new int[0];
        heroLoaded = false;
        dataReady = false;
    }

    /** The reconnect after a drop went through: the drop is over, its wait ends, and a later drop may be retried again. */
    public static void onReconnected() {
        reconnectFlag = false;
        LoginFlow.retrying = false;
        hideLoading();
    }

    /** The game's settings beside the sound ones (Settings' statics): the item bar's display mode. */
    public static Settings settings = new Settings();

    /**
     * Whether the map's flags (sent with the map change) have the bits of mask: what the radar shows
     * (128 hostile players, 256 friendly ones, 512 friendly monsters, 1024 hostile ones), 4096 the
     * class before the area's name, 1048576 the quest notices of the map's rewards.
     */
    public static boolean hasMapFlag(int mask) {
        return (mapFlags & mask) != 0;
    }

    /**
     * The sizes a list may be held to: the first settings row (key 0) picks activeLimit from them,
     * and [0] bounds the attacker history (MenuScreen.history).
     */
    public static int[] limits = {5, 10, 15, 20};
    public static int activeLimit = 5;

    /** Whether the game keeps its records after a travel on the world map. */
    public static boolean autoSaveEnabled;

    /** Keeps the game's records on the phone: the settings, the server's byte block and the last server and role. */
    public static void autoSave() {
        MessageBuffer.update(true, 3);
        MessageBuffer.update(true, 4);
        MessageBuffer.update(true, 5);
    }

    /** The phone's own entry screen of the account while it shows over the canvas; the server list closes it. */
    public static AccountDialog activeScreen;

    /** The application's version (MIDlet-Version), shown on the about page. */
    public static String versionName;

    {
        // Read with the canvas, once the MIDlet is known.
        versionName = midlet == null ? null : midlet.getAppProperty("MIDlet-Version");
    }

    /** Whether the server runs in its test mode (its info, 2305). */
    public static boolean debugFlag;
    /** The two switches the game server sends on their own (1401 and 4050). */
    public static boolean optionEnabled;
    public static boolean extraEnabled;
    /** The name the shop's opening packet gives with its pages. */
    public static String lastName;
    /** The name the item panel's set-up (kind 0) gives before its texts. */
    public static String playerName;
    /** The random numbers of the game (the slot positions' steps). */
    public static java.util.Random random = new java.util.Random();

    /** What the phone is to carry out once the game quits (the exit's confirm): the game's web address. */
    public static String exitUrl() {
        return ServerConfig.webUrl;
    }

    /** Hands a web address to the phone, which opens it when the game has quit; none for null. */
    public static void dispatch(String url) {
        if (url != null && midlet != null) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
                StringUtil.log("request " + url + ": " + e);
            }
        }
    }

    /** The clock of the game in whole seconds: the item bar's cooldowns count in it. */
    public static long currentTimeSeconds() {
        return currentTime() / 1000;
    }

    // ==== drawing and texts ====

    /** The text tables read so far, by resource name: each maps an Integer id to its text. */
    static Hashtable textTables = new Hashtable();

    /** The bytes of a resource of the jar, or null when it is absent. */
    static byte[] readResource(String name) {
        InputStream in = GameState.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text resource; none when it is absent. */
    static Vector readLines(String name) {
        Vector lines = new Vector();
        byte[] data = readResource(name);
        if (data != null) {
            String text;
            try {
                text = new String(data, "UTF-8");
            } catch (IOException e) {
                text = new String(data);
            }
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
                start = end + 1;
            }
        }
        return lines;
    }

    /**
     * The text of id in the table resource name: lines "id=text", where \n stands for a line
     * break; "" for an id the table does not hold.
     */
    static String tableText(String name, int id) {
        Hashtable table = (Hashtable) textTables.get(name);
        if (table == null) {
            table = new Hashtable();
            Vector lines = readLines(name);
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    StringBuffer text = new StringBuffer();
                    for (int j = eq + 1; j < line.length(); j++) {
                        char c = line.charAt(j);
                        if (c == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n') {
                            text.append('\n');
                            ++j;
                        } else {
                            text.append(c);
                        }
                    }
                    table.put(Integer.valueOf(line.substring(0, eq).trim()), text.toString());
                }
            }
            textTables.put(name, table);
        }
        String text = (String) table.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** A text of the game's main table (text.txt). */
    public static String getText(int id) {
        return tableText("/text.txt", id);
    }

    /** A text of a numbered table: 0 the labels of menus and frames, 2 the role rows, 6 the map places. */
    public static String getText(int table, int id) {
        return tableText("/text" + table + ".txt", id);
    }

    /** A text of the label table: dialog titles, tips and the endings of the notices about a player. */
    public static String getLabel(int id) {
        return tableText("/label.txt", id);
    }

    /** A text of the extra table: the settings rows added later. */
    public static String getExtraString(int id) {
        return tableText("/extra.txt", id);
    }

    /** The back buffer: the screens draw their frames into it and copy it to the screen. */
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    {
        // Made with the canvas, once the display can make images.
        bufferImage = Image.createImage(240, 320);
        bufferGraphics = bufferImage.getGraphics();
    }

    /** Set to 3 when the buffered frame of the screen must be drawn again, back to 0 once it is. */
    public static int repaintCount = 3;
    /** The same for the menu over the game and for the game view itself. */
    public static int menuRedrawCount;
    public static int gameRedrawMode;
    /** The font of typed text. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** The frames of the screens (sheet 1), of the game view's panels (2) and of the titles (3). */
    public static SpriteSheet sprites = ImageCache.get(1);
    public static SpriteSheet hudSprite = ImageCache.get(2);
    public static SpriteSheet titleSprite = ImageCache.get(3);
    /** The bobbing arrows: up and down of a list (drawn flipped for up), the buttons, left and right. */
    public static SpriteSheet scrollArrows = new SpriteSheet(sprites, new int[] {96, 96, 97, 97}, true);
    public static SpriteSheet upArrow = new SpriteSheet(sprites, new int[] {60, 60, 61, 61}, true);
    public static SpriteSheet downArrow = new SpriteSheet(sprites, new int[] {62, 62, 63, 63}, true);
    public static SpriteSheet sideArrows = new SpriteSheet(sprites, new int[] {94, 94, 95, 95}, true);
    /** The flash played once over the item panel when it is handed in. */
    public static SpriteSheet effect = new SpriteSheet(sprites, new int[] {104, 105, 106, 107, 108, 109, 110, 111}, false);
    /** The two answers of a yes-or-no dialog. */
    public static String[] yesNoOptions = {getText(283), getText(252)};
    /** Where the selection pointer is. */
    public static int cursorX;
    public static int cursorY;
    /** The table-0 text ids of the left and right soft keys, -1 for none. */
    static int softKeyLeft = -1;
    static int softKeyRight = -1;
    /** The scrolling text of the help and about pages, its layout, first line shown and lines shown. */
    public static String bodyText;
    static int[] bodyLines = {0};
    public static int textScroll;
    static int bodyRows;
    /** The place description under the world map, its layout and lines shown, and whether it shows. */
    static String infoText;
    static int[] infoLines = {0};
    static int infoRows;
    static boolean infoTextOn;

    /** Asks for the buffered frames of the screen, the menu and the game view to be drawn again. */
    static void refreshView() {
        repaintCount = 3;
        menuRedrawCount = 3;
        gameRedrawMode = 3;
    }

    /** Fills g black. */
    static void clearBuffer(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /** Draws the login screen's backdrop into the back buffer: the title and the two panels. */
    static void drawBackdrop() {
        Graphics g = bufferGraphics;
        for (int y = 0; y < 320; y += 8) {
            g.setColor((0x1C + y / 8) << 16 | (0x12 + y / 12) << 8 | 0x0E + y / 20);
            g.fillRect(0, y, 240, 8);
        }
        titleSprite.drawFrame(g, 78, 0, 0, 0);
        Widgets.drawPanel(g, 20, 74, 200, 82, false, "", false);
        Widgets.drawPanel(g, 60, 152, 120, 136, false, "", false);
    }

    /** Sets the soft keys' labels by table-0 text id, -1 for none. */
    static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    /**
     * Draws the soft keys' labels in the bottom bar and, when withInfo and it is on, the place
     * description with its top-left corner at x, y in the text colours set on g, on a light ground
     * and raised as far as its rows need to end above the footer.
     */
    static void drawSoftKeys(Graphics g, int x, int y, boolean withInfo) {
        if (withInfo && infoTextOn && infoText != null) {
            int rows = Math.min(infoRows, infoLines[0]);
            int top = Math.min(y, 297 - rows * TextDraw.stringHeight(infoText));
            int color = g.getColor();
            g.setColor(Widgets.TEXT);
            g.fillRect(x - 4, top - 2, 208, 299 - top);
            g.setColor(color);
            TextLayout.draw(g, infoText, infoLines, x, top, 0, rows, 0, false);
        }
        Widgets.drawFooter(g, softKeyLeft, softKeyRight);
    }

    /** Places the selection pointer. */
    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /** Draws the blinking selection corners around a box of w by h at x, y, and the pointer by it. */
    static void drawCursor(Graphics g, int x, int y, int w, int h) {
        g.setColor((frameCount & 2) == 0 ? 0xFFE6BA : 0xE6BA39);
        int n = Math.min(5, Math.min(w, h) / 2);
        for (int i = 0; i < 2; i++) {
            int l = x - 1 - i;
            int t = y - 1 - i;
            int r = x + w + i;
            int b = y + h + i;
            g.drawLine(l, t, l + n, t);
            g.drawLine(l, t, l, t + n);
            g.drawLine(r, t, r - n, t);
            g.drawLine(r, t, r, t + n);
            g.drawLine(l, b, l + n, b);
            g.drawLine(l, b, l, b - n);
            g.drawLine(r, b, r - n, b);
            g.drawLine(r, b, r, b - n);
        }
        sprites.drawFrame(g, Widgets.cursorStyle, x + w + Widgets.cursorOffsetX, y + Widgets.cursorOffsetY, 0);
    }

    /** Marks a box as the selected one: filled translucent, or only framed. */
    static void drawHighlight(Graphics g, int x, int y, int w, int h, boolean filled) {
        if (filled) {
            Widgets.fillTranslucent(g, x, y, w, h, 0x60E6BA39);
        }
        g.setColor(Widgets.BORDER);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws a notice box in the middle of the screen: the title and two paragraphs. */
    static void drawNotice(Graphics g, String title, String text, String more) {
        int[] lines = TextLayout.wrap(text, 176);
        int[] moreLines = TextLayout.wrap(more, 176);
        int pitch = TextDraw.stringHeight(text) + 2;
        int h = 34 + (lines[0] + moreLines[0]) * pitch + 12;
        int y = 160 - h / 2;
        Widgets.drawPanel(g, 20, y, 200, h, true, title, true);
        TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
        TextLayout.draw(g, text, lines, 32, y + 30, 0, lines[0], 2, false);
        TextLayout.draw(g, more, moreLines, 32, y + 30 + lines[0] * pitch + 8, 0, moreLines[0], 2, false);
    }

    /** Draws a notice box in the middle of the screen: the title and a text. */
    static void drawNotice(Graphics g, String title, String text) {
        drawNotice(g, title, text, "");
    }

    /** Sets the scrolling body text, laid out width wide with rows lines shown, from its top. */
    static void setBodyText(String text, int width, int rows) {
        bodyText = text;
        bodyLines = TextLayout.wrap(text, width);
        bodyRows = rows;
        textScroll = 0;
    }

    /** Moves the body text up a line every eight ticks; at its end it starts again when looping. */
    static void scrollText(boolean loop) {
        if ((frameCount & 7) == 0) {
            if (textScroll + bodyRows < bodyLines[0]) {
                ++textScroll;
            } else if (loop) {
                textScroll = 0;
            }
        }
    }

    /** Draws the shown lines of the body text from x, y: centred on x, or from x, by the anchor. */
    static void drawBodyText(Graphics g, int x, int y, boolean centred, int anchor) {
        int pitch = TextDraw.stringHeight(bodyText) + 2;
        for (int i = textScroll; i < bodyLines[0] && i < textScroll + bodyRows; i++) {
            TextDraw.drawSpan(g, bodyText, bodyLines[1 + 2 * i], bodyLines[2 + 2 * i], x,
                y + (i - textScroll) * pitch, centred ? anchor | Graphics.HCENTER : anchor & ~Graphics.HCENTER);
        }
    }

    /** Sets the place description, laid out width wide with rows lines shown. */
    static void setInfoText(String text, int width, int rows) {
        infoText = text;
        infoLines = TextLayout.wrap(text, width);
        infoRows = rows;
    }

    /** Shows or hides the place description. */
    static void enableInfoText(boolean on) {
        infoTextOn = on;
    }

    /** Draws a frame of a sheet. */
    static void drawSprite(SpriteSheet sheet, Graphics g, int frame, int x, int y, int transform) {
        sheet.drawFrame(g, frame, x, y, transform);
    }

    /** Draws the status icon of a figure (its shadow, 34) centred at its feet x, y. */
    static void drawStatusIcon(Graphics g, int icon, int x, int y) {
        hudSprite.draw(g, icon, x, y, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Limits g's drawing to the box. */
    static void setClipArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // ==== world ====

    /** Whether the map is an arena (map types 10001 to 19999). */
    public static boolean inArena;
    /** Whether the own player may fight now (the hero's values, property 12). */
    public static boolean combatEnabled;
    /** The boss of the map: its flag, and whether it is out. */
    public static byte bossFlag;
    public static boolean bossActive;
    /** The server's clock: the last tick it sent (529), and when it came, stamped while tickEnabled. */
    public static int tickValue;
    public static long tickStamp;
    public static boolean tickEnabled;
    /**
     * The arena's match (1288 to 1298): its phase (2 once the server has spoken), whether it is
     * ready, open, paused, resumed, won, lost or ended, and when it ended.
     */
    public static int matchPhase;
    public static boolean matchReady;
    public static boolean matchOpen;
    public static boolean matchPaused;
    public static boolean matchResumed;
    public static boolean matchWon;
    public static boolean matchLost;
    public static boolean matchEnded;
    public static long matchEndTime;

    /** A map with fights of its own was entered: no match of the map before goes on, and it is no arena until it says so. */
    static void setupArena() {
        inArena = false;
        matchPhase = 0;
        matchReady = false;
        matchOpen = false;
        matchPaused = false;
        matchResumed = false;
        matchWon = false;
        matchLost = false;
        matchEnded = false;
        matchEndTime = 0;
    }

    /**
     * Clears the world view before the map is placed again (the refresh lists the items lying on
     * it anew) or left: the target and the items on the map go, and the view is drawn again.
     */
    static void clearScreen() {
        Enemy.clearTargets();
        floorItems.removeAllElements();
        floorItemsReady = false;
        repaintCount = 3;
    }

    /**
     * Leaves the game's world for the role list: every screen, box and menu closes, the team and
     * the group are left, the objects in view (but the own player), the map's objects, its level,
     * its quest scene and its match are gone.
     */
    static void leaveGame() {
        resetPanels();
        resetMenus();
        clearMessages();
        timerEnd = 0;
        Enemy.clearTeam();
        memberList.removeAllElements();
        enemies.removeAllElements();
        clearScreen();
        Vector[] lists = {BaseScreen.players, BaseScreen.monsters, BaseScreen.npcs};
        for (int l = 0; l < lists.length; l++) {
            synchronized (lists[l]) {
                for (int i = lists[l].size() - 1; i >= 0; i--) {
                    if (lists[l].elementAt(i) != player) {
                        lists[l].removeElementAt(i);
                    }
                }
            }
        }
        objects.removeAllElements();
        resetScene();
        setupArena();
        currentLevel = -1;
        levelReady = false;
    }

    /**
     * The player goes by itself to tile x, y of map toMap, the label telling so: when map (the
     * map shown) is toMap it walks there; otherwise the place it leads to shows as a hint. The
     * player's own map and the sixth value (0 in the calls) are not needed for that.
     */
    static void startAutoPath(String label, int map, int playerMap, short x, short y, int extra, int toMap) {
        if (player == null) {
            return;
        }
        if (toMap == map) {
            player.applyMove(1, 1);
            player.moveTo(x * BaseScreen.TILE + BaseScreen.TILE / 2, y * BaseScreen.TILE + BaseScreen.TILE / 2, 0);
            showMessage(label);
        } else {
            showHint(label + " (" + x + "," + y + ")");
        }
    }

    /** Selects the object with this id (the player, or one in view) as the target; none for an id not in view. */
    static void setTarget(int id) {
        Enemy.target = findUnit(id);
    }

    /** A duel started: the challenge's box and the screens close, and its time runs down on screen. */
    static void onPkStart() {
        closeDialogs();
        returnToGame();
        BaseScreen opponent = findUnit(Enemy.pkOpponentId);
        setTimer(opponent != null ? opponent.name : "", (Enemy.pkEndTime - currentTime()) / 1000);
    }

    /** Whether a challenge to a duel is refused without asking: while the player is busy or already in a duel. */
    static boolean isAutoRejectPk() {
        return isBusy() || Enemy.isPkActive();
    }

    /** The own player. */
    public static Enemy player;
    /** The map's other objects (ConfigBase): the option entries the radar shows. */
    public static Vector objects = new Vector();
    /** The zone the player is in, the map and its name. */
    public static int zoneId;
    public static int mapId;
    public static String mapName = "";
    /** The world map's entry the player's map is at, where the world map opens. */
    public static int mapEntryIndex;
    /** The size of the map, in pixels. */
    public static int worldWidth = 480;
    public static int worldHeight = 480;
    /** The loader of the levels, the level loaded last and whether it is ready. */
    public static LevelLoader levelLoader = new LevelLoader();
    public static int currentLevel = -1;
    public static boolean levelReady;
    /** Where the player arrives on the map: the entry point, the facing and the NPC beside it. */
    static int spawnPoint;
    static int spawnDirection;
    static int spawnNpcId;
    /** The top-left corner of the world view on the map. */
    static int viewX;
    static int viewY;
    /** The map's type (below 10000 an arena is set up), its style and its flags, as the map change sends them. */
    public static int mapType;
    public static int mapStyle;
    public static int mapFlags;
    /** The sheets the zone's objects are drawn from, as the map change lists them (-1 for an empty slot). */
    public static int[] spriteIds = new int[0];
    /** The camp the own player fights for. */
    public static byte heroCamp;
    /** The ids of the items lying on the map (Integer), and whether the map refresh has listed them. */
    public static Vector floorItems = new Vector();
    public static boolean floorItemsReady;
    /** The map's background and battle music tracks: /music<n>.mid. */
    public static byte bgMusic;
    public static int battleMusic;
    /** The quest scene the player is in (0 none), and the marks scene 2 keeps: its reset, its four slots and its cursor. */
    public static int sceneMode;
    public static boolean resetFlag;
    public static boolean resetDone;
    public static boolean[] slotFlags = new boolean[4];
    public static int slotCursor;
    /** The first sheet of the look types of monsters and NPCs: a type's sheet is this plus the type. */
    static final int LOOK_SHEETS = 300;
    /**
     * By look type from 85 on (row type - 85): the image resources of the type's skins
     * (/skins.txt) and the tint of each of its colour numbers (/tints.txt). A line of either
     * file is "type value value ...", a value decimal or 0x hex; types not listed have no row
     * entries.
     */
    public static int[][] monsterResources = readLookTable("/skins.txt");
    public static int[][] colorTables = readLookTable("/tints.txt");

    /** The sheet a monster or NPC of this look type is drawn from. */
    static int getSpriteId(short type) {
        return LOOK_SHEETS + type;
    }

    /** The lines of a resource as numbers (decimal or 0x hex, apart by spaces); blank and # lines left out. */
    static Vector readNumbers(String name) {
        Vector lines = readLines(name);
        Vector records = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector values = new Vector();
            int start = 0;
            while (start < line.length()) {
                int end = line.indexOf(' ', start);
                if (end < 0) {
                    end = line.length();
                }
                if (end > start) {
                    values.addElement(line.substring(start, end));
                }
                start = end + 1;
            }
            int[] record = new int[values.size()];
            for (int j = 0; j < record.length; j++) {
                String value = (String) values.elementAt(j);
                record[j] = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
            }
            records.addElement(record);
        }
        return records;
    }

    /** The rows of a look table resource, by type - 85; none when it is absent. */
    static int[][] readLookTable(String name) {
        Vector records = readNumbers(name);
        Vector rows = new Vector();
        for (int i = 0; i < records.size(); i++) {
            int[] values = (int[]) records.elementAt(i);
            int row = values[0] - 85;
            int[] entries = new int[values.length - 1];
            System.arraycopy(values, 1, entries, 0, entries.length);
            if (row >= 0) {
                while (rows.size() <= row) {
                    rows.addElement(new int[0]);
                }
                rows.setElementAt(entries, row);
            }
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** Ends the quest scene the player is in: no scene runs and its marks are cleared. */
    static void resetScene() {
        sceneMode = 0;
        resetFlag = false;
        resetDone = false;
        slotCursor = 0;
        for (int i = 0; i < slotFlags.length; i++) {
            slotFlags[i] = false;
        }
    }

    /**
     * Prepares the map's background music, playing when the music is on; the track playing goes
     * on when the map change kept both tracks. A track without its resource plays nothing.
     */
    static void loadMusic() {
        if (LoginState.keepMusic && Settings.player != null) {
            return;
        }
        if (Settings.player != null) {
            Settings.player.close();
            Settings.player = null;
        }
        InputStream in = GameState.class.getResourceAsStream("/music" + bgMusic + ".mid");
        if (in == null) {
            return;
        }
        try {
            Settings.player = javax.microedition.media.Manager.createPlayer(in, "audio/midi");
            Settings.player.setLoopCount(-1);
            Settings.player.realize();
        } catch (Exception e) {
            Settings.player = null;
            return;
        }
        if (Settings.musicOn) {
            startOutput();
        }
    }

    /** Plays the music prepared for the map, if any. */
    static void startOutput() {
        if (Settings.player != null) {
            try {
                Settings.player.start();
            } catch (Exception e) {
            }
        }
    }

    /** Whether travel on the world map is refused now, and whether a travel has been started. */
    public static boolean travelLocked;
    public static boolean travelPending;
    /** Whether the player strikes back at once at whoever attacks it while it stands idle. */
    public static boolean autoTarget;

    /** The player went over to another map of the zone: the objects left behind go at the next tick. */
    static void onMapChanged() {
        EventQueue.post(13);
    }

    /** The object with this id: the player or one in view; null when none is. */
    static BaseScreen findUnit(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        return BaseScreen.findVisible(id);
    }

    /** Drops the players who are no longer in the player's zone. */
    static void refreshPlayers() {
        dropOutOfZone(BaseScreen.players);
    }

    private static void dropOutOfZone(Vector list) {
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                BaseScreen obj = (BaseScreen) list.elementAt(i);
                if (obj != player && obj.zoneId != zoneId) {
                    list.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The player enters the zone at entry point number position of the map, facing direction;
     * the map's level is loaded first when another one is.
     */
    static void enterMap(int zone, int position, int direction) {
        zoneId = zone;
        refreshPlayers();
        dropOutOfZone(BaseScreen.monsters);
        if (player == null) {
            return;
        }
        player.zoneId = zone;
        player.dir = direction;
        if (currentLevel != mapId) {
            levelLoader.load(mapId, position);
        } else {
            levelLoader.placeAt(player, position);
            Enemy.resetView();
        }
    }

    /** Where the player will arrive when the map's NPCs are loaded. */
    static void setSpawn(int point, int direction, int npcId) {
        spawnPoint = point;
        spawnDirection = direction;
        spawnNpcId = npcId;
    }

    /**
     * Keeps the NPCs of this map only and puts the player at the spawn point, in front of the
     * spawn NPC when it is on the map.
     */
    static void loadNpcs() {
        Vector npcs = BaseScreen.npcs;
        synchronized (npcs) {
            for (int i = npcs.size() - 1; i >= 0; i--) {
                if (((BaseScreen) npcs.elementAt(i)).mapId != mapId) {
                    npcs.removeElementAt(i);
                }
            }
        }
        if (player == null) {
            return;
        }
        player.dir = spawnDirection;
        if (currentLevel != mapId) {
            levelLoader.load(mapId, spawnPoint);
        } else {
            levelLoader.placeAt(player, spawnPoint);
        }
        FriendEntry beside = BaseScreen.findNpc(spawnNpcId);
        if (beside != null && beside.mapId == mapId) {
            player.place(player.zoneId, beside.posX, beside.posY + BaseScreen.TILE, 2);
        }
        Enemy.resetView();
    }

    /** Moves the world view towards the player: at once, or a quarter of the way a tick. */
    static void centerView(boolean jump) {
        if (player == null) {
            return;
        }
        int x = worldWidth <= 240 ? (worldWidth - 240) / 2
            : Math.max(0, Math.min(worldWidth - 240, player.posX - 120));
        int y = worldHeight <= 320 ? (worldHeight - 320) / 2
            : Math.max(0, Math.min(worldHeight - 320, player.posY - 160));
        if (jump) {
            viewX = x;
            viewY = y;
        } else {
            viewX += (x - viewX) / 4 != 0 ? (x - viewX) / 4 : x - viewX;
            viewY += (y - viewY) / 4 != 0 ? (y - viewY) / 4 : y - viewY;
        }
    }

    /**
     * One tick of the world: the posted events are taken (13, a new map: the objects of other
     * zones and maps go), every object moves on, the view follows the player, and the target
     * (none: 0) is told to the server when it changes (2115).
     */
    static void updateWorld() {
        for (int event = EventQueue.next(); event != -1; event = EventQueue.next()) {
            if (event == 13) {
                refreshPlayers();
                dropOutOfZone(BaseScreen.monsters);
                Enemy.clearTargets();
            }
        }
        if (player != null) {
            player.update();
        }
        Object[] all = allObjects();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != player) {
                ((BaseScreen) all[i]).update();
            }
        }
        centerView(false);
        if (canSend()) {
            net.sendTargetChange(Enemy.target);
        }
    }

    /** The players, monsters and NPCs in view, taken from their lists at once. */
    private static Object[] allObjects() {
        Vector[] lists = {BaseScreen.players, BaseScreen.monsters, BaseScreen.npcs};
        Vector all = new Vector();
        for (int l = 0; l < lists.length; l++) {
            synchronized (lists[l]) {
                for (int i = 0; i < lists[l].size(); i++) {
                    if (lists[l].elementAt(i) != null) {
                        all.addElement(lists[l].elementAt(i));
                    }
                }
            }
        }
        Object[] result = new Object[all.size()];
        all.copyInto(result);
        return result;
    }

    /**
     * Draws the world view: the ground of the map in a plain colour, then the objects that show
     * on the screen from the top of the map down, each at its place.
     */
    static void drawWorld(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x4A6B32);
        g.fillRect(-viewX, -viewY, worldWidth, worldHeight);
        Vector shown = new Vector();
        if (player != null) {
            shown.addElement(player);
        }
        Object[] all = allObjects();
        for (int i = 0; i < all.length; i++) {
            BaseScreen obj = (BaseScreen) all[i];
            int x = obj.posX - viewX;
            int y = obj.posY - viewY;
            if (obj == player || !obj.visible || x < -40 || x > 280 || y < -20 || y > 380
                || obj instanceof FriendEntry && !((FriendEntry) obj).isShown()) {
                continue;
            }
            int at = shown.size();
            while (at > 0 && ((BaseScreen) shown.elementAt(at - 1)).posY > obj.posY) {
                at--;
            }
            shown.insertElementAt(obj, at);
        }
        for (int i = 0; i < shown.size(); i++) {
            BaseScreen obj = (BaseScreen) shown.elementAt(i);
            obj.paint(g, obj.posX - viewX, obj.posY - viewY);
        }
        if (Enemy.target != null && shown.contains(Enemy.target)) {
            drawCursor(g, Enemy.target.posX - viewX - 12, Enemy.target.posY - viewY - 36, 24, 40);
        }
    }

    /**
     * The hero's part of the world's HUD: its level, exp and two bars (statBar and expBar, in
     * percent); its buffs running, each with its icon, stack and seconds left; and while a match is
     * on, its state or result, its timers and the lines of its pages. Where the left side is free again.
     */
    static int drawHud(Graphics g) {
        if (player == null) {
            return 86;
        }
        Widgets.drawPanel(g, 2, 2, 88, 30, 50);
        TextDraw.setColors(g, 0xFFFFFF, 0, 4);
        TextDraw.drawString(g, "Lv" + player.level + " " + player.exp + "/" + player.nextExp, 5, 3, 0);
        int[] bars = {statBar.value, expBar.value};
        for (int i = 0; i < 2; i++) {
            g.setColor(0);
            g.fillRect(5, 19 + i * 6, 82, 4);
            g.setColor(i == 0 ? 0x40C040 : 0xE0C020);
            g.fillRect(6, 20 + i * 6, 80 * Math.max(0, Math.min(100, bars[i])) / 100, 2);
        }
        long now = currentTime();
        for (int i = 0, x = 4; i < player.buffs.size(); i++) {
            Buff b = (Buff) player.buffs.elementAt(i);
            if (b.endTime > now) {
                ImageCache.get(25).drawFrame(g, b.icon, x + 1, 35, 0);
                g.setColor(0xFFE6BA);
                g.drawRect(x, 34, 17, 17);
                TextDraw.drawString(g, b.stack > 1 ? String.valueOf(b.stack) : "", x + 17, 51, Graphics.RIGHT | Graphics.BOTTOM);
                TextDraw.drawString(g, String.valueOf((b.endTime - now + 999) / 1000), x + 9, 52, Graphics.HCENTER | Graphics.TOP);
                x += 24;
            }
        }
        Vector lines = new Vector();
        String state = matchWon ? getText(736) : matchLost ? getText(737) : matchEnded ? getText(807)
            : matchResumed ? getText(735) : matchPaused ? getText(734) : matchOpen ? getText(808)
            : matchReady ? getText(733) : null;
        if (state != null) {
            lines.addElement(state);
        }
        if (timerMode != 0) {
            int[] times = {timerFirst / 1000, timerSecond / 1000, timerThird / 1000};
            String text = "";
            for (int i = 0; i < 3; i++) {
                text += (i == 0 ? "" : " ") + times[i] / 60 + ":" + (times[i] % 60 < 10 ? "0" : "") + times[i] % 60;
            }
            lines.addElement(text);
        }
        String[][] pages = {timeLines, tabIndex == 1 ? statLines : new String[0]};
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < pages[p].length; i += 2) {
                if (pages[p][i] != null) {
                    String next = i + 1 < pages[p].length && pages[p][i + 1] != null ? " " + pages[p][i + 1] : "";
                    lines.addElement(pages[p][i] + next);
                }
            }
        }
        if (lines.size() > 0) {
            Widgets.drawPanel(g, 2, 68, 120, lines.size() * 16 + 4, 50);
            TextDraw.setColors(g, 0xFFFFFF, 0, -1);
        }
        for (int i = 0; i < lines.size(); i++) {
            TextDraw.drawString(g, (String) lines.elementAt(i), 5, 70 + i * 16, 0);
        }
        return lines.size() > 0 ? 76 + lines.size() * 16 : 86;
    }

    // ==== items ====

    /** The server's item table (cmd 2707): its name, version, and for each entry the id, code, type and name. */
    public static String itemTableName;
    public static String itemTableVersion;
    public static int itemTableCount;
    public static int[] itemTableIds = new int[0];
    public static short[] itemTableCodes = new short[0];
    public static short[] itemTableTypes = new short[0];
    public static String[] itemTableNames = new String[0];
    /** The shared item cooldowns, and the state of the cooldown list (3 once the server's came, cmd 1505). */
    public static Cooldowns cooldowns = new Cooldowns();
    public static int cooldownState;
    /** Whether the timed state of the countdown buff (type 100000) runs. */
    public static boolean forgeActive;
    /** The list the item screen opens for when the server sends it (null: none awaited). */
    public static Inventory currentInventory;
    /** The game view's panel: which one (7 a stall's goods, 8 a titled stall's goods), whether it shows, its page, and the list waiting for it. */
    static int panelId;
    static boolean panelVisible;
    public static int panelPage;
    public static Inventory pendingPanel;
    /** The attribute values the server sent last, the one chosen, and whether they changed since shown. */
    public static int[] attributeValues = new int[0];
    public static int attributeCursor;
    public static boolean attributesChanged;
    /** The player's level, hp or experience changed: the views of them are drawn again. */
    public static boolean statsDirty;
    /** The two values of the player's the game view shows as bars (properties 18 and 19). */
    public static Gauge statBar = new Gauge();
    public static Gauge expBar = new Gauge();
    /** The name of the player looked at, and the detail text shown of them (null: none yet). */
    public static String viewedName;
    public static String viewedDetail;
    /** The pick window's chosen entry and the two flags of its request's answer (cmd 1952). */
    public static int pickIndex;
    public static byte pickFlag;
    public static byte pickHeroFlag;
    /** Counts the server keeps for the player (cmd 2711 sets the first). */
    public static int[] counters = new int[1];

    /** Gives the items of the item table their names, in the name table and in every list. */
    public static void applyItemTable() {
        for (int i = 0; i < itemTableCount; i++) {
            setItemName(itemTableIds[i], itemTableNames[i]);
        }
    }

    /** Shows panel id from its first page, or hides it; the view is drawn again. */
    public static void showPanel(int id, boolean visible) {
        panelId = id;
        panelVisible = visible;
        panelPage = 0;
        repaintCount = 3;
    }

    /** Shows or hides the panel. */
    public static void setPanelVisible(boolean visible) {
        panelVisible = visible;
        repaintCount = 3;
    }

    /** Panel id changed: it is drawn again when it is the one shown. */
    public static void refreshPanel(int id) {
        if (panelVisible && panelId == id) {
            repaintCount = 3;
        }
    }

    /** Closes the shortcut grid editor: the bag gets back its own layout and loses the keys, and the game shows again. */
    public static void closeShortcutEditor() {
        bag.setLayout(3, 8, 34, 188);
        focused = null;
        returnToGame();
    }

    /** Closes the item bar editor (screen 59): the settings list's item bar row under it takes the keys again. */
    public static void closeItemBarEditor() {
        closeScreen(59);
        repaintCount = 3;
        menuRedrawCount = 3;
    }

    /** Moves a scrolled offset (offset[0]) toward target by at most step pixels; moving[0] is 1 until it is there. */
    public static void updateScrollArea(int[] offset, byte[] moving, int step, int target) {
        int d = target - offset[0];
        offset[0] += d > step ? step : d < -step ? -step : d;
        moving[0] = (byte) (offset[0] != target ? 1 : 0);
        if (d != 0) {
            repaintCount = 3;
        }
    }

    /** New goods came into the shop's list: its choice goes back to the first, and the pointer leaves the screen until a list takes the keys. */
    public static void resetCursor() {
        shopStock.cursor = 0;
        setCursor(-100, -100);
    }

    /**
     * Puts option entry slot of that kind at tile x, y of map mapId into the map's objects, in the
     * place of the one of the same slot and kind.
     */
    public static void addShortcut(byte slot, int x, int y, int mapId, String name, String description, byte kind, boolean locked) {
        Options o = new Options();
        o.slotId = slot;
        o.tileX = x;
        o.tileY = y;
        o.posX = x * BaseScreen.TILE + BaseScreen.TILE / 2;
        o.posY = y * BaseScreen.TILE + BaseScreen.TILE / 2;
        o.mapId = mapId;
        o.name = name;
        o.description = description;
        o.kind = kind;
        o.locked = locked;
        for (int i = objects.size() - 1; i >= 0; i--) {
            ConfigBase c = (ConfigBase) objects.elementAt(i);
            if (c != null && c.type == 4 && ((Options) c).slotId == slot && ((Options) c).kind == kind) {
                objects.removeElementAt(i);
            }
        }
        objects.addElement(o);
        repaintCount = 3;
    }

    /** Uses option entry o once the server has enabled it: its text, when it has one, shows as the message. */
    public static void useShortcut(Options o) {
        String text = o.description != null ? o.description : o.name;
        if (text != null && text.length() > 0) {
            showMessage(text);
        }
        repaintCount = 3;
    }

    /** The bag, the worn items, the depot, the pet's gear, and the bag filtered for a pet or a combining item. */
    public static Inventory bag;
    public static Inventory equipment;
    public static Inventory depot;
    public static Inventory petEquipment;
    public static Inventory filteredBag;
    /** The item panel: ten keyed slots (screenMode 3). */
    public static Inventory panel;
    /** The shop's goods, or the page list beside the bag. */
    public static Inventory shopStock;
    /** The own offer and the partner's in a trade. */
    public static Inventory tradeOffer;
    public static Inventory tradeOther;
    /** Another player's worn items while they are looked at. */
    public static Inventory viewedEquipment;
    /** The second list of an item screen, and the list that has the keys (null: none). */
    public static Inventory secondary;
    public static Inventory focused;
    /**
     * The item screen: 0 bag, 1 another player, 2 shop, 3 item panel, 4 equipment operations, 5
     * trade, 6 depot, 7 role attributes, 8 pet gear, 9 bag for action 438.
     */
    public static int screenMode;
    /** What lies over it: 0 nothing, 1 action menu, 2 info popup, 3 amount, 4 confirm or notice, 5 picking a combine target. */
    public static int uiMode;
    /** The shop menu's state; 0 closed. */
    public static int menuState;
    /** The one an item is used on. */
    public static int targetId;
    /** The tutorial's step, and whether it is over; putting on gear at step 4 reports it. */
    public static int tutorialStep;
    public static boolean tutorialDone;
    /** The trade partner's name. */
    public static String partnerName;
    /** Whether an item's detail popup shows. */
    public static boolean detailShown;
    /** Item names by id, as the server's name table gives them. */
    public static int[] itemIds = new int[0];
    public static String[] itemNames = new String[0];
    /** The warnings on (Integer ids: 1 gear worn out, 2 few potions, 4 better gear, 5 milestone, 21 bag nearly full...). */
    static Vector warnings = new Vector();
    /** When a warning's tip was last shown: [0] milestone, [1] better gear, [2] bag full, [3] window 20. */
    public static long[] hintTimes = new long[4];

    /** Gives item id its name: in the name table and in the items of that id in every list. */
    public static void setItemName(int id, String name) {
        int i = 0;
        while (i < itemIds.length && itemIds[i] != id) {
            i++;
        }
        if (i == itemIds.length) {
            int[] ids = new int[i + 1];
            String[] names = new String[i + 1];
            System.arraycopy(itemIds, 0, ids, 0, i);
            System.arraycopy(itemNames, 0, names, 0, i);
            ids[i] = id;
            itemIds = ids;
            itemNames = names;
        }
        itemNames[i] = name;
        Inventory[] lists = {bag, equipment, depot, petEquipment, panel, shopStock, tradeOffer, tradeOther, viewedEquipment};
        for (int l = 0; l < lists.length; l++) {
            for (int p = 0; lists[l] != null && p < lists[l].capacity; p++) {
                Ability a = lists[l].get(p, true);
                if (a != null && a.id == id) {
                    a.name = name;
                }
            }
        }
    }

    /** The list of that kind (0 bag, 1 worn, 2 depot, 3 pet gear, 4 filtered bag) changed: it is refreshed if it has the keys. */
    public static void refreshInventory(int kind) {
        Inventory[] byKind = {bag, equipment, depot, petEquipment, filteredBag};
        if (kind >= 0 && kind < byKind.length && focused != null && byKind[kind] == focused) {
            focused.refresh();
        }
        repaintCount = 3;
    }

    /** The lists changed: the one with the keys is refreshed. */
    public static void refreshInventory() {
        if (focused != null) {
            focused.refresh();
        }
        repaintCount = 3;
    }

    /** The worn items changed with the list of that kind: both are refreshed where they have the keys. */
    public static void refreshEquipment(int kind) {
        if (equipment != null && equipment == focused) {
            equipment.refresh();
        }
        refreshInventory(kind);
    }

    /** Turns warning id on. */
    public static void setWarning(int id) {
        Integer key = new Integer(id);
        if (!warnings.contains(key)) {
            warnings.addElement(key);
        }
        repaintCount = 3;
    }

    /** Turns warning id off. */
    public static void clearWarning(int id) {
        warnings.removeElement(new Integer(id));
        repaintCount = 3;
    }

    // ==== dialogs, menus, quests, chat, team, market ====

    /** Keys the dialogs answer to: up, down, left and right (with 2, 8, 4, 6), OK (fire, left soft key, 5) and back. */
    static final int UP_KEYS = 16388;
    static final int DOWN_KEYS = 33024;
    static final int LEFT_KEYS = 4112;
    static final int RIGHT_KEYS = 8256;
    static final int OK_KEYS = 196640;
    static final int BACK_KEY = 262144;

    /** The screen stack: the ids of the open screens, the current one last. */
    static int[] screenStack = new int[8];
    static int screenDepth;
    /** Set by a screen that hands back to the running game: the game resumes where it was. */
    public static boolean resumeGame;

    /** Opens screen id over the current one. */
    public static void openScreen(int id) {
        if (screenDepth == screenStack.length) {
            int[] grown = new int[screenDepth * 2];
            System.arraycopy(screenStack, 0, grown, 0, screenDepth);
            screenStack = grown;
        }
        screenStack[screenDepth++] = id;
    }

    /** Closes the current screen: the one under it is current again. */
    public static void closeScreen() {
        if (screenDepth > 0) {
            --screenDepth;
        }
    }

    /** Closes screen id and the screens opened over it; nothing when it is not open. */
    public static void closeScreen(int id) {
        for (int i = screenDepth - 1; i >= 0; i--) {
            if (screenStack[i] == id) {
                screenDepth = i;
                return;
            }
        }
    }

    /**
     * A change of view: it is drawn afresh, and the keys rest for a few ticks so that a key held for
     * the old view does not act on the new one. A screen id (above 8) is shown when it is not open;
     * views up to 8 are the item screen's own, which stays.
     */
    public static void setScreen(int view) {
        keyDelay = 3;
        repaintCount = 3;
        if (view > 8 && !isScreenOpen(view)) {
            openScreen(view);
        }
    }

    /**
     * Shows the item screen (47) in a mode (GameState.screenMode: 0 the bag, 1 another player, 2 a
     * shop, 3 the item panel, 5 a trade, 6 the depot, 7 the role, 8 the pet gear); alone, it is
     * the only open screen.
     */
    public static void setScreen(int mode, boolean alone) {
        screenMode = mode;
        uiMode = 0;
        if (alone) {
            screenDepth = 0;
        }
        if (!isScreenOpen(47)) {
            openScreen(47);
        }
        repaintCount = 3;
    }

    /** The id of the current screen; 0 when only the running game shows. */
    public static int currentScreen() {
        return screenDepth == 0 ? 0 : screenStack[screenDepth - 1];
    }

    /** Whether screen id is open, current or under another. */
    public static boolean isScreenOpen(int id) {
        for (int i = 0; i < screenDepth; i++) {
            if (screenStack[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Closes every screen: the running game shows again. */
    public static void returnToGame() {
        screenDepth = 0;
        repaintCount = 3;
    }

    /** Opens list type of the settings screen (0 the settings, 1 the item bar); from the game over screen 43. */
    public static void openList(int type, boolean fromGame) {
        if (fromGame) {
            openScreen(43);
        }
        MenuScreen.openList(type);
        repaintCount = 3;
    }

    /** The waiting indicator: on from a request to its reply, with its text and the time it gives up (0: never). */
    static boolean loading;
    static String loadingText;
    static long loadingEnd;
    /** How long a request waits for its reply. */
    static final int REPLY_MS = 20000;
    /** The item request the waiting indicator waits for (0: none); its reply (an item used, a gear put off) clears it. */
    public static int pendingAction;

    /** Shows the waiting indicator until hideLoading. */
    public static void showLoading() {
        loading = true;
        loadingEnd = 0;
    }

    /** Ends the waiting indicator. */
    public static void hideLoading() {
        loading = false;
        loadingText = null;
    }

    public static boolean isLoading() {
        return loading;
    }

    /** Shows the waiting indicator for a request just sent; it gives up when no reply comes in time. */
    public static void waitForResponse() {
        startLoading(REPLY_MS / 1000);
    }

    /** Shows the waiting indicator for at most seconds. */
    public static void startLoading(int seconds) {
        loading = true;
        loadingEnd = currentTime() + seconds * 1000L;
    }

    /** Before a request: the option menu and a wait still running end, so the reply finds none. */
    public static void prepareRequest() {
        menuOpen = false;
        hideLoading();
    }

    /** Shows the waiting indicator with text. */
    public static void setLoadingText(String text) {
        if (!loading) {
            showLoading();
        }
        loadingText = text;
    }

    /** Whether the player is in a wait, a dialog box or a menu, and so is not to be asked anything. */
    public static boolean isBusy() {
        return loading || boxOpen || menuOpen;
    }

    /** The message line at the top: the message shown, until when, and the ones waiting (String). */
    static String message;
    static long messageEnd;
    static Vector messages = new Vector();
    /** The chat line at the foot of the game view, the same way. */
    static String chatLine;
    static long chatEnd;
    static Vector chatLines = new Vector();
    /** A short text shown in a box for a while: the text, the box's top and the end. */
    static String note;
    static int noteY;
    static long noteEnd;
    /** How long a message, a chat line and a hint show, and how many messages wait at most (the oldest go first). */
    static final int MESSAGE_MS = 3000;
    static final int MESSAGES_KEPT = 10;

    /** Shows text on the message line after the messages before it. */
    public static void showMessage(String text) {
        showMessage(text, false);
    }

    /** Shows text on the message line after the messages before it; logged, it is also kept in the chat's system channel. */
    public static void showMessage(String text, boolean logged) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (messages.size() >= MESSAGES_KEPT) {
            messages.removeElementAt(0);
        }
        messages.addElement(text);
        if (logged) {
            ChatLog.addLine(0, 6, "", text, currentTime());
        }
    }

    /** Shows text on the chat line: at once, or after the lines before it. */
    public static void showChat(String text, boolean now) {
        if (now) {
            chatLine = text;
            chatEnd = currentTime() + MESSAGE_MS;
        } else {
            chatLines.addElement(text);
        }
    }

    /** Empties the message line, the chat line and the hint box. */
    public static void clearMessages() {
        messages.removeAllElements();
        message = null;
        chatLines.removeAllElements();
        chatLine = null;
        note = null;
    }

    /** Shows text in a box with its top at y for ms. */
    static void showNote(String text, int y, int ms) {
        note = text;
        noteY = y;
        noteEnd = currentTime() + ms;
    }

    /** A notice: a box in the middle for two seconds. */
    public static void showNotice(String text) {
        showNote(text, 140, 2000);
    }

    /** A toast: a box low on the screen for a second and a half. */
    public static void showToast(String text) {
        showNote(text, 250, 1500);
    }

    /** A hint: a box under the message line for three seconds. */
    public static void showHint(String text) {
        showNote(text, 24, MESSAGE_MS);
    }

    /** A tip: a box at the foot of the screen for two seconds. */
    public static void showTip(String text) {
        showNote(text, 276, 2000);
    }

    /** A notice in the colour of mark style (0 to 9) for ms. */
    public static void showTimedMessage(String text, int style, int ms) {
        showNote(style >= 0 && style <= 9 ? "^" + style + text + "^" + style : text, 140, ms);
    }

    /** A notice in the colour of mark style (0 to 9) for three seconds. */
    public static void showTimedMessage(String text, int style) {
        showTimedMessage(text, style, MESSAGE_MS);
    }

    /** A quest notice: the progress text, then the place the quest leads to, as a hint. */
    public static void showQuestNotice(String text, byte labelIndex, int mapId, short x, short y, byte mode, String name) {
        showNote(name == null || name.length() == 0 ? text : text + "\n^b" + name + "^b (" + x + "," + y + ")", 24, 4000);
    }

    /** The dialog box: open or not, its id, title, text, the text id of its accept key (0: it only closes), when it answers no by itself (0: never) and the answer chosen (0 yes, 1 no). */
    static boolean boxOpen;
    static int boxId;
    static String boxTitle;
    static String boxText;
    static int boxKey;
    static long boxEnd;
    static int boxChoice;
    /** The boxes waiting for the open one to close: {Integer id, title, text, Integer key, Long ms} each. */
    static Vector boxQueue = new Vector();
    /** The box answered last and its answer: its id, and whether it was accepted. */
    static int answeredBox;
    static boolean answerYes;

    /**
     * Opens dialog box id with title and text: key is the table-0 text id of its accept key (0: a
     * box that only closes), and after ms (0: never) it answers no by itself. With another box open
     * it waits for that one to close; whether it opened at once.
     */
    public static boolean showConfirm(int id, String title, String text, int key, long ms) {
        Object[] box = {new Integer(id), title, text, new Integer(key), new Long(ms)};
        if (boxOpen) {
            boxQueue.addElement(box);
            return false;
        }
        openBox(box);
        return true;
    }

    /** Opens dialog box id that waits for its answer. */
    public static boolean showConfirm(int id, String title, String text, int key) {
        return showConfirm(id, title, text, key, 0L);
    }

    /** Opens the box of {id, title, text, key, ms}. */
    static void openBox(Object[] box) {
        boxOpen = true;
        boxId = ((Integer) box[0]).intValue();
        boxTitle = (String) box[1];
        boxText = (String) box[2];
        boxKey = ((Integer) box[3]).intValue();
        long ms = ((Long) box[4]).longValue();
        boxEnd = ms > 0 ? currentTime() + ms : 0;
        boxChoice = 0;
        repaintCount = 3;
    }

    /** Opens box id with a text and only a key that closes it. */
    public static void showDialog(String text, int id) {
        showConfirm(id, getLabel(177), text, 0);
    }

    /** The step the box opened by openDialog is at. */
    public static int popupPhase;

    /** Opens box id with a key that closes it: box 28 shows the table of StatScreen, another its label; 4 and 27 are the team's and the group's menus. */
    public static void openDialog(int id) {
        if (id == 4 || id == 27) {
            openSocialMenu(id, 0);
            return;
        }
        String text = getLabel(id);
        if (id == 28) {
            text = "";
            for (int i = 0; i < StatScreen.values.length; i++) {
                String[] row = StatScreen.values[i];
                text += (i == 0 ? "" : "\n") + (row[0] == null ? "" : row[0] + ": ") + (row[1] == null ? "" : row[1]);
            }
        }
        popupPhase = 0;
        showConfirm(id, getLabel(177), text, 0);
    }

    /** An alert: a box of text with a key that closes it, after the boxes before it. */
    public static void showAlert(String text) {
        showAlert(text, false);
    }

    /** An alert; at once puts it before the open box, which opens again after it. */
    public static void showAlert(String text, boolean atOnce) {
        if (atOnce && boxOpen) {
            boxQueue.insertElementAt(new Object[] {new Integer(boxId), boxTitle, boxText, new Integer(boxKey),
                new Long(boxEnd == 0 ? 0 : Math.max(1, boxEnd - currentTime()))}, 0);
            boxOpen = false;
        }
        showConfirm(0, getLabel(177), text, 0);
    }

    /** An error: an alert in red. */
    public static void showError(String text) {
        showAlert("^r" + text + "^r");
    }

    /** Whether a dialog box or the option menu is open. */
    public static boolean isDialogOpen() {
        return boxOpen || menuOpen;
    }

    /** Closes the open dialog box, unanswered, and the option menu; a waiting box opens next. */
    public static void closeDialog() {
        boxOpen = false;
        menuOpen = false;
        showQueuedDialog();
        repaintCount = 3;
    }

    /** Closes the open dialog box, the waiting ones and the option menu. */
    public static void closeDialogs() {
        boxQueue.removeAllElements();
        closeDialog();
    }

    public static boolean hasQueuedDialog() {
        return boxQueue.size() > 0;
    }

    /** Opens the first waiting box when none is open. */
    public static void showQueuedDialog() {
        if (!boxOpen && boxQueue.size() > 0) {
            Object[] box = (Object[]) boxQueue.elementAt(0);
            boxQueue.removeElementAt(0);
            openBox(box);
        }
    }

    /** Answers the open box: accepted or not; a box with an accept key sends its answer. The next waiting box opens. */
    static void answerBox(boolean yes) {
        answeredBox = boxId;
        answerYes = yes && boxKey != 0;
        boxOpen = false;
        if (boxKey != 0) {
            sendAnswer(answeredBox, answerYes);
        }
        showQueuedDialog();
        repaintCount = 3;
    }

    /**
     * Sends the answer to box id, 1 accepted or 0 refused, by the request that answers it: 1 the
     * team invitation (1054: the inviter, its key and the answer; 3 goes for a dead player), 2 the
     * invitation of 801 (queued for 809), 3 the duel (1260: accept or refuse the waiting
     * challenge), 5 the request of 771 (772) and 6 the request of 849 (850), both with the
     * request's id, and 515 the role list's delete (515: the role's id, when accepted). Box 74,
     * the system menu's exit, quits the game as the home menu's does. The other boxes send nothing.
     */
    static void sendAnswer(int id, boolean yes) {
        byte answer = (byte) (yes ? 1 : 0);
        if (id == 74) {
            if (yes) {
                dispatch(exitUrl());
                ByteUtil.shutdown();
            }
        } else if (id == 2) {
            actionQueue.enqueue(selectedId, answer);
        } else if (canSend()) {
            switch (id) {
                case 1:
                    net.sendInts1054(inviterId, inviterSeed, answer);
                    break;
                case 3:
                    if (yes) {
                        net.sendAccept(null, null);
                    } else {
                        net.sendReject(null, null);
                    }
                    break;
                case 5:
                    net.sendValueByte772(PacketCodec.confirmRequestId, answer);
                    break;
                case 6:
                    net.sendValueByte850(PacketCodec.confirmRequestId, answer);
                    break;
                case 515:
                    if (yes) {
                        net.sendValue515(ConnectionState.roles[ConnectionState.roleCursor].id);
                    }
                    break;
            }
        }
    }

    /** The answers to invitations (801) waiting to go out with the next tick. */
    public static ActionQueue actionQueue = new ActionQueue();

    /** Whether there is a connection for the answers to go through. */
    static boolean canSend() {
        return net != null && net.connection != null;
    }

    /** The UI the boxes are shown by: the canvas itself. */
    public static GameState ui;

    {
        ui = this;
    }

    /** Takes away what is drawn over boxes of the screen for a while: the hint box and the screen effect. */
    final void clearRects() {
        note = null;
        ScreenEffect.on = false;
        repaintCount = 3;
    }

    /** The open dialog box closes by itself after seconds. */
    final void showBox(int seconds) {
        if (boxOpen) {
            boxEnd = currentTime() + seconds * 1000L;
        }
    }

    /** The switch the server sets and clears with 1228. */
    public static boolean serverFlag;

    static void onFlagSet() {
        serverFlag = true;
    }

    static void onFlagCleared() {
        serverFlag = false;
    }

    /** A table the server sends as text (rows split on ";", cells on ","): its size and cells. */
    public static byte matrixRows;
    public static byte matrixCols;
    public static String[][] matrixCells;
    /** The result code of the last balance query (932): 0 when the balance came. */
    public static int lastResult;

    /** The server's dialog: its id, the one who speaks it, its title and text, and the items it offers. */
    public static int dialogId;
    public static int dialogNpcId;
    public static String dialogTitle;
    public static String dialogText;
    public static int[] dialogItems;
    /** The script dialog's id, title, cost and the values its answer carries. */
    public static int scriptId;
    public static String scriptTitle;
    public static int scriptCost;
    public static int[] scriptButtons;
    /** How a shop script dialog lays out its goods. */
    public static int shopStyle;
    /** The message box (screen 77): its kind, style, buttons, and the mode of the menu over the game. */
    public static int messageType;
    public static int messageStyle;
    public static String[] messageButtons;
    public static int messageMode;
    public static int messageState;
    /** The chosen row of a list and the first row shown. */
    public static int listSelection;
    public static int listScroll;

    /** The option menu: open or not, its type, title, owner, the text above it, its rows and the chosen row. */
    static boolean menuOpen;
    static int menuType;
    public static String menuTitle;
    public static String menuOwner;
    public static String[] menuContent;
    static String[] menuLabels = new String[0];
    static int[] menuActions = new int[0];
    static int[] menuParams = new int[0];
    /** A row's style: group in the high byte (1 highlighted), label style in the low one. */
    static int[] menuStyles = new int[0];
    static int menuCursor;
    /** The value the menu's rows send with them, and how many rows are highlighted. */
    public static int menuParam;
    public static int highlightCount;
    public static int menuMode;
    /** The row chosen last in the option menu, and its action. */
    static int chosenRow;
    static int chosenAction;
    /** The action of the rows that answer a script dialog with their value. */
    static final int SCRIPT_ANSWER = 20009;

    /** Starts a menu of n empty rows. */
    public static void setMenuSize(int n) {
        menuLabels = new String[n];
        menuActions = new int[n];
        menuParams = new int[n];
        menuStyles = new int[n];
        menuCursor = 0;
    }

    /** The kind of menu: 1 an NPC's (607), titled with its owner; 2 an NPC's dialog (2114); 3 the system menu. */
    public static void setMenuType(int type) {
        menuType = type;
    }

    /** Sets row row: its label, its action and the value it sends. */
    public static void addMenuItem(String label, int action, int param, int row) {
        if (row >= 0 && row < menuLabels.length) {
            menuLabels[row] = label;
            menuActions[row] = action;
            menuParams[row] = param;
            menuStyles[row] = 0;
        }
    }

    /** Sets row row: its label, its action, its group (1 highlighted) and its label style. */
    public static void addMenuEntry(String label, int action, byte group, byte style, int row) {
        if (row >= 0 && row < menuLabels.length) {
            menuLabels[row] = label;
            menuActions[row] = action;
            menuParams[row] = menuParam;
            menuStyles[row] = (group << 8) | (style & 255);
        }
    }

    /** Shows the menu with content above its rows; the first row is chosen. */
    public static void showMenu(String[] content) {
        menuContent = content;
        menuCursor = 0;
        while (menuCursor < menuLabels.length - 1 && menuLabels[menuCursor] == null) {
            ++menuCursor;
        }
        menuOpen = true;
        repaintCount = 3;
    }

    /** Shows the menu built (1) over the game under the title and text of the dialog, or closes it (0). */
    public static void setMode(int mode) {
        if (mode == 1) {
            menuType = 0;
            menuTitle = dialogTitle;
            showMenu(dialogText == null ? null : new String[] {dialogText});
        } else {
            menuOpen = false;
        }
    }

    /** Closes the option menu; with none open, the menu screen shown (such as the world map). */
    public static void closeMenu() {
        if (menuOpen) {
            menuOpen = false;
        } else {
            closeScreen();
        }
        repaintCount = 3;
    }

    /** Closes every menu and its script: the menus start again empty. */
    public static void resetMenus() {
        menuOpen = false;
        setMenuSize(0);
        menuContent = null;
        scriptButtons = null;
        dialogItems = null;
    }

    /**
     * Runs menu row row, and the menu closes: a script row sends the script its value; in an NPC's
     * menu (type 1) a row of the NPC's own asks for the quest it stands for (608: the menu's value
     * and the row's id), its trade button (20002) asks for its shop (952, whose answer 950 opens it),
     * its other fixed buttons (20001 to 20020) go to runEventRow, 20000 only closes; in an NPC's dialog
     * (type 2) the option answers the dialog (3003: the dialog, its speaker, the option and the
     * dialog's items, as the dialog sent them); in the system menu (type 3) the row opens its page;
     * on a character's card (type 3002) the entry's id is sent back with the card (3005).
     */
    static void chooseMenuRow(int row) {
        chosenRow = row;
        chosenAction = menuActions[row];
        menuOpen = false;
        if (chosenAction == SCRIPT_ANSWER) {
            net.sendScriptAction(scriptId, menuParams[row]);
        } else if (menuType == 3) {
            runSystemRow(chosenAction);
        } else if (menuType == 4 || menuType == 27) {
            runSocialRow(chosenAction, menuParams[row]);
        } else if (menuType == 1 && chosenAction == 20002 && canSend()) {
            net.sendSelectGoods(menuParam, 0, true, false);
        } else if (menuType == 1 && chosenAction > 20000 && chosenAction <= 20020) {
            runEventRow(chosenAction);
        } else if (menuType == 1 && (chosenAction < 20000 || chosenAction > 20020) && canSend()) {
            net.sendPair608(menuParams[row], chosenAction);
        } else if (menuType == 2 && canSend()) {
            net.sendIdRequest(dialogId, dialogNpcId, chosenAction, dialogItems);
        } else if (menuType == 3002 && canSend()) {
            net.sendProfileOption(menuParams[row]);
        }
        repaintCount = 3;
    }

    /**
     * Opens the system menu over the game (type 3): the own properties (text 1310), the own stall
     * (table-0 text 467), and the home menu's settings (table-0 text 73), help (71) and exit (74).
     */
    public static void openSystemMenu() {
        menuType = 3;
        menuTitle = null;
        setMenuSize(5);
        addMenuItem(getText(1310), 1310, 0, 0);
        addMenuItem(getText(0, 467), 467, 0, 1);
        addMenuItem(getText(0, 73), 73, 0, 2);
        addMenuItem(getText(0, 71), 71, 0, 3);
        addMenuItem(getText(0, 74), 74, 0, 4);
        showMenu(null);
    }

    /**
     * Runs a row of the system menu: 1310 asks for the own details (the info pages of the hero), 467
     * the own stall's list (1420, answered by 1421), 73 the settings list, 71 the help pages from the
     * game (screen 44), 74 the exit's confirm (box 74).
     */
    static void runSystemRow(int action) {
        if (action == 1310) {
            askDetails(player.id);
        } else if (action == 467 && canSend()) {
            net.sendEmpty1420();
        } else if (action == 73) {
            openList(0, true);
        } else if (action == 71) {
            setBodyText(getText(0, 335), 190, 16);
            openScreen(44);
        } else if (action == 74) {
            showConfirm(74, getLabel(177), getText(407), 4);
        }
    }

    /** Opens the shortcut grid (screen 59) from the game, the bag beside it. */
    public static void openQuickPanel() {
        ItemGridScreen.enterScreen(true);
        openScreen(59);
    }

    /**
     * The dialog an NPC opens: owner speaks title and text and offers options (their ids, whether
     * each is a special one), items and type; shown as the option menu.
     */
    public static void showDialog(int owner, String title, String text, String[] options, int[] ids, byte[] special,
            long buttons, Ability item, byte type) {
        dialogNpcId = owner;
        dialogTitle = title;
        dialogText = text;
        menuTitle = title;
        menuType = 2;
        setMenuSize(options.length);
        for (int i = 0; i < options.length; i++) {
            addMenuEntry(options[i], ids[i], (byte) (special[i] != 0 ? 1 : 0), (byte) 0, i);
        }
        showMenu(new String[] {text});
    }

    /** A notice the server sends: its id, kind, value, text, and with mode 1 an action's id and label. */
    public static int noticeId;
    public static int noticeType;
    public static int noticeValue;
    public static String noticeText;
    public static int noticeMode;
    public static int noticeActionId;
    public static String noticeActionText;
    public static boolean noticeVisible;
    /** Notices waiting to be shown (String). */
    public static Vector noticeQueue = new Vector();

    /** A countdown: its label and when it ends (0: none). */
    static String timerText;
    static long timerEnd;
    /** The match timers: the mode (0 none) and the three times in ms. */
    public static int timerMode;
    public static int timerFirst;
    public static int timerSecond;
    public static int timerThird;
    /** The lines of the record page, the time lines of the match page and their times. */
    public static String[] statLines = new String[10];
    public static String[] timeLines = new String[4];
    public static int timeMs;
    public static int timeLeftMs;
    /** The tab shown and the one shown before. */
    public static int tabIndex;
    public static int lastTabIndex;

    /** Starts a countdown of seconds labelled text. */
    public static void setTimer(String text, long seconds) {
        timerText = text;
        timerEnd = seconds > 0 ? currentTime() + seconds * 1000 : 0;
    }

    /** The match times of 20003, one block each in this order: seconds, kept in ms as 655 sends them. */
    static void loadFirstBlock(BufferSlice in) {
        timerFirst = in.readInt() * 1000;
    }

    static void loadSecondBlock(BufferSlice in) {
        timerSecond = in.readInt() * 1000;
    }

    static void loadThirdBlock(BufferSlice in) {
        timerThird = in.readInt() * 1000;
    }

    /** New match times came: the timers run (mode 1) when one of them is set, none (0) otherwise; the screen is drawn again. */
    static void refreshTimers() {
        timerMode = timerFirst != 0 || timerSecond != 0 || timerThird != 0 ? 1 : 0;
        refreshView();
    }

    /** The own team, the group's members, the team's size and the player chosen in them. */
    public static Vector teamMembers = new Vector();
    public static Vector memberList = new Vector();
    /** The group list (1001): the players of the group the role info names (Enemy), with their levels, ranks and power. */
    public static Vector enemies = new Vector();
    public static int partySize;
    public static int selectedId;
    /** The one talked to alone in the chat; null: the chat goes to a channel. */
    public static Enemy chatTarget;
    /** The last invitation: who invites (name, id, key), and a group's id, level, code and detail. */
    public static String inviterName;
    public static int inviterId;
    public static int inviterSeed;
    public static long inviteId;
    public static byte inviteLevel;
    public static long inviteCode;
    public static String inviteDetail;
    /** The command and the value a two-value script answer sends. */
    public static int pendingCommand;
    public static int pendingArg;

    /** The team changed: its size follows. */
    public static void updateTeamPanel() {
        partySize = teamMembers.size();
        repaintCount = 3;
    }

    /** Draws the team on the game view, down the right under the radar: each other member's name (the leader's gold, an away one's grey) and life bar. */
    static void drawTeam(Graphics g) {
        int y = 86;
        for (int i = 0; i < teamMembers.size(); i++) {
            Enemy m = (Enemy) teamMembers.elementAt(i);
            if (m.id != player.id) {
                TextDraw.setColors(g, m.state == 2 ? 0x909090 : m.id == Enemy.leaderId ? 0xFFD040 : 0xFFFFFF, 0, 4);
                TextDraw.drawString(g, m.name, 182, y, 0);
                g.setColor(0);
                g.fillRect(182, y + 17, 52, 4);
                g.setColor(0xE02020);
                g.fillRect(183, y + 18, 50 * m.hpPercent / 100, 2);
                y += 24;
            }
        }
    }

    /** A member's row of the team's or the group's menu: it opens that member's rows. */
    static final int MEMBER_ROW = -1;

    /**
     * Opens the team's menu (type 4) or the group's (27) over the game: a row for each other member
     * (a group member online lit), which opens that member's rows; invite the target when it is a
     * player outside; in the team's, challenge the target player (1260); leave; the team's leader
     * dissolves it, the group's list is asked for. Above the group's rows, the two values of 0x901
     * and the player list (name, level, power). With the id of a member, that member's rows: remove,
     * and in the team make leader.
     */
    static void openSocialMenu(int type, int memberId) {
        boolean team = type == 4;
        Vector members = team ? teamMembers : memberList;
        Enemy member = BaseScreen.findInList(members, memberId);
        menuType = type;
        menuTitle = member != null ? member.name : getText(0, team ? 376 : 378);
        setMenuSize(members.size() + 5);
        int row = 0;
        if (member != null) {
            addMenuItem(getText(team ? 1291 : 1296), team ? 805 : 833, memberId, row++);
            if (team) {
                addMenuItem(getText(1292), 813, memberId, row);
            }
            showMenu(null);
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            Enemy m = (Enemy) members.elementAt(i);
            if (m.id != player.id) {
                addMenuItem(team || m.onlineState != 1 ? m.name : "^x" + m.name + "^t", MEMBER_ROW, m.id, row++);
            }
        }
        if (Enemy.target instanceof Enemy && Enemy.target != player && BaseScreen.findInList(members, Enemy.target.id) == null) {
            addMenuItem(getText(team ? 1290 : 1295), team ? 800 : 834, Enemy.target.id, row++);
        }
        if (team && Enemy.target instanceof Enemy && Enemy.target != player) {
            addMenuItem(getText(1299), 1260, Enemy.target.id, row++);
        }
        if (team ? members.size() > 0 : player.groupId != 0) {
            addMenuItem(getText(team ? 1293 : 1297), team ? 804 : 852, 0, row++);
        }
        if (!team || Enemy.leaderId == player.id && members.size() > 0) {
            addMenuItem(getText(team ? 1294 : 1298), team ? 815 : 832, 0, row);
        }
        String[] lines = new String[team ? 0 : labelArray.length + enemies.size()];
        for (int i = 0; i < lines.length; i++) {
            Enemy e = i < labelArray.length ? null : (Enemy) enemies.elementAt(i - labelArray.length);
            lines[i] = e == null ? labelArray[i] : e.name + " " + e.level + getText(321) + " " + e.power;
        }
        showMenu(lines.length == 0 ? null : lines);
    }

    /**
     * Runs a row of the team's or the group's menu: a member's row opens its rows; the others send
     * their request: 800 invite, 805 remove, 813 make leader (the player's id), 804 leave, 815
     * dissolve, 1260 challenge (the hero and the player); 834 invite (id and name), 833 remove (the
     * member, the group and 842's kind 2), 852 leave, 832 the group's list.
     */
    static void runSocialRow(int action, int id) {
        if (action == MEMBER_ROW) {
            openSocialMenu(menuType, id);
        } else if (canSend()) {
            switch (action) {
                case 800: net.sendValue800(id); break;
                case 805: net.sendValue805(id); break;
                case 813: net.sendValue813(id); break;
                case 804: net.sendEmpty804(); break;
                case 815: net.sendEmpty815(); break;
                case 1260: net.sendChallenge(player, findUnit(id)); break;
                case 834: net.sendIdString834(id, findUnit(id).name); break;
                case 833: net.sendIntsByte833(id, player.groupId, 2); break;
                case 852: net.sendEmpty852(); break;
                case 832: net.sendEmpty832(); break;
            }
        }
    }

    /**
     * Runs a fixed row of an NPC's menu: 20001 opens the quest pages and 20004 the world map, as
     * their shortcuts do; 20014 and 20019 ask for the event (4600 its title, 4602 and 4603 its two
     * texts, each awaited), shown once the last has come; 20015 and 20005 sign up (4601), 20017
     * asks for the rankings (2600). The others send nothing.
     */
    static void runEventRow(int action) {
        if (action == 20001 || action == 20004) {
            ItemGridScreen.onMenuAction(action == 20001 ? 0 : 7);
        } else if ((action == 20014 || action == 20019) && canSend()) {
            net.sendLeave();
            net.sendRetire();
            net.sendRefresh();
        } else if ((action == 20015 || action == 20005) && canSend()) {
            net.sendEmpty4601();
        } else if (action == 20017 && canSend()) {
            net.sendFlag((byte) 0);
        }
    }

    /** Shows the event the server described (EventInfo): its title, and its two texts under each other. */
    static void showEvent() {
        showConfirm(0, EventInfo.title == null ? getLabel(177) : EventInfo.title,
            (EventInfo.text1 == null ? "" : EventInfo.text1) + "\n" + (EventInfo.text2 == null ? "" : EventInfo.text2), 0);
    }

    /** A page of entries: their ids and names, the first one's place and the total. */
    public static int[] entryIds = new int[0];
    public static String[] entryNames = new String[0];
    public static int pageStart;
    public static int pageTotal;
    /** A table: its kind (255 the looks), title, headers and rows (icon, name, time, expiry; or id, item, time). */
    public static int tableType;
    public static String tableTitle;
    public static String[] tableHeaders = new String[0];
    public static int rowCount;
    public static String[] rowNames;
    public static int[] rowIcons;
    public static int[] rowTimes;
    public static int[] rowExpiry;
    public static long[] skinIds;
    public static short[] skinItems;
    public static int[] skinTimes;
    /** Pairs of values to go through (tableMode says what for), the count and the next one, and the places they are drawn at. */
    public static int tableMode;
    public static int[] entries = new int[0];
    public static int entryCount;
    public static int entryIndex;
    public static int[] slotPositions = new int[16];
    /** The pages of a list: how many, the row chosen on the page, and the page shown. */
    public static int totalPages;
    public static int pageIndex;
    public static int currentPage;
    /** A paged list: the row chosen, its page and its last row. */
    public static int listCursor;
    public static int listPage;
    public static int listLastIndex;
    /** A list's size and rows a page. */
    static int listSize;
    static int listRows = 1;
    /** Two values and their labelled lines. */
    public static int[] valueArray = new int[2];
    public static String[] labelArray = new String[0];

    /** Starts a list of count rows, rows a page: the first row is chosen. */
    public static void setupList(int count, int rows) {
        listSize = count;
        listRows = rows > 0 ? rows : 1;
        listCursor = 0;
        listScroll = 0;
        pageIndex = 0;
        totalPages = (count + listRows - 1) / listRows;
        repaintCount = 3;
    }

    /** New entries came: the choice and the view stay within them. */
    public static void refreshLayout() {
        if (listScroll >= entryIds.length) {
            listScroll = 0;
        }
        if (listCursor >= entryIds.length) {
            listCursor = entryIds.length > 0 ? entryIds.length - 1 : 0;
        }
        repaintCount = 3;
    }

    /** New table rows came: the choice and the view start at the top. */
    public static void refreshSlots() {
        listCursor = 0;
        listScroll = 0;
        repaintCount = 3;
    }

    /** The quests tracked on the game view; the quest list and panel changed; the NPCs' quest marks changed. */
    public static Vector trackedQuests = new Vector();
    public static boolean questUpdated;
    public static boolean questPanelDirty;
    public static boolean listChanged;
    public static boolean panelChanged;
    public static boolean npcChanged;
    /** The description of the quest accepted last (screen 68). */
    public static String questDesc;
    /** How many of its rewards the team's hints show, and whether they show. */
    public static int hintTotal;
    public static boolean hintsVisible;

    /** The shop catalogue received last. */
    public static ShopData shopData;

    /** Whether alerts of the login service's other messages show. */
    public static boolean promptEnabled;
    /** The name of the map object an NPC menu action is at. */
    public static String targetName;

    /**
     * A character's card with its numbered options (answered with sendProfileOption): id, name, title,
     * group, level, rank, note, kind, three values, the options' ids and texts, and whether it came.
     */
    public static int profileId;
    public static String profileName;
    public static String profileTitle;
    public static int profileGroupId;
    public static short profileLevel;
    public static byte profileRank;
    public static String profileNote;
    public static byte profileType;
    public static short profileFirstValue;
    public static short profileSecondValue;
    public static short profileThirdValue;
    public static int[] profileIds = new int[0];
    public static String[] profileEntries = new String[0];
    public static boolean profileLoaded;

    /** Shows the card that came (3002) as an option menu: its name, over its title, level and note, and a row for each entry. */
    static void showProfile() {
        menuType = 3002;
        menuTitle = profileName;
        setMenuSize(profileIds.length);
        for (int i = 0; i < profileIds.length; i++) {
            addMenuItem(profileEntries[i], 3005, profileIds[i], i);
        }
        showMenu(new String[] {profileTitle, profileLevel + getText(321), profileNote});
    }

    /**
     * The city page (screen 29): the city's id, name, three values and two more, its lines' names
     * and values, the page shown, the rank asked for, whether it came and whether it is ready.
     */
    public static byte cityId;
    public static String cityName;
    public static int[] cityStats = new int[3];
    public static int[] cityExtra = new int[2];
    public static String[] cityNames = new String[0];
    public static int[] cityValues = new int[0];
    public static int cityPage;
    public static byte cityRank;
    public static boolean cityLoaded;
    public static boolean cityReady;
    /** The two choices of the city page. */
    public static int slotA;
    public static int slotB;

    /** Closes every screen, dialog box and waiting box: the game starts again from its view. */
    public static void resetPanels() {
        screenDepth = 0;
        boxOpen = false;
        boxQueue.removeAllElements();
        noticeVisible = false;
        hideLoading();
    }

    /**
     * Draws what lies over the current screen: the screens of the dialogs (56 the list dialog, 57
     * the quests, 75 the chat, 68 a quest accepted, 73 and 74 a script dialog, 77 the message box),
     * the option menu, the dialog box, the waiting indicator, the countdown, the message over it, the chat line
     * and the hint box.
     */
    static void paintDialogs(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int screen = currentScreen();
        if (screen == 56) {
            ListDialog.paint(g);
        } else if (screen == 57) {
            QuestPanel.paint(g);
        } else if (screen == 75) {
            ChatPanel.paint(g);
        } else if (screen == 68) {
            drawNotice(g, getLabel(177), questDesc == null ? "" : questDesc);
        } else if (screen == 73 || screen == 74) {
            paintMenu(g, dialogTitle, dialogText == null ? null : new String[] {dialogText});
        } else if (screen == 77) {
            Widgets.drawChoiceDialog(g, dialogText, messageButtons == null ? new String[0] : messageButtons, listSelection,
                150, true, dialogTitle, true);
        }
        if (menuOpen) {
            paintMenu(g, menuType == 1 && menuOwner != null ? menuOwner + " " + menuTitle : menuTitle, menuContent);
        }
        if (noticeVisible && noticeText != null) {
            drawNotice(g, getLabel(177), noticeText, noticeMode == 1 ? noticeActionText : "");
        }
        if (boxOpen) {
            String[] keys = boxKey == 0 ? new String[0] : new String[] {getText(0, boxKey), getText(0, 5)};
            Widgets.drawChoiceDialog(g, boxText, keys, boxChoice, 150, true, boxTitle, true);
        }
        if (loading) {
            Widgets.drawPanel(g, 50, 144, 140, 32, false, null, true);
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            String dots = "...".substring(0, frameCount / 4 % 4);
            TextDraw.drawString(g, loadingText != null ? loadingText + dots : dots, 120, 160,
                Graphics.HCENTER | Graphics.VCENTER);
        }
        TextDraw.setColors(g, 0xFFFFFF, 0, 4);
        if (timerEnd != 0) {
            long left = (timerEnd - currentTime()) / 1000;
            g.setColor(0xFFEE55);
            TextDraw.drawString(g, timerText + " " + left / 60 + ":" + (left % 60 < 10 ? "0" : "") + left % 60, 131, 4,
                Graphics.HCENTER | Graphics.TOP);
        }
        if (message != null) {
            int[] lines = TextLayout.wrap(message, 232);
            g.setColor(0x392301);
            g.fillRect(0, 0, 240, lines[0] * (TextDraw.stringHeight(message) + 2) + 4);
            g.setColor(0xFFFFFF);
            TextLayout.draw(g, message, lines, 120, 3, 0, lines[0], 2, true);
        }
        if (chatLine != null && screen == 0) {
            g.setColor(0x392301);
            g.fillRect(0, 258, 240, 18);
            g.setColor(0xFFFFFF);
            TextDraw.drawString(g, chatLine, 4, 260, 0);
        }
        if (note != null) {
            int[] lines = TextLayout.wrap(note, 196);
            int h = lines[0] * (TextDraw.stringHeight(note) + 2) + 12;
            Widgets.drawPanel(g, 16, noteY, 208, h, false, null, true);
            g.setColor(Widgets.TEXT);
            TextLayout.draw(g, note, lines, 120, noteY + 6, 0, lines[0], 2, true);
        }
    }

    /** Draws the option menu: its title, the text above it and its rows, the chosen one marked. */
    static void paintMenu(Graphics g, String title, String[] content) {
        int top = 40;
        Widgets.fillTranslucent(g, 0, 0, 240, 320, 0x80000000);
        if (title != null || content != null) {
            String text = "";
            for (int i = 0; content != null && i < content.length; i++) {
                text = i == 0 ? content[i] : text + "\n" + content[i];
            }
            int[] lines = TextLayout.wrap(text, 188);
            int shown = Math.min(lines[0], 6);
            int h = 34 + shown * (TextDraw.stringHeight(text) + 2);
            Widgets.drawPanel(g, 16, top, 208, h, true, title, true);
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            TextLayout.draw(g, text, lines, 26, top + 28, listScroll, shown, 2, false);
            top += h + 4;
        }
        int n = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            if (menuLabels[i] != null) {
                ++n;
            }
        }
        String[] rows = new String[n];
        int chosen = 0;
        for (int i = 0, j = 0; i < menuLabels.length; i++) {
            if (menuLabels[i] != null) {
                if (i == menuCursor) {
                    chosen = j;
                }
                rows[j++] = (menuStyles[i] >> 8) == 1 ? "^x" + menuLabels[i] + "^t" : menuLabels[i];
            }
        }
        // The rows go under the text above them, as far down as the screen lets them.
        int shift = Math.max(0, Math.min(top - 154 + n * 11, 154 - n * 11));
        g.translate(0, shift);
        Widgets.drawMenu(g, rows, 135, chosen, false, true);
        g.translate(0, -shift);
    }

    /**
     * One tick of what lies over the current screen: the queued answers go out; the countdown, the
     * message and chat lines and the hint box run down; the dialog box, the waiting indicator, the
     * server's notice (OK on one with an action sends 2205: the notice and its action), the option
     * menu and the dialog screens answer the keys (OK on a message box's button sends the script
     * the button's place, 2250). Whether they took the keys of this tick.
     */
    static boolean updateDialogs() {
        long now = currentTime();
        actionQueue.flush();
        if (message == null || now >= messageEnd) {
            message = null;
            if (messages.size() > 0) {
                message = (String) messages.elementAt(0);
                messages.removeElementAt(0);
                messageEnd = now + MESSAGE_MS;
            }
        }
        if (chatLine == null || now >= chatEnd) {
            chatLine = null;
            if (chatLines.size() > 0) {
                chatLine = (String) chatLines.elementAt(0);
                chatLines.removeElementAt(0);
                chatEnd = now + MESSAGE_MS;
            }
        }
        if (note != null && now >= noteEnd) {
            note = null;
        }
        if (timerEnd != 0 && now >= timerEnd) {
            timerEnd = 0;
        }
        if (note == null && noticeQueue.size() > 0) {
            showNote((String) noticeQueue.elementAt(0), 140, MESSAGE_MS);
            noticeQueue.removeElementAt(0);
        }
        if (boxOpen) {
            if (boxEnd != 0 && now >= boxEnd) {
                answerBox(false);
            } else if (boxKey != 0 && isKeyPressed(LEFT_KEYS | RIGHT_KEYS | UP_KEYS | DOWN_KEYS)) {
                boxChoice = 1 - boxChoice;
            } else if (isKeyPressed(OK_KEYS)) {
                answerBox(boxChoice == 0);
            } else if (isKeyPressed(BACK_KEY)) {
                answerBox(false);
            }
            return true;
        }
        if (loading) {
            if (loadingEnd != 0 && now >= loadingEnd) {
                hideLoading();
                ConnectionState.timedOut();
            }
            return true;
        }
        if (noticeVisible) {
            if (isKeyPressed(OK_KEYS) && noticeMode == 1 && canSend()) {
                net.sendTwoValues(noticeId, noticeActionId);
            }
            if (isKeyPressed(OK_KEYS | BACK_KEY)) {
                noticeVisible = false;
            }
            return true;
        }
        if (menuOpen) {
            if (updateMenu()) {
                chooseMenuRow(menuCursor);
            } else if (isKeyPressed(BACK_KEY)) {
                menuOpen = false;
            }
            return true;
        }
        int screen = currentScreen();
        if (screen == 56) {
            ListDialog.update();
        } else if (screen == 57) {
            QuestPanel.update();
        } else if (screen == 75) {
            ChatPanel.update();
        } else if (screen == 68) {
            if (isKeyPressed(OK_KEYS | BACK_KEY)) {
                closeScreen();
            }
        } else if (screen == 73 || screen == 74) {
            if (updateMenu()) {
                chooseMenuRow(menuCursor);
                closeScreen();
            } else if (isKeyPressed(BACK_KEY)) {
                closeScreen();
            }
        } else if (screen == 77) {
            int n = messageButtons == null ? 0 : messageButtons.length;
            if (n > 0 && isKeyPressed(UP_KEYS)) {
                listSelection = (listSelection + n - 1) % n;
            } else if (n > 0 && isKeyPressed(DOWN_KEYS)) {
                listSelection = (listSelection + 1) % n;
            } else if (isKeyPressed(OK_KEYS)) {
                if (n > 0 && canSend()) {
                    net.sendScriptAction(scriptId, listSelection);
                }
                closeScreen();
            } else if (isKeyPressed(BACK_KEY)) {
                closeScreen();
            }
        } else {
            return false;
        }
        return true;
    }

    /** Moves the menu's choice by the keys, over the empty rows; whether OK chose the row. */
    static boolean updateMenu() {
        int n = menuLabels.length;
        if (n == 0) {
            return false;
        }
        int step = isKeyPressed(UP_KEYS) ? n - 1 : isKeyPressed(DOWN_KEYS) ? 1 : 0;
        if (step != 0) {
            int row = menuCursor;
            do {
                row = (row + step) % n;
            } while (menuLabels[row] == null && row != menuCursor);
            menuCursor = row;
            repaintCount = 3;
        }
        return isKeyPressed(OK_KEYS) && menuLabels[menuCursor] != null;
    }
}
