/*
 * Tests the text drawing: inline colour marks change the drawing colour but add no width, an
 * outline effect draws through the bitmap font, the font has a glyph for every game text and the
 * common Chinese characters, and TextLayout.wrap breaks lines. setColors sets a shared state, so
 * each test that changes it sets the plain colours again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextDrawTest extends LoopCase {

    static int[] pixels(Image img) {
        // The buffer holds one int per pixel, row by row, with scan length equal to the width.
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    static boolean has(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is ignored so that only the colour counts.
            if ((rgb[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void colourMarksColourTheirTextAndTakeNoRoom() {
        TextDraw.setColors(Image.createImage(1, 1).getGraphics(), 0xFFFFFF, 0, -1);
        // A string with marks must measure the same as the same letters without them.
        assertEquals(TextDraw.stringWidth("ab"), TextDraw.stringWidth("^ra^rb"));
        assertEquals(TextDraw.stringWidth("ab"), TextDraw.stringWidth("^xa^tb"));
        Image img = Image.createImage(60, 30);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 30);
        TextDraw.setColors(g, 0xFFFFFF, 0, -1);
        TextDraw.drawString(g, "^rW^r", 2, 2, 0);
        int[] rgb = pixels(img);
        assertTrue(has(rgb, 0xFF3333));
        // No white pixel is left, so the whole letter was drawn in the mark's colour.
        assertFalse(has(rgb, 0xFFFFFF));
        // After the closing mark the text is back in the colour of the Graphics.
        assertEquals(0xFFFFFF, g.getColor());
    }

    @Test
    public void anOutlineEffectDrawsThroughTheBitmapFontInTheOutlineColour() {
        assertNotNull(TextDraw.bitmapFont);
        Image img = Image.createImage(40, 20);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        // Here the outline colour is green and effect 4 is on; -1 elsewhere turns effects off.
        TextDraw.setColors(g, 0xFFFFFF, 0x00FF00, 4);
        TextDraw.drawString(g, "确", 20, 10, Graphics.HCENTER | Graphics.VCENTER);
        int[] rgb = pixels(img);
        assertTrue(has(rgb, 0x00FF00));
        // The outline shows in green around the white glyph body.
        assertTrue(has(rgb, 0xFFFFFF));
        // A character from the bitmap font is as wide as the font's glyph size.
        assertEquals(TextDraw.bitmapFont.glyphSize, TextDraw.charWidth('确'));
        TextDraw.setColors(g, 0xFFFFFF, 0, -1);
    }

    @Test
    public void theBitmapFontHoldsTheGameTextsAndTheCommonChineseChars() throws Exception {
        StringBuffer all = new StringBuffer();
        String[] files = {"text", "text0", "text2", "text6", "menu", "label", "extra"};
        for (int i = 0; i < files.length; i++) {
            all.append(new String(GameState.readResource("/" + files[i] + ".txt"), "UTF-8"));
        }
        // The first level of GB2312: rows 0xB0 to 0xD7 (the last row stops at 0xF9).
        for (int code = 0xB0A1; code <= 0xD7F9; code += (code & 0xFF) == 0xFE ? 0xA3 : 1) {
            all.append(new String(new byte[] {(byte) (code >> 8), (byte) code}, "GB2312"));
        }
        for (int i = 0; i < all.length(); i++) {
            char c = all.charAt(i);
            // Control characters such as the line breaks inside the texts need no glyph.
            assertTrue("U+" + Integer.toHexString(c), c < ' ' || TextDraw.bitmapFont.indexOfChar(c) >= 0);
        }
    }

    @Test
    public void wrapBreaksAtLineBreaksAndAtTheWidthLeavingMarksWhole() {
        TextDraw.setColors(Image.createImage(1, 1).getGraphics(), 0xFFFFFF, 0, -1);
        int w = TextDraw.charWidth('W');
        // The limit is two letters wide, so a three-letter run has to break.
        int[] lines = TextLayout.wrap("WW\n^rWWW^r", 2 * w);
        // The result starts with the line count, followed by each line's start and end offsets
        // into the text.
        assertEquals(3, lines[0]);
        assertEquals(0, lines[1]);
        // The first line is "WW", from 0 up to 2, which leaves out the line break at index 2.
        assertEquals(2, lines[2]);
        // The second line holds the mark and two letters; the third starts at the next letter.
        assertEquals("^rWW", "WW\n^rWWW^r".substring(lines[3], lines[4]));
        assertEquals("W^r", "WW\n^rWWW^r".substring(lines[5], lines[6]));
    }
}
