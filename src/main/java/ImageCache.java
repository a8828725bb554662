import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The sprite sheets by id, each made once on first use from the frame sizes in /frames.txt.
 * A line there is "sheet frame width height", then x y w h of each rectangle marked in the frame;
 * frame -1 gives the size of the frames a sheet does not list.
 */
final class ImageCache {
    static Hashtable sheets = new Hashtable();
    /** The lines of frames.txt as numbers, read on the first get. */
    static Vector frameLines;

    /** The sheet with this id. */
    static SpriteSheet get(int id) {
        Integer key = new Integer(id);
        SpriteSheet sheet = (SpriteSheet) sheets.get(key);
        if (sheet == null) {
            sheet = new SpriteSheet(id);
            if (frameLines == null) {
                frameLines = GameState.readNumbers("/frames.txt");
            }
            int count = 0;
            for (int i = 0; i < frameLines.size(); i++) {
                int[] record = (int[]) frameLines.elementAt(i);
                if (record[0] == id && record[1] >= count) {
                    count = record[1] + 1;
                }
            }
            sheet.frames = new int[count][];
            for (int i = 0; i < frameLines.size(); i++) {
                int[] record = (int[]) frameLines.elementAt(i);
                if (record[0] != id) {
                    continue;
                }
                if (record[1] < 0) {
                    sheet.defaultWidth = record[2];
                    sheet.defaultHeight = record[3];
                } else {
                    int[] frame = new int[record.length - 2];
                    System.arraycopy(record, 2, frame, 0, frame.length);
                    sheet.frames[record[1]] = frame;
                }
            }
            sheets.put(key, sheet);
        }
        return sheet;
    }

    /**
     * The image /sprite<name>.png, or a blank (transparent) placeholder of width by height when
     * the art is absent.
     */
    static Image loadImage(String name, int width, int height) {
        try {
            return Image.createImage("/sprite" + name + ".png");
        } catch (Exception e) {
            return Image.createRGBImage(new int[Math.max(width, 1) * Math.max(height, 1)],
                Math.max(width, 1), Math.max(height, 1), true);
        }
    }
}
