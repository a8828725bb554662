/**
 * A value of the player's that the game view shows as a bar (GameState.statBar, GameState.expBar),
 * set by the server's property updates.
 */
final class Gauge {
    /** The value shown. */
    int value;

    /** Takes a new value; the view is drawn again. */
    void setValue(int v) {
        value = v;
        GameState.repaintCount = 3;
    }
}
