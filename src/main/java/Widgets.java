import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The parts the screens are drawn from: frames, title bars, panels, cells, tabs, lists, scroll
 * bars, dialogs and the soft-key bar. Frame numbers passed in are frames of GameState.sprites;
 * soft keys and menu entries are given by table-0 text id.
 */
final class Widgets {
    /** Frame colours: text, its outline, the gold border, the dark fill and the translucent panel. */
    static final int TEXT = 0xF6E1A9;
    static final int OUTLINE = 0x392301;
    static final int BORDER = 0xE6BA39;
    static final int DARK = 0x1C120E;
    static final int PANEL = 0xA8000000;

    /** Where the pointer frame sits against the cursor box, and which frame it is. */
    static int cursorOffsetX;
    static int cursorOffsetY;
    static int cursorStyle = 13;
    /** The names of the currencies, by currency number. */
    static String[] currencyNames = {"金币", "银两", "元宝", "绑定元宝", "积分", "荣誉", "声望", "贡献", "功勋",
        "礼券", "战功", "侠义值", "帮贡"};
    /** The last text the player typed in an input box. */
    static String inputText = "";
    /** The tick the scrolling texts started from. */
    static int scrollStart;

    /** Starts the scrolling texts again from their beginning. */
    static void reset() {
        scrollStart = GameState.frameCount;
    }

    /** Rows of a translucent colour already made, by colour and width. */
    static Hashtable rows = new Hashtable();

