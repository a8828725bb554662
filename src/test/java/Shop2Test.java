import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class Shop2Test {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void theSlotPriceTableCarriesOnlyThePaidSlots() {
        BufferSlice in = new AbilityTest.Bytes().i8(2).i8(4).i32(100).i32(250).i8(9).slice();
        Shop2.readExtra(in);
        assertEquals(2, Shop2.freeCount);
        assertEquals(4, Shop2.totalCount);
        assertArrayEquals(new int[] {0, 0, 100, 250}, Shop2.values);
        assertEquals(10, in.size());
    }

    @Test
    public void aResetDropsTheGoodsTheMarkAndTheTitle() {
        Shop2 s = new Shop2();
        s.load(-1);
        assertNull(s.item);
        Shop2.entries.addElement(s);
        Shop2.highlightIndex = 0;
        Shop2.selectedIndex = 1;
        Shop2.title = "Stall";
        Shop2.reset(1);
        assertEquals(0, Shop2.entries.size());
        assertEquals(-1, Shop2.highlightIndex);
        assertEquals(0, Shop2.selectedIndex);
        assertNull(Shop2.title);
        assertEquals(1, Shop2.mode);
    }
}
