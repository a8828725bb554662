/**
 * One article of the shop catalogue: the item, its category and its texts.
 */
public final class ShopEntry {
    public short itemId;
    /** The category (one of ShopData.ids). */
    public byte kind;
    public String name;
    public String desc;
    public String extra;
}