    /** Fills a box with a colour of the given alpha (0xAARRGGBB), drawn row by row over g. */
    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        String key = argb + "/" + w;
        Image row = (Image) rows.get(key);
        if (row == null) {
            int[] rgb = new int[w];
            for (int i = 0; i < w; i++) {
                rgb[i] = argb;
            }
            row = Image.createRGBImage(rgb, w, 1, true);
            rows.put(key, row);
        }
        for (int i = 0; i < h; i++) {
            g.drawImage(row, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A double gold border. */
    private static void border(Graphics g, int x, int y, int w, int h) {
        g.setColor(BORDER);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(OUTLINE);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A panel dimming what is behind it to percent of black, with a border. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, int percent) {
        fillTranslucent(g, x, y, w, h, (percent * 255 / 100) << 24);
        g.setColor(OUTLINE);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A bordered panel: with a title bar when titled, and as a popup (opaque, with a shadow) or
     * as a translucent panel over the screen.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean titled, String title, boolean popup) {
        if (popup) {
            fillTranslucent(g, x + 3, y + 3, w, h, 0x80000000);
            g.setColor(DARK);
            g.fillRect(x, y, w, h);
        } else {
            fillTranslucent(g, x, y, w, h, PANEL);
        }
        border(g, x, y, w, h);
        if (titled) {
            g.setColor(0x5A3A12);
            g.fillRect(x + 2, y + 2, w - 4, 21);
            g.setColor(BORDER);
            g.drawLine(x + 2, y + 23, x + w - 3, y + 23);
            if (title != null && title.length() > 0) {
                TextDraw.setColors(g, 0xFFE6BA, OUTLINE, 4);
                TextDraw.drawString(g, title, x + w / 2, y + 12, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /** A window: a panel, and a footer line with its text when it has one. */
    static void drawWindow(Graphics g, int x, int y, int w, int h, boolean titled, String title, boolean popup,
            boolean footed, String footer) {
        drawPanel(g, x, y, w, h, titled, title, popup);
        if (footed) {
            g.setColor(BORDER);
            g.drawLine(x + 2, y + h - 22, x + w - 3, y + h - 22);
            if (footer != null) {
                TextDraw.setColors(g, TEXT, OUTLINE, -1);
                TextDraw.drawString(g, footer, x + w / 2, y + h - 11, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * A framed box: the frame's picture, its fill (argb, -1 none) when filled, and a border.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int frame, boolean filled, int argb) {
        if (filled && argb != -1) {
            fillTranslucent(g, x, y, w, h, argb);
        }
        GameState.sprites.drawFrame(g, frame, x, y, 0);
        border(g, x, y, w, h);
    }

    /** The same box with a title centred in it. */
    static void fillTitledPanel(Graphics g, int x, int y, int w, int h, int frame, boolean filled, int argb,
            String title) {
        drawFrame(g, x, y, w, h, frame, filled, argb);
        TextDraw.setColors(g, 0xFFE6BA, OUTLINE, 4);
        TextDraw.drawString(g, title, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The whole-screen frame of a screen: the background when cleared, the title bar with the
     * title, and the soft keys left and right (table-0 text ids, -1 none) at the bottom.
     */
    static void drawTitleFrame(Graphics g, boolean cleared, int left, int right, String title) {
        g.setClip(0, 0, 240, 320);
        if (cleared) {
            g.setColor(DARK);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0x2E1E10);
            for (int y = 26; y < 296; y += 4) {
                g.drawLine(0, y, 239, y);
            }
        }
        g.setColor(0x5A3A12);
        g.fillRect(0, 0, 240, 26);
        border(g, 0, 0, 240, 320);
        g.setColor(BORDER);
        g.drawLine(0, 25, 239, 25);
        if (title != null) {
            TextDraw.setColors(g, 0xFFE6BA, OUTLINE, 4);
            TextDraw.drawString(g, title, 120, 13, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawFooter(g, left, right);
    }

    /** The soft-key bar at the bottom with the left and right labels (table-0 text ids, -1 none). */
    static void drawFooter(Graphics g, int left, int right) {
        g.setColor(0x5A3A12);
        g.fillRect(2, 298, 236, 20);
        g.setColor(BORDER);
        g.drawLine(2, 297, 237, 297);
        TextDraw.setColors(g, TEXT, OUTLINE, 4);
        if (left >= 0) {
            TextDraw.drawString(g, GameState.getText(0, left), 8, 308, Graphics.LEFT | Graphics.VCENTER);
        }
        if (right >= 0) {
            TextDraw.drawString(g, GameState.getText(0, right), 232, 308, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /** A bar h high centred on x, as wide as the text or width, with the text at textY. */
    static void drawCommandBar(Graphics g, String text, int x, int y, int width, int h, int textY) {
        int w = width > 0 ? width : TextDraw.stringWidth(text) + 16;
        fillTranslucent(g, x - w / 2, y, w, h, PANEL);
        TextDraw.setColors(g, TEXT, OUTLINE, 4);
        TextDraw.drawString(g, text, x, textY, Graphics.HCENTER);
    }

    /** A label box: a dark bar with the text centred in it. */
    static void drawLabelBox(Graphics g, int x, int y, int w, int h, String text) {
        fillTranslucent(g, x, y, w, h, PANEL);
        g.setColor(OUTLINE);
        g.drawRect(x, y, w - 1, h - 1);
        if (text != null) {
            TextDraw.setColors(g, TEXT, OUTLINE, -1);
            drawClippedText(g, text, TextDraw.stringWidth(text), x + 4, y + (h - TextDraw.stringHeight(text)) / 2,
                w - 8, TextDraw.stringHeight(text), true);
        }
    }

    /** A text in a colour, placed by the anchor. */
    static void drawLabel(Graphics g, String text, int x, int y, int color, int anchor) {
        TextDraw.setColors(g, color, OUTLINE, -1);
        TextDraw.drawString(g, text, x, y, anchor);
    }

    /** A menu button from x to 240 - x, lit when selected, with the text in the middle. */
    static void drawMenuItem(Graphics g, String text, int x, int y, boolean selected) {
        int w = 240 - 2 * x;
        if (selected) {
            g.setColor(BORDER);
            g.fillRect(x, y, w, 22);
            g.setColor(0xFFF5D0);
        } else {
            fillTranslucent(g, x, y, w, 22, PANEL);
            g.setColor(BORDER);
        }
        g.drawRect(x, y, w - 1, 21);
        TextDraw.drawString(g, text, 120, y + 11, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A cell: the frame's picture (-1 none), a fill colour, up to three borders from the outside
     * in (-1 none), corners cut when rounded, and a translucent fill (argb, -1 none) over it.
     */
    static void drawCell(Graphics g, int x, int y, int w, int h, int frame, int fill, int outer, int inner,
            int innermost, boolean rounded, int argb) {
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (frame >= 0) {
            GameState.sprites.drawFrame(g, frame, x, y, 0);
        }
        int[] edges = {outer, inner, innermost};
        for (int i = 0; i < 3; i++) {
            if (edges[i] != -1) {
                g.setColor(edges[i]);
                g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
            }
        }
        if (argb != -1) {
            fillTranslucent(g, x + 3, y + 3, w - 6, h - 6, argb);
        }
        if (rounded) {
            g.setColor(0);
            g.drawLine(x, y, x, y);
            g.drawLine(x + w - 1, y, x + w - 1, y);
            g.drawLine(x, y + h - 1, x, y + h - 1);
            g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    /** The frame of an 18 by 18 item slot. */
    static void drawSlotFrame(Graphics g, int x, int y) {
        drawCell(g, x, y, 18, 18, 199, -1, 0x565755, -1, -1, false, -1);
    }

    /** The box behind a shop item with its price. */
    static void drawPriceBox(Graphics g, int x, int y, int w, int h) {
        fillTranslucent(g, x, y, w, h, 0x60392301);
        g.setColor(0x786748);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * An amount of money in a box w wide at x, y, with the currency's icon when shown; grey once
     * it is locked in.
     */
    static void drawAmount(Graphics g, int amount, int currency, int x, int y, int w, boolean icon, boolean locked) {
        drawCell(g, x, y, w, 16, -1, locked ? 0x404040 : 0x040000, 0x7F6F6D, -1, -1, false, -1);
        int tx = x + 3;
        if (icon) {
            GameState.sprites.drawFrame(g, 44 + currency, tx, y + 2, 0);
            tx += GameState.sprites.frameWidth(44 + currency) + 2;
        }
        TextDraw.setColors(g, locked ? 0xA0A0A0 : TEXT, OUTLINE, -1);
        TextDraw.drawString(g, String.valueOf(amount), tx, y + 8, Graphics.LEFT | Graphics.VCENTER);
    }

    /** Lines between rows rows of a list h high, and above and below it where borders says 1. */
    static void drawRows(Graphics g, int x, int y, int w, int h, int rows, int[] borders) {
        g.setColor(0x5A3A12);
        for (int i = 1; i < rows; i++) {
            int ly = y + i * h / rows;
            g.drawLine(x, ly, x + w - 1, ly);
        }
        if (borders[0] == 1) {
            g.drawLine(x, y, x + w - 1, y);
        }
        if (borders[1] == 1) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    /** Lines between the rows of a list. */
    static void drawRows(Graphics g, int x, int y, int w, int h, int rows) {
        drawRows(g, x, y, w, h, rows, new int[2]);
    }

    /** The highlight of the selected row. */
    static void drawSelection(Graphics g, int x, int y, int w, int h) {
        fillTranslucent(g, x, y, w, h, 0x70E6BA39);
        g.setColor(BORDER);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A scroll bar: its track, and the thumb at position of count positions. */
    static void drawScrollBar(Graphics g, int x, int y, int w, int h, int position, int count) {
        drawScrollBarFocus(g, x, y, w, h, position, count, false);
    }

    /** A scroll bar whose thumb is lit while the list has the focus. */
    static void drawScrollBarFocus(Graphics g, int x, int y, int w, int h, int position, int count, boolean focused) {
        g.setColor(0x2E1E10);
        g.fillRect(x, y, w, h);
        g.setColor(OUTLINE);
        g.drawRect(x, y, w - 1, h - 1);
        int thumb = count > 1 ? Math.max(6, h / count) : h;
        int top = count > 1 ? y + (h - thumb) * Math.min(Math.max(position, 0), count - 1) / (count - 1) : y;
        g.setColor(focused ? 0xFFE6BA : BORDER);
        g.fillRect(x + 1, top + 1, w - 2, thumb - 2);
    }

    /**
     * A row of tabs in the frame's size, gap apart from x, y; a tab grows to its text and pad
     * around it, the text a line lineHeight high in its middle. The selected tab is lit, brighter
     * while the tabs have the focus.
     */
    static void drawTabs(Graphics g, int frame, int x, int y, int gap, int pad, int selected, String[] names,
            int lineHeight, boolean focused) {
        int h = GameState.sprites.frameHeight(frame);
        for (int i = 0; i < names.length; i++) {
            int w = Math.max(GameState.sprites.frameWidth(frame), TextDraw.stringWidth(names[i]) + 2 * pad);
            GameState.sprites.drawFrame(g, frame, x, y, 0);
            drawCell(g, x, y, w, h, -1, i == selected ? (focused ? BORDER : 0x8A6A2A) : 0x3A2A18, OUTLINE, -1, -1,
                true, -1);
            TextDraw.setColors(g, i == selected ? 0xFFF5D0 : TEXT, OUTLINE, -1);
            TextDraw.drawString(g, names[i], x + w / 2, y + (h - lineHeight) / 2, Graphics.HCENTER);
            x += w + gap;
        }
    }

    /**
     * A panel with count tabs tabHeight high along its top, named by table-0 text ids, the
     * selected one lit; the names are textHeight high.
     */
    static void drawTabs(Graphics g, int x, int y, int w, int h, int tabHeight, int count, int textHeight,
            int selected, int[] ids) {
        drawPanel(g, x, y + tabHeight, w, h - tabHeight, false, "", false);
        int tw = w / count;
        for (int i = 0; i < count; i++) {
            drawCell(g, x + i * tw, y, tw - 1, tabHeight, -1, i == selected ? BORDER : 0x3A2A18, OUTLINE, -1, -1,
                true, -1);
            TextDraw.setColors(g, i == selected ? 0xFFF5D0 : TEXT, OUTLINE, -1);
            TextDraw.drawString(g, GameState.getText(0, ids[i]), x + i * tw + tw / 2, y + (tabHeight - textHeight) / 2,
                Graphics.HCENTER);
        }
    }

    /**
     * A menu of items w wide in the middle of the screen, the current one lit; shade dims the
     * screen behind it, numbered puts the key number before each item.
     */
    static void drawMenu(Graphics g, String[] items, int w, int current, boolean shade, boolean numbered) {
        if (shade) {
            fillTranslucent(g, 0, 0, 240, 320, 0x80000000);
        }
        int h = items.length * 22 + 12;
        int x = 120 - w / 2;
        int y = 160 - h / 2;
        drawPanel(g, x, y, w, h, false, null, true);
        for (int i = 0; i < items.length; i++) {
            int iy = y + 6 + i * 22;
            if (i == current) {
                drawSelection(g, x + 4, iy, w - 8, 22);
            }
            TextDraw.setColors(g, i == current ? 0xFFF5D0 : TEXT, OUTLINE, -1);
            String text = numbered && items[i].indexOf('.') < 0 ? (i + 1) + "." + items[i] : items[i];
            TextDraw.drawString(g, text, 120, iy + 11, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** The same menu with its items given by text id of a table. */
    static void drawMenu(Graphics g, int table, int[] ids, int w, int current, boolean shade, boolean numbered) {
        String[] items = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = GameState.getText(table, ids[i]);
        }
        drawMenu(g, items, w, current, shade, numbered);
    }

    /**
     * A dialog w wide in the middle: a title bar, the message and the options under it, the
     * current one lit; shade dims the screen behind it, framed gives the options a box each.
     */
    static void drawChoiceDialog(Graphics g, String message, String[] options, int current, int w, boolean shade,
            String title, boolean framed) {
        if (shade) {
            fillTranslucent(g, 0, 0, 240, 320, 0x80000000);
        }
        int[] lines = TextLayout.wrap(message, w - 16);
        int pitch = TextDraw.stringHeight(message) + 2;
        // An empty message leaves the room that the amount dialog draws its item and amount into.
        int body = "".equals(message) ? 56 : lines[0] * pitch;
        int h = 30 + body + options.length * 22 + 10;
        int x = 120 - w / 2;
        int y = 160 - h / 2;
        drawPanel(g, x, y, w, h, true, title, true);
        TextDraw.setColors(g, TEXT, OUTLINE, -1);
        TextLayout.draw(g, message, lines, 120, y + 28, 0, lines[0], 2, true);
        int oy = y + 30 + body;
        for (int i = 0; i < options.length; i++) {
            if (i == current) {
                drawSelection(g, x + 10, oy + i * 22, w - 20, 20);
            } else if (framed) {
                g.setColor(0x5A3A12);
                g.drawRect(x + 10, oy + i * 22, w - 21, 19);
            }
            TextDraw.setColors(g, i == current ? 0xFFF5D0 : TEXT, OUTLINE, -1);
            TextDraw.drawString(g, options[i], 120, oy + i * 22 + 10, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Lines of a layout in a box, maxLines at a time lineHeight apart, running up when there are more. */
    static void drawWrappedText(Graphics g, String text, int[] lines, int x, int y, int w, int h, int maxLines,
            int lineHeight, boolean centred) {
        int first = 0;
        if (lines[0] > maxLines) {
            first = (GameState.frameCount - scrollStart) / 12 % (lines[0] - maxLines + 1);
        }
        g.setClip(x, y, w, h);
        for (int i = first; i < lines[0] && i < first + maxLines; i++) {
            TextDraw.drawSpan(g, text, lines[1 + 2 * i], lines[2 + 2 * i], centred ? x + w / 2 : x,
                y + (i - first) * lineHeight, centred ? Graphics.HCENTER : 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * A text textWidth wide in a box: drawn as it is when it fits (centred when asked), else
     * running through the box.
     */
    static void drawClippedText(Graphics g, String text, int textWidth, int x, int y, int w, int h, boolean centred) {
        if (textWidth <= w) {
            TextDraw.drawString(g, text, centred ? x + w / 2 : x, y, centred ? Graphics.HCENTER : 0);
        } else {
            drawScrollingText(g, text, textWidth, x, y, w, h, true, 0);
        }
    }

    /**
     * A text textWidth wide in a box w by h: running right to left through it when running, the
     * run starting start pixels in; standing at its start otherwise.
     */
    static void drawScrollingText(Graphics g, String text, int textWidth, int x, int y, int w, int h,
            boolean running, int start) {
        int shift = 0;
        if (running && textWidth > w) {
            shift = (start + (GameState.frameCount - scrollStart) * 2) % (textWidth + w);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        TextDraw.drawString(g, text, x - shift + (shift > textWidth ? textWidth + w : 0), y, 0);
        g.setClip(cx, cy, cw, ch);
    }

    /** A blip on the radar in the colour of g: a dot of 2 pixels, or of 3 in frame 1. */
    static void drawBlip(Graphics g, int x, int y, int frame) {
        int size = frame == 1 ? 3 : 2;
        g.fillRect(x - size / 2, y - size / 2, size, size);
    }

    /** The character shown in the middle of the equipment view. */
    static void drawEnemy(Graphics g, Enemy enemy) {
        enemy.drawFigure(g, 75, 50, false);
    }
}
