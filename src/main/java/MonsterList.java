/**
 * The last page of the monster list the server sent (handleMonsterList), row by row, and the
 * multiplier of the last list request.
 */
public final class MonsterList {
    public static int[] ids = new int[0];
    public static short[] flags = new short[0];
    public static String[] names = new String[0];
    public static String[] labels = new String[0];
    public static int[] levels = new int[0];
    public static int[] mps = new int[0];
    public static int[] hps = new int[0];
    public static byte[] kinds = new byte[0];
    public static byte[] extra1 = new byte[0];
    public static byte[] extra2 = new byte[0];
    public static long[] timeouts = new long[0];
    /** The multiplier sent with the last list request. */
    public static int mode;
}
