/**
 * The stat table popup (28): six rows, each a label ([row][0]) and a value ([row][1]); the fifth
 * value is the total of the first four.
 */
public final class StatScreen {
    public static String[][] values = new String[6][2];

    static {
        // The four attributes (role rows 1335 to 1338), their total and the points left to give.
        String[] labels = {GameState.getText(2, 1335), GameState.getText(2, 1336), GameState.getText(2, 1337),
            GameState.getText(2, 1338), GameState.getText(0, 466), GameState.getText(2, 1361)};
        for (int i = 0; i < 6; i++) {
            values[i][0] = labels[i];
        }
    }
}
