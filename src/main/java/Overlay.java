import javax.microedition.lcdui.Graphics;

/**
 * Covers a box while its side is busy: dimmed, with running dots.
 */
final class Overlay {

    static void drawBusy(Graphics g, int x, int y, int w, int h) {
        Widgets.fillTranslucent(g, x, y, w, h, 0x90000000);
        int lit = GameState.frameCount / 3 % 4;
        for (int i = 0; i < 3; i++) {
            g.setColor(i < lit ? 0xE6BA39 : 0x5A3A12);
            g.fillRect(x + w / 2 - 10 + i * 8, y + h / 2 - 2, 4, 4);
        }
    }
}
