/**
 * The stat table popup (28): six rows, each a label ([row][0]) and a value ([row][1]); the fifth
 * value is the total of the first four.
 */
public final class StatScreen {
    public static String[][] values = new String[6][2];
}
