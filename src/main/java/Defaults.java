/**
 * The default choice of each setting key (0 to 7), what the settings fall back to.
 */
public final class Defaults {

    public static int[] values = new int[8];
}
