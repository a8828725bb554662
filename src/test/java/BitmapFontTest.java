/*
 * Builds a three-glyph font from a byte table and checks its glyph table and the pixels it draws.
 * drawn paints one character in white at (1,1) on a black 6x6 image and returns the 36 pixels. lit
 * tests one pixel for white. font also resets the glyph cache and sets effectType to -1 before
 * each test uses it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BitmapFontTest extends LoopCase {

    /** A font of 3x3 glyphs: 'A' a full top row, '?' the centre pixel, 'L' the bottom-right pixel. */
    static BitmapFont font() {
        byte[] data = {3, 0, 0, 0, 3, 0, 'A', 0, '?', 0, 'L', 7, 0, 16, 0, 0, 1};
        BitmapFont f = new BitmapFont();
        f.loadFromBytes(data);
        TextDraw.resetGlyphCache(4);
        f.effectType = -1;
        return f;
    }

    static int[] drawn(BitmapFont f, char c) {
        Image img = Image.createImage(6, 6);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 6, 6);
        g.setColor(0xFFFFFF);
        f.drawChar(g, c, 1, 1, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[36];
        img.getRGB(rgb, 0, 6, 0, 0, 6, 6);
        return rgb;
    }

    static boolean lit(int[] rgb, int x, int y) {
        // The alpha byte is masked off, so only the colour decides whether a pixel is lit.
        return (rgb[y * 6 + x] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void readsTheGlyphTableAndDrawsTheBits() {
        BitmapFont f = font();
        // A 3x3 glyph has 9 pixels, which take 2 bytes. indexOfChar counts in bytes: 'A' is at 0,
        // the third glyph 'L' at 4, and an absent character gives -1.
        assertEquals(2, f.glyphBytes);
        assertEquals(0, f.indexOfChar('A'));
        assertEquals(4, f.indexOfChar('L'));
        assertEquals(-1, f.indexOfChar('x'));
        int[] a = drawn(f, 'A');
        assertTrue(lit(a, 1, 1) && lit(a, 2, 1) && lit(a, 3, 1));
        assertFalse(lit(a, 1, 2));
        // The last pixel of a glyph is drawn too.
        assertTrue(lit(drawn(f, 'L'), 3, 3));
    }

    @Test
    public void anAbsentCharDrawsTheQuestionMark() {
        // 'x' has no glyph, so the centre pixel is lit as for '?' while the top-left pixel stays
        // dark.
        int[] q = drawn(font(), 'x');
        assertTrue(lit(q, 2, 2));
        assertFalse(lit(q, 1, 1));
    }

    @Test
    public void theOutlineEffectFramesTheGlyphInTheOutlineColour() {
        BitmapFont f = font();
        f.effectType = 4;
        f.outlineColor = 0xFFFF0000;
        int[] q = drawn(f, '?');
        // The glyph image grows by a one-pixel border: the centre pixel moves to (3,3).
        assertTrue(lit(q, 3, 3));
        // The left and top neighbours of the moved centre, (2,3) and (3,2), turn red, while the
        // diagonal (2,2) stays black.
        assertEquals(0xFF0000, q[2 * 6 + 3] & 0xFFFFFF);
        assertEquals(0xFF0000, q[3 * 6 + 2] & 0xFFFFFF);
        assertEquals(0, q[2 * 6 + 2] & 0xFFFFFF);
    }
}
