import javax.microedition.media.Player;

/**
 * The sound settings, music and effects; its one instance (GameState.settings) holds the display mode.
 */
public final class Settings {

    public static boolean musicOn = true;
    public static boolean effectsOn = true;
    /** The music playing, if any. */
    public static Player player;
    /** The display mode the item bar's action 13 switches and sends (1021): 0 not chosen yet, then 2 and 1 in turn. */
    public int displayMode;

    /** Stops the music. */
    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
