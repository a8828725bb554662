import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import java.util.Hashtable;

/**
 * A sheet of frames: the frames' sizes and the rectangles marked in them come from frames.txt,
 * each frame's image from /sprite<id>_<frame>.png, or a blank placeholder of the frame's size when
 * the art is absent. A sheet made over another one with a frame sequence is an animation (the
 * scroll arrows, the panel effect).
 */
final class SpriteSheet {
    /** The Graphics of the canvas paint in progress: where the draws without a Graphics go. */
    static Graphics target;

    /** Frame sizes by frame number: {width, height, then x, y, w, h of each marked rectangle}. */
    int[][] frames = new int[0][];
    /** Size of a frame the data does not list. */
    int defaultWidth = 16;
    int defaultHeight = 16;
    /** The image resource the frames are read from: the sheet's own id or a loaded skin's. */
    int imageId;
    /** Frame images made so far, keyed by palette << 16 | frame. */
    Hashtable images = new Hashtable();
    /** Tint colours by palette number (0 = none), set by applyColor. */
    int[] paletteColors = new int[1];
    int palette;
    /** Flip bits applied to every draw: 1 flips left to right, 2 top to bottom. */
    int transform;

    /** The frames an animation steps through, or null for a plain sheet. */
    int[] sequence;
    boolean loop;
    int step;

    SpriteSheet(int imageId) {
        this.imageId = imageId;
    }

    /** An animation over the frames of base, played once or in a loop. */
    SpriteSheet(SpriteSheet base, int[] sequence, boolean loop) {
        this.frames = base.frames;
        this.defaultWidth = base.defaultWidth;
        this.defaultHeight = base.defaultHeight;
        this.imageId = base.imageId;
        this.images = base.images;
        this.sequence = sequence;
        this.loop = loop;
    }

    /** The frame's record, or null when the data does not list it. */
    private int[] frame(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame] : null;
    }

    public final int frameWidth(int frame) {
        int[] f = frame(frame);
        return f == null ? defaultWidth : f[0];
    }

    public final int frameHeight(int frame) {
        int[] f = frame(frame);
        return f == null ? defaultHeight : f[1];
    }

    /**
     * Writes x, y, width and height of the frame's rectangle number index into out at off; a
     * rectangle the data does not mark is the whole frame.
     */
    public final void getFrameBounds(int frame, int index, int[] out, int off) {
        int[] f = frame(frame);
        if (f != null && 2 + index * 4 + 3 < f.length) {
            System.arraycopy(f, 2 + index * 4, out, off, 4);
        } else {
            out[off] = 0;
            out[off + 1] = 0;
            out[off + 2] = frameWidth(frame);
            out[off + 3] = frameHeight(frame);
        }
    }

    public final void setTransform(int transform) {
        this.transform = transform;
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    /** Sets the tint of palette number index. */
    public final void applyColor(int index, int color) {
        if (index >= paletteColors.length) {
            int[] colors = new int[index + 1];
            System.arraycopy(paletteColors, 0, colors, 0, paletteColors.length);
            paletteColors = colors;
        }
        paletteColors[index] = color;
        images.clear();
    }

    /** Makes the sheet draw skin number skin, whose frames are read from image resource imageId. */
    public final void load(int skin, int imageId) {
        if (this.imageId != imageId) {
            this.imageId = imageId;
            images.clear();
        }
    }

    /** The image of a frame in a palette: the art, tinted when the palette has a colour. */
    private Image image(int frame, int palette) {
        if (palette < 0 || palette >= paletteColors.length || paletteColors[palette] == 0) {
            palette = 0;
        }
        Integer key = new Integer(palette << 16 | frame);
        Image img = (Image) images.get(key);
        if (img == null) {
            img = ImageCache.loadImage(imageId + "_" + frame, frameWidth(frame), frameHeight(frame));
            if (palette != 0) {
                int w = img.getWidth();
                int h = img.getHeight();
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                int tint = paletteColors[palette];
                for (int i = 0; i < rgb.length; i++) {
                    int p = rgb[i];
                    rgb[i] = (p & 0xFF000000) | ((p >> 16 & 255) * (tint >> 16 & 255) / 255) << 16
                        | ((p >> 8 & 255) * (tint >> 8 & 255) / 255) << 8 | (p & 255) * (tint & 255) / 255;
                }
                img = Image.createRGBImage(rgb, w, h, true);
            }
            images.put(key, img);
        }
        return img;
    }

    /** Draws a frame with its top-left corner at x, y, flipped by the transform bits. */
    public final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        draw(g, frame, x, y, transform, palette, 0);
    }

    /** Draws a frame onto the canvas paint in progress. */
    public final void drawFrameAt(int frame, int x, int y, int transform) {
        if (target != null) {
            drawFrame(target, frame, x, y, transform);
        }
    }

    /**
     * Draws a frame at x, y by the anchor (0 is the top-left corner), flipped by the transform
     * bits, in the given palette.
     */
    public final void draw(Graphics g, int frame, int x, int y, int transform, int palette, int anchor) {
        Image img = image(frame, palette);
        int flip = (transform ^ this.transform) & 3;
        int t = flip == 1 ? Sprite.TRANS_MIRROR : flip == 2 ? Sprite.TRANS_MIRROR_ROT180
            : flip == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Moves an animation one step on; a played-once animation stops at its last frame. */
    public final void tick() {
        if (step < sequence.length - 1) {
            ++step;
        } else if (loop) {
            step = 0;
        }
    }

    /** Plays an animation again from its first frame. */
    public final void start() {
        step = 0;
    }

    /** Whether a played-once animation has reached its last frame. */
    public final boolean isFinished() {
        return !loop && step >= sequence.length - 1;
    }

    /** Draws the animation's current frame at x, y, flipped by the transform bits. */
    public final void draw(Graphics g, int x, int y, int transform) {
        drawFrame(g, sequence[step], x, y, transform);
    }
}
