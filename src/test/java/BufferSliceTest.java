/*
 * Reads little-endian values from offset 2 of an array. Each read advances pos. size counts the 16
 * bytes read, while pos counts from the array start and ends at 18.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BufferSliceTest {

    @Test
    public void numbersAndTextsReadLittleEndianAndCountWhatWasRead() {
        byte[] data = {9, 9, (byte) 0xFE, (byte) 0xFF, 0x34, 0x12, 1, 0, 0, (byte) 0x80, 2, 0, 'h', 'i', 3, 'a', 'b', 'c'};
        BufferSlice s = new BufferSlice(data, 2);
        assertEquals(-2, s.readShort());
        assertEquals(0x1234, s.readUnsignedShort());
        assertEquals(0x80000001, s.readInt());
        assertEquals("hi", s.readUtf());
        assertEquals("abc", s.readString(0, s.readByte()));
        assertEquals(16, s.size());
        assertEquals(18, s.pos);
    }
}
