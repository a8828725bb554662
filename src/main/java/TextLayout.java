import javax.microedition.lcdui.Graphics;

/**
 * Breaks texts into lines of a width and draws them. A layout is {line count, then the start and
 * end of each line in the text}; a line ends at a '\n' or where the next character would pass the
 * width.
 */
final class TextLayout {

    /** The lines of text in lines no wider than width, as TextDraw measures them now. */
    static int[] wrap(String text, int width) {
        if (text == null) {
            return new int[] {0};
        }
        int[] lines = new int[1 + 2 * (text.length() + 1)];
        int count = 0;
        int start = 0;
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines[1 + 2 * count] = start;
                lines[2 + 2 * count] = i;
                ++count;
                start = ++i;
                w = 0;
                continue;
            }
            boolean mark = c == '^' && i + 1 < text.length() && TextDraw.isMark(text.charAt(i + 1));
            int cw = mark ? 0 : TextDraw.charWidth(c);
            int len = mark ? 2 : 1;
            if (w + cw > width && i > start) {
                lines[1 + 2 * count] = start;
                lines[2 + 2 * count] = i;
                ++count;
                start = i;
                w = 0;
            }
            w += cw;
            i += len;
        }
        if (i > start) {
            lines[1 + 2 * count] = start;
            lines[2 + 2 * count] = i;
            ++count;
        }
        lines[0] = count;
        int[] result = new int[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Draws count lines of the layout from line first, the top one at y, each spacing pixels below
     * the one above: left-aligned at x, or centred on x.
     */
    static void draw(Graphics g, String text, int[] lines, int x, int y, int first, int count,
            int spacing, boolean centred) {
        int pitch = TextDraw.stringHeight(text) + spacing;
        for (int i = first; i < lines[0] && i < first + count; i++) {
            if (i >= 0) {
                TextDraw.drawSpan(g, text, lines[1 + 2 * i], lines[2 + 2 * i], x, y + (i - first) * pitch,
                    centred ? Graphics.HCENTER : 0);
            }
        }
    }
}
