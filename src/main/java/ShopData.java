import java.util.Vector;

/**
 * The shop catalogue: its categories and its articles (ShopEntry).
 */
public final class ShopData {
    /** The articles of the catalogue shown last. */
    public static Vector items;

    /** The category ids and their names. */
    public int[] ids;
    public String[] names;
    public Vector entries = new Vector();
}
