/*
 * Checks how ItemDef.sharedCooldown spreads over the bag. An item whose def has cooldown 0 takes
 * the shared value in seconds, so 2 gives 2000. A def of its own keeps it, so 5 gives 5000.
 * cooldowns.start sets expireTime only on items with that key and no own cooldown, and refresh
 * applies a new shared value and clears the running time. The bag, the secondary list, the defs
 * and sharedCooldown are global, so they are restored in finally.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CooldownsTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static ItemDef def(int id, long cooldown) {
        ItemDef d = new ItemDef();
        d.id = id;
        d.cooldown = cooldown;
        ItemDef.all.addElement(d);
        return d;
    }

    private static Ability put(Inventory bag, int id, int key, int slot) {
        Ability a = new Ability();
        a.id = id;
        a.skillId = key;
        a.slot = (byte) slot;
        bag.putGoods(a, slot);
        return a;
    }

    @Test
    public void theSharedCooldownStartsOnlyOnItemsOfTheKeyWithoutTheirOwn() {
        Inventory saved = GameState.bag;
        Inventory savedSecondary = GameState.secondary;
        ItemDef.clearAll();
        try {
            def(3001, 0);
            def(3002, 5);
            ItemDef.sharedCooldown = 2;
            GameState.bag = new Inventory(0, 4, 0);
            // not the filtered view: putting into the bag leaves the other lists alone
            GameState.secondary = GameState.bag;
            // The three items are shared (key 0, no own cooldown), own (key 0, cooldown 5) and
            // other (key 7).
            Ability shared = put(GameState.bag, 3001, 0, 0);
            Ability own = put(GameState.bag, 3002, 0, 1);
            Ability other = put(GameState.bag, 3001, 7, 2);
            assertEquals(2000, shared.cooldown);
            assertEquals(5000, own.cooldown);

            // Only shared takes 1234: own has its own cooldown and other has key 7.
            GameState.cooldowns.start(0, 1234L);
            assertEquals(1234L, shared.expireTime);
            assertEquals(0L, own.expireTime);
            assertEquals(0L, other.expireTime);

            // After refresh, shared reads 3000 and its expireTime is back to 0.
            ItemDef.sharedCooldown = 3;
            GameState.cooldowns.refresh();
            assertEquals(3000, shared.cooldown);
            assertEquals(0L, shared.expireTime);
        } finally {
            GameState.bag = saved;
            GameState.secondary = savedSecondary;
            ItemDef.clearAll();
            ItemDef.sharedCooldown = 0;
        }
    }
}
