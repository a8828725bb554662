import java.util.Vector;

/**
 * Loads a level: the map's size and its entry points from the text resource /level<n>.txt
 * ("width height" on the first line, then "x y" of each entry point), or a 480 by 480 map with
 * one entry point in its middle when the level has no data; then puts the player at an entry.
 */
public final class LevelLoader {
    /** The entry points of the level loaded. */
    int[] entryX = {240};
    int[] entryY = {240};

    /** Loads level and puts the player at its entry point number entry. */
    void load(int level, int entry) {
        Vector lines = GameState.readLines("/level" + level + ".txt");
        int width = 480;
        int height = 480;
        int[] xs = {240};
        int[] ys = {240};
        if (lines.size() > 0) {
            int[] size = numbers((String) lines.elementAt(0));
            width = size[0];
            height = size[1];
            xs = new int[lines.size() - 1];
            ys = new int[xs.length];
            for (int i = 0; i < xs.length; i++) {
                int[] point = numbers((String) lines.elementAt(i + 1));
                xs[i] = point[0];
                ys[i] = point[1];
            }
        }
        GameState.worldWidth = width;
        GameState.worldHeight = height;
        entryX = xs;
        entryY = ys;
        GameState.currentLevel = level;
        if (GameState.player != null) {
            placeAt(GameState.player, entry);
            Enemy.resetView();
        }
        GameState.levelReady = true;
    }

    /** Puts obj at the entry point number entry (the first one for a number the level lacks). */
    void placeAt(BaseScreen obj, int entry) {
        if (entry < 0 || entry >= entryX.length) {
            entry = 0;
        }
        if (entryX.length > 0) {
            obj.place(obj.zoneId, entryX[entry], entryY[entry], obj.dir);
        }
    }

    /** The two numbers of a line "a b". */
    private static int[] numbers(String line) {
        line = line.trim();
        int space = line.indexOf(' ');
        return new int[] {Integer.parseInt(line.substring(0, space).trim()),
            Integer.parseInt(line.substring(space + 1).trim())};
    }
}
