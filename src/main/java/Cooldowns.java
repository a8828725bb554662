/**
 * The cooldowns of the bag's items, taken from the item definitions the item bar uses.
 */
final class Cooldowns {

    /**
     * Gives the bag's stack of item id the cooldown of its definition (its own or the shared
     * one) and its last use, in milliseconds as the bag draws them.
     */
    static void refresh(int id) {
        ItemDef item = ItemDef.findById(id);
        Ability goods = GameState.bag.findById(id);
        if (item != null && goods != null) {
            goods.cooldown = (item.hasOwnCooldown() ? item.cooldown : ItemDef.sharedCooldown) * 1000L;
            goods.expireTime = item.lastUsed * 1000L;
        }
    }

    /**
     * The shared cooldown starts at time for the items used with number key: every bag item with
     * that number whose definition has no cooldown of its own counts from then (expireTime, the
     * time the bag draws the cooldown from).
     */
    void start(int key, long time) {
        Inventory bag = GameState.bag;
        for (int i = 0; bag != null && i < bag.capacity; i++) {
            Ability a = bag.get(i, false);
            ItemDef item = a == null ? null : ItemDef.findById(a.id);
            if (item != null && a.skillId == key && !item.hasOwnCooldown()) {
                a.expireTime = time;
            }
        }
    }

    /** Gives every item of the bag its cooldown again, from the item definitions. */
    void refresh() {
        Inventory bag = GameState.bag;
        for (int i = 0; bag != null && i < bag.capacity; i++) {
            Ability a = bag.get(i, false);
            if (a != null) {
                refresh(a.id);
            }
        }
    }
}
