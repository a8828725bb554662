/*
 * Covers the string helpers used for market entries and frames: split with and without a field
 * limit, join, format, separator escaping, replace, a little-endian length stamp and a numeric
 * sort on one field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitAndJoinKeepAMarketEntry() {
        String[] f = StringUtil.split("7^2^Foo^Bar^10", "^", 5);
        assertArrayEquals(new String[] {"7", "2", "Foo", "Bar", "10"}, f);
        f[4] = "0";
        assertEquals("7^2^Foo^Bar^0", StringUtil.join(f));
        // Two separators in a row give an empty field rather than being merged.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.split("a$$b", "$"));
        // With a limit of 2 the last field keeps the rest of the text, separators included.
        assertArrayEquals(new String[] {"a", "b$c"}, StringUtil.split("a$b$c", "$", 2));
    }

    @Test
    public void textsAreFilledAndReplaced() {
        assertEquals("x=3 y=4", StringUtil.format("x=%s y=%s", "3", "4"));
        assertEquals("hi Bo!", StringUtil.format("hi %s!", "Bo"));
        assertEquals("a\nb\nc", StringUtil.escapeDollar("a$b$c", "$"));
        // Matches are replaced left to right without overlap, so each double space becomes one
        // dash.
        assertEquals("one-two-", StringUtil.replace("one  two  ", "  ", "-"));
    }

    @Test
    public void theFrameLengthIsStampedLittleEndian() {
        byte[] frame = new byte[300];
        StringUtil.writeLength(frame, 0, 260);
        // 260 is 1 * 256 + 4, so the low byte 4 comes first and the high byte 1 second.
        assertEquals(4, frame[0]);
        assertEquals(1, frame[1]);
    }

    @Test
    public void marketEntriesSortByLevel() {
        java.util.Vector v = new java.util.Vector();
        v.addElement("1^0^a^b^30");
        v.addElement("2^0^a^b^5");
        v.addElement("3^0^a^b^12");
        // Field 4 is compared as a number: 5, 12, 30; compared as text the order would have been
        // "12", "30", "5".
        StringUtil.sort(v, 0, v.size() - 1, 4);
        assertEquals("2^0^a^b^5", v.elementAt(0));
        assertEquals("3^0^a^b^12", v.elementAt(1));
        assertEquals("1^0^a^b^30", v.elementAt(2));
    }
}
