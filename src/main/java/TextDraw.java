import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's texts: in the colour of the Graphics, with the colour marks the texts carry
 * (^r, ^g, ^b and ^0 to ^9 colour the text up to the same mark again, ^x colours it up to ^t),
 * and, when an effect is set, with an outline or a shadow through the bitmap font of /font.bin.
 */
final class TextDraw {
    /** Colours of the marks ^0 to ^9: the item qualities. */
    static final int[] QUALITY_COLORS = {0xFFFFFF, 0x33FF33, 0x3399FF, 0xCC66FF, 0xFF9900, 0xFF3333,
        0xFFEE55, 0x66FFFF, 0xFF66CC, 0xAAAAAA};
    /** The fonts setStyle and setFont choose from: normal, bold, and the small one of the numbers. */
    static final Font[] FONTS = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};

    /** The font of plain text. */
    static Font font = FONTS[0];
    /** The outline or shadow colour, and the effect: -1 none, 0 to 3 a shadow, 4 an outline. */
    static int outlineColor;
    static int effect = -1;
    /** The bitmap font that draws the outlined and shadowed text. */
    static BitmapFont bitmapFont;

    static {
        resetGlyphCache(64);
        byte[] bytes = GameState.readResource("/font.bin");
        if (bytes != null) {
            bitmapFont = new BitmapFont();
            bitmapFont.loadFromBytes(bytes);
        }
    }

    /** Empties the bitmap font's shared glyph cache and gives it room for size glyphs. */
    static void resetGlyphCache(int size) {
        BitmapFont.cacheSize = size;
        BitmapFont.cacheIndex = 0;
        BitmapFont.cachedChars = new String(new char[size]);
        BitmapFont.cachedColors = new int[size];
        BitmapFont.cachedOutlineColors = new int[size];
        BitmapFont.cachedEffects = new int[size];
        BitmapFont.glyphImages = new Image[size];
    }

    /** Sets the text colour on g, and the outline colour and effect of the texts drawn next. */
    static void setColors(Graphics g, int color, int outline, int effect) {
        g.setColor(color);
        outlineColor = outline | 0xFF000000;
        TextDraw.effect = effect;
    }

    /** Style 0 draws plain text bold, style 1 plain again. */
    static void setStyle(byte style) {
        font = FONTS[style == 0 ? 1 : 0];
    }

    /** Chooses the font by number: tens 0 normal, 1 bold, 2 small bold, 3 small (the numbers). */
    static void setFont(int id) {
        id /= 10;
        font = FONTS[id == 2 ? 3 : id == 3 ? 2 : id == 1 ? 1 : 0];
    }

    /** Whether the text drawn now goes through the bitmap font. */
    private static boolean outlined() {
        return effect >= 0 && bitmapFont != null;
    }

    /** The width of c as drawn now; in the bitmap font a narrow glyph is as wide as its lit columns. */
    static int charWidth(char c) {
        if (!outlined()) {
            return font.charWidth(c);
        }
        int n = bitmapFont.glyphSize;
        int at = bitmapFont.indexOfChar(c);
        if (c >= 256 || at < 0) {
            return n;
        }
        int right = -1;
        for (int p = 0; p < n * n; p++) {
            if ((bitmapFont.bitmapData[at + p / 8] & 1 << p % 8) != 0 && p % n > right) {
                right = p % n;
            }
        }
        return right < 0 ? n / 3 : right + 2;
    }

    /** The width of s without its colour marks. */
    static int stringWidth(String s) {
        return spanWidth(s, 0, s.length());
    }

    /** The height of a line of s. */
    static int stringHeight(String s) {
        return outlined() ? bitmapFont.glyphSize + 2 : font.getHeight();
    }

    /** The width of s from start to end, colour marks left out. */
    static int spanWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '^' && i + 1 < end && isMark(s.charAt(i + 1))) {
                ++i;
            } else {
                w += charWidth(c);
            }
        }
        return w;
    }

    /** Whether c after a '^' makes a colour mark. */
    static boolean isMark(char c) {
        return c == 'r' || c == 'g' || c == 'b' || c == 'x' || c == 't' || c >= '0' && c <= '9';
    }

    /** The colour of a mark. */
    private static int markColor(char c) {
        switch (c) {
            case 'r': return 0xFF3333;
            case 'g': return 0x33FF33;
            case 'b': return 0x3399FF;
            case 'x': return 0xFFEE55;
        }
        return QUALITY_COLORS[c - '0'];
    }

    /** Draws s at x, y by the anchor: 1 centred and 8 right-aligned across, 2 centred and 32 at the bottom down. */
    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            drawSpan(g, s, 0, s.length(), x, y, anchor);
        }
    }

    /** Draws s with its top-left corner at x, y. */
    static void drawAt(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, 0);
    }

    /**
     * Draws the characters of s from start to end as drawString does, in the colour the marks
     * before start left in force.
     */
    static void drawSpan(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        int base = g.getColor();
        char mark = 0;
        for (int i = 0; i < start; i++) {
            if (s.charAt(i) == '^' && i + 1 < s.length() && isMark(s.charAt(i + 1))) {
                mark = nextMark(mark, s.charAt(++i));
            }
        }
        int w = spanWidth(s, start, end);
        int h = stringHeight(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setFont(font);
        g.setColor(mark == 0 ? base : markColor(mark));
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '^' && i + 1 < end && isMark(s.charAt(i + 1))) {
                mark = nextMark(mark, s.charAt(++i));
                g.setColor(mark == 0 ? base : markColor(mark));
                continue;
            }
            if (outlined()) {
                bitmapFont.effectType = (byte) effect;
                bitmapFont.outlineColor = outlineColor;
                bitmapFont.drawChar(g, c, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
        g.setColor(base);
    }

    /** The mark in force after mark c: a mark ends itself, ^t ends ^x. */
    private static char nextMark(char current, char c) {
        if (c == 't' || c == current) {
            return 0;
        }
        return c;
    }
}
