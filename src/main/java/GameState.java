import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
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

    /** One tick of the game's state. */
    static void update() {
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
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
    }

    protected final synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
    }

    /** Ends the game: the loop stops and the MIDlet leaves. */
    public static void exit() {
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    // ==== network and login ====

    // ==== drawing and texts ====

    // ==== world ====

    // ==== items ====

    // ==== dialogs, menus, quests, chat, team, market ====
}
