/*
 * Checks sprite sheets: ImageCache.get hands back the same sheet for an id, frame sizes and
 * rectangles come from the sheet's data, a frame with no art draws nothing, and an animation over
 * a list of frames either wraps or halts at its last. The drawn frame 201 gets an entry in the
 * sheet's images table, while the undrawn 202 has none.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteSheetTest extends LoopCase {

    @Test
    public void framesHaveTheSizesAndRectanglesOfTheirData() {
        SpriteSheet ui = ImageCache.get(1);
        assertSame(ui, ImageCache.get(1));
        assertEquals(60, ui.frameWidth(201));
        assertEquals(20, ui.frameHeight(201));
        int[] r = new int[5];
        ui.getFrameBounds(100, 6, r, 1);
        assertArrayEquals(new int[] {0, 21, 60, 18, 18}, r);
        // A rectangle the data does not mark is the whole frame; a frame it does not list has the default size.
        ui.getFrameBounds(201, 0, r, 0);
        // This call fills r[0] to r[3] with the whole 60 by 20 frame, so r[4] still holds the 18
        // that the call before left there.
        assertArrayEquals(new int[] {0, 0, 60, 20, 18}, r);
        assertEquals(16, ui.frameWidth(7));
        assertEquals(1080, ImageCache.get(20).frameWidth(5));
    }

    @Test
    public void missingArtIsABlankFrameOfItsSize() {
        Image img = Image.createImage(80, 30);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 80, 30);
        ImageCache.get(1).drawFrame(g, 201, 5, 5, 1);
        int[] rgb = new int[80 * 30];
        img.getRGB(rgb, 0, 80, 0, 0, 80, 30);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, so only the colour is compared; every pixel must still
            // be the background.
            assertEquals(0x123456, rgb[i] & 0xFFFFFF);
        }
        assertNull(ImageCache.get(1).images.get(new Integer(202)));
        assertNotNull(ImageCache.get(1).images.get(new Integer(201)));
    }

    @Test
    public void anAnimationLoopsOrStopsAtItsLastFrame() {
        SpriteSheet once = new SpriteSheet(ImageCache.get(1), new int[] {1, 2, 3}, false);
        SpriteSheet looped = new SpriteSheet(ImageCache.get(1), new int[] {1, 2}, true);
        // With three frames the step runs 0, 1, 2; the third tick leaves it at 2, the last index,
        // and only then does the sheet report finished.
        once.tick();
        assertFalse(once.isFinished());
        once.tick();
        once.tick();
        assertTrue(once.isFinished());
        assertEquals(2, once.step);
        once.start();
        assertEquals(0, once.step);
        // Two ticks over two frames bring a looping sheet back to step 0, and it never counts as
        // finished.
        looped.tick();
        looped.tick();
        assertEquals(0, looped.step);
        assertFalse(looped.isFinished());
    }
}
