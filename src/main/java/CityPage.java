import javax.microedition.lcdui.Graphics;

/**
 * The city page (screen 29) over the city data GameState holds: the name, the three values and
 * the two more, and its named values a page at a time (GameState.cityPage).
 */
public final class CityPage {
    /** Named values on a page. */
    static final int ROWS = 7;

    /** The number of pages of the named values; one at least. */
    static int pages() {
        return Math.max(1, (GameState.cityNames.length + ROWS - 1) / ROWS);
    }

    /** Draws the page: the name as its title, the values in boxes, the named values of the page shown and the page text. */
    static void paint(Graphics g) {
        Widgets.drawTitleFrame(g, true, -1, 5, GameState.cityName);
        for (int i = 0; i < 3; i++) {
            Widgets.drawLabelBox(g, 10 + i * 74, 34, 72, 22, String.valueOf(GameState.cityStats[i]));
        }
        for (int i = 0; i < 2; i++) {
            Widgets.drawLabelBox(g, 10 + i * 111, 60, 109, 22, String.valueOf(GameState.cityExtra[i]));
        }
        int first = GameState.cityPage * ROWS;
        for (int i = first; i < GameState.cityNames.length && i < first + ROWS; i++) {
            int y = 92 + (i - first) * 24;
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            TextDraw.drawString(g, GameState.cityNames[i], 16, y + 11, Graphics.LEFT | Graphics.VCENTER);
            TextDraw.drawString(g, String.valueOf(GameState.cityValues[i]), 224, y + 11, Graphics.RIGHT | Graphics.VCENTER);
        }
        Widgets.drawRows(g, 10, 92, 220, ROWS * 24, ROWS, new int[] {1, 1});
        Widgets.drawLabel(g, StringUtil.format(GameState.getText(284), String.valueOf(GameState.cityPage + 1),
            String.valueOf(pages())), 120, 280, Widgets.TEXT, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Keys: up or left shows the page before, down or right the page after (stopping at the ends), back closes the page. */
    static void update() {
        if (GameState.isKeyPressed(GameState.UP_KEYS | GameState.LEFT_KEYS)) {
            if (GameState.cityPage > 0) {
                --GameState.cityPage;
            }
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS | GameState.RIGHT_KEYS)) {
            if (GameState.cityPage < pages() - 1) {
                ++GameState.cityPage;
            }
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.closeScreen(29);
            return;
        }
        GameState.repaintCount = 3;
    }
}
