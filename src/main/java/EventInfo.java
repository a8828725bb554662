/**
 * The current event as the server describes it: whether it runs, its title, a value and two texts.
 */
public final class EventInfo {
    public static boolean running;
    public static String title;
    public static int value;
    public static String text1;
    public static String text2;
    /** The event page's state; 4 while an item's details are shown. */
    public static byte stage;
}
