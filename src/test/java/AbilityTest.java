import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbilityTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /** Little-endian record bytes, as the server sends them. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes i8(int v) {
            out.write(v);
            return this;
        }

        Bytes i16(int v) {
            return i8(v).i8(v >> 8);
        }

        Bytes i32(int v) {
            return i16(v).i16(v >> 16);
        }

        Bytes str(String s) {
            byte[] b = s.getBytes();
            i8(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        /** A record body: count, durability and the stat 2 of group 1 as given. */
        Bytes body(int count, int durability, int stat2) {
            i16(count).i16(20).str("Sword").i16(7).i8(3).i32(0x4000).i8(1).i16(1).i16(5)
                .i32(120).i32(60).i8(2).i16(30).i16(25).i8(4).i8(6).i8(2).i32(900)
                .i16(durability).i16(80).i8(1).i32(77).i32(1500);
            // Two stats: number 11 of group 0, number 2 of group 1; then two extended attributes.
            i8(2).i8(11).i32(11).i8(1 << 6 | 2).i32(stat2);
            return i8(2).i32(4).i32(-3);
        }

        BufferSlice slice() {
            return new BufferSlice(out.toByteArray());
        }
    }

    @Test
    public void aRecordIsReadWholeAndUpdatedInPlaceFromItsBody() {
        Bytes b = new Bytes().i16(30108).i8(3).body(5, 70, 9);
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
        better.attributes[2] = new int[37];
        better.attributes[2][2] = 4;
        assertEquals(14, better.stat(2));
        String up = "^g" + StatText.names[2] + ":" + (char) 8593 + "4^g ";
        String down = "^r" + StatText.names[2] + ":" + (char) 8595 + "4^r ";
        assertEquals(up, Inventory.compareStat(worn, better, 2, true));
        assertEquals(down, Inventory.compareStat(better, worn, 2, true));
        assertEquals("", Inventory.compareStat(worn, worn, 2, true));
        assertEquals("^g" + (char) 8593 + "14^g ", Inventory.compareStat(null, better, 2, false));
    }
}
