/**
 * The colour numbers the server sends with the character data, kept as it sends them.
 */
final class ColorTable {
    static int[] colors;
    static int[] reverseColors;
}
