import javax.microedition.lcdui.Graphics;

/**
 * An effect the server plays over a box of the screen for a while: kind 0 flashes it white,
 * 1 darkens it, 2 flashes it red, 3 shakes a frame around it.
 */
final class ScreenEffect {
    static boolean on;
    static int x;
    static int y;
    static int width;
    static int height;
    static int kind;
    /** When the effect ends. */
    static long endTime;

    /** Starts the effect over the box for ms milliseconds, or stops it when start is false. */
    static void play(boolean start, short x, short y, short width, short height, short ms, byte kind) {
        on = start;
        ScreenEffect.x = x;
        ScreenEffect.y = y;
        ScreenEffect.width = width;
        ScreenEffect.height = height;
        ScreenEffect.kind = kind;
        endTime = GameState.currentTime() + ms;
    }

    /** Draws the effect while it lasts. */
    static void draw(Graphics g) {
        if (!on || GameState.currentTime() > endTime) {
            on = false;
            return;
        }
        boolean beat = (GameState.frameCount & 1) == 0;
        switch (kind) {
            case 0:
                if (beat) {
                    Widgets.fillTranslucent(g, x, y, width, height, 0x80FFFFFF);
                }
                break;
            case 1:
                Widgets.fillTranslucent(g, x, y, width, height, 0xA0000000);
                break;
            case 2:
                if (beat) {
                    Widgets.fillTranslucent(g, x, y, width, height, 0x80FF0000);
                }
                break;
            default:
                int d = beat ? 2 : -2;
                g.setColor(0xFFFFFF);
                g.drawRect(x + d, y - d, width - 1, height - 1);
        }
    }
}
