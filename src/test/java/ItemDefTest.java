/*
 * Tests ItemDef's static registry. It loads a count followed by records, looks definitions up by
 * id, and takes the first loaded one as the default. Parsing with false returns a definition
 * without replacing the registered one. Parsing with true replaces it but keeps its description.
 * It also covers removal by id and clearing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemDefTest {

    /** A definition record: id, name, icon, quantity, price, stock, cooldown, flags. */
    static Bytes record(Bytes b, int id, String name, int quantity) {
        // These flags, 128 | 2, go with the barSlot() of 2 and the isRestricted() expected below.
        return b.i32(id).str(name).i16(4).i32(quantity).i32(50).i32(9).i32(3000).i32(128 | 2);
    }

    @Test
    public void aLoadedListIsFoundByIdAndLosesWhatIsRemoved() {
        Bytes b = new Bytes().i16(2);
        record(record(b, 3001, "Potion", 6), 3002, "Elixir", 0);
        BufferSlice in = b.slice();
        ItemDef.load(in);
        // After loading, the slice's size() is expected to equal the whole buffer.
        assertEquals(in.data.length, in.size());
        assertEquals(2, ItemDef.all.size());
        ItemDef potion = ItemDef.findById(3001);
        assertEquals("Potion", potion.name);
        assertEquals(6, potion.quantity);
        assertEquals(2, potion.barSlot());
        assertTrue(potion.isRestricted());
        assertEquals(3001, ItemDef.defaultId());
        assertNull(ItemDef.findById(3003));

        potion.description = "heals";
        ItemDef shown = ItemDef.parse(record(new Bytes(), 3001, "Potion", 8).slice(), null, false);
        assertSame(potion, ItemDef.findById(3001));
        ItemDef again = ItemDef.parse(record(new Bytes(), 3001, "Potion", 9).slice(), null, true);
        assertSame(again, ItemDef.findById(3001));
        assertEquals("heals", again.description);
        assertEquals(8, shown.quantity);

        // Removing the first definition makes 3002 the default; removing the unknown 4000 leaves
        // one definition.
        ItemDef.removeById(3001);
        assertNull(ItemDef.findById(3001));
        assertEquals(3002, ItemDef.defaultId());
        ItemDef.removeById(4000);
        assertEquals(1, ItemDef.all.size());
        ItemDef.clearAll();
        assertEquals(0, ItemDef.defaultId());
    }
}
