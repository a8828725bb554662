/**
 * The item bar's side of the bag: the counts its items show.
 */
final class ShortcutBar {

    /** Sets the quantity the bar shows for item id (what the item bar editor offers). */
    static void setCount(int id, int count) {
        ItemDef item = ItemDef.findById(id);
        if (item != null) {
            item.quantity = count;
        }
    }
}
