import javax.microedition.lcdui.Graphics;

/**
 * A tip shown for a while in a box: at most lines lines of its text, width wide, with its top-right
 * corner at x, y. One tip shows at a time; a new one replaces it.
 */
final class TipPopup {
    /** The places of the tips the server sends, by place number: the top-right corner x, y. */
    static int[][] entries = {{215, 67}, {230, 30}, {230, 120}, {230, 200}, {180, 250}};

    static String text;
    static int[] lines;
    static int x;
    static int y;
    static int width;
    static int maxLines;
    /** When the tip goes away. */
    static long endTime;

    /** Shows text for ms milliseconds. */
    static void show(int x, int y, int width, int lines, int ms, String text) {
        if (text == null) {
            return;
        }
        TipPopup.text = text;
        TipPopup.lines = TextLayout.wrap(text, width - 12);
        TipPopup.x = x;
        TipPopup.y = y;
        TipPopup.width = width;
        TipPopup.maxLines = lines;
        endTime = GameState.currentTime() + ms;
    }

    /** Draws the tip while its time lasts. */
    static void draw(Graphics g) {
        if (text == null || GameState.currentTime() > endTime) {
            text = null;
            return;
        }
        int n = Math.min(lines[0], maxLines);
        int pitch = TextDraw.stringHeight(text) + 2;
        Widgets.drawPanel(g, x - width, y, width, n * pitch + 10, false, null, true);
        TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
        TextLayout.draw(g, text, lines, x - width + 6, y + 5, 0, n, 2, false);
    }
}
