import javax.microedition.lcdui.Graphics;

/**
 * The figure of a character drawn in the panels (equipment, role view): the figure sheet of its
 * profession, in the frame of its stage.
 */
public final class Avatar {
    SpriteSheet sheet;
    int frame;

    Avatar(byte profession, byte stage) {
        sheet = ImageCache.get(Enemy.FIGURE_SHEETS + (profession & 255));
        frame = stage & 255;
    }

    /** Draws the figure with its feet at x, y. */
    void draw(Graphics g, int x, int y, boolean facingLeft) {
        sheet.drawFrame(g, frame, x - sheet.frameWidth(frame) / 2, y - sheet.frameHeight(frame), facingLeft ? 1 : 0);
    }
}
