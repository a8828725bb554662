/*
 * Checks that Ability.read takes one item record, a 16-bit id and 8-bit slot before its body, from
 * a buffer and leaves what follows it. It also checks that Ability.update rewrites a record's body
 * while its id and slot stay, and that Inventory.compareStat marks the change of one stat between
 * two items.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbilityTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void aRecordIsReadWholeAndUpdatedInPlaceFromItsBody() {
        Bytes b = new Bytes().i16(30108).i8(3).body(5, 70, 9);
        // The extra byte 99 after the record must be left unread, so the size check below shows
        // read stopped at the record's end.
        b.i8(99);
        BufferSlice in = b.slice();
        Ability a = Ability.read(in);
        assertEquals(in.data.length - 1, in.size());
        assertEquals(30108, a.id);
        assertEquals(3, a.slot);
        assertEquals(5, a.count);
        assertEquals(20, a.maxStack);
        assertEquals("Sword", a.name);
        assertEquals(7, a.typeId);
        assertEquals(3, a.quality);
        assertTrue(a.isPetGear());
        assertTrue(a.hasUse((short) 1));
        assertEquals(120, a.price);
        assertEquals(30, a.levelReq);
        assertEquals(6, a.equipPos);
        assertEquals(900, a.score);
        assertEquals(70, a.durability);
        assertEquals(1500, a.cooldown);
        assertEquals(11, a.stat(11));
        assertEquals(9, a.stat(2));
        assertEquals(2, a.attrs.length);
        assertEquals(-3, a.attrs[1]);
        assertNull(a.description);

        // The update buffer has only a body, with no id or slot, yet count, durability and stat 2
        // change while id 30108 and slot 3 stay.
        Ability.update(new Bytes().body(7, 40, 12).slice(), a);
        assertEquals(30108, a.id);
        assertEquals(3, a.slot);
        assertEquals(7, a.count);
        assertEquals(40, a.durability);
        assertEquals(12, a.stat(2));
    }

    @Test
    public void theStatCompareAddsTheGroupsAndMarksTheCandidateUpOrDown() {
        Ability worn = Ability.read(new Bytes().i16(1).i8(0).body(1, 80, 10).slice());
        Ability better = Ability.read(new Bytes().i16(2).i8(1).body(1, 80, 10).slice());
        better.attributes[2] = new int[Ability.STATS];
        // Stat 2 is the sum over the groups: 10 from the body plus 4 here gives 14.
        better.attributes[2][2] = 4;
        assertEquals(14, better.stat(2));
        String up = "^g" + StatText.names[2] + ":" + (char) 8593 + "4^g ";
        String down = "^r" + StatText.names[2] + ":" + (char) 8595 + "4^r ";
        assertEquals(up, Inventory.compareStat(worn, better, 2, true));
        assertEquals(down, Inventory.compareStat(better, worn, 2, true));
        assertEquals("", Inventory.compareStat(worn, worn, 2, true));
        // With no worn item and false passed, the whole value 14 is shown with the up arrow and
        // without the stat's name.
        assertEquals("^g" + (char) 8593 + "14^g ", Inventory.compareStat(null, better, 2, false));
    }
}
