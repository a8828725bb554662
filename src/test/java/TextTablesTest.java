import static org.junit.Assert.*;

import org.junit.Test;

public class TextTablesTest {

    @Test
    public void eachLookUpReadsItsOwnTable() {
        assertEquals("确定", GameState.getText(283));
        assertEquals("确定", GameState.getText(0, 4));
        assertEquals("提示", GameState.getLabel(177));
        assertEquals("询问我", GameState.getExtraString(310));
        assertEquals("生命", GameState.getText(2, 1326));
        // An id a table does not hold reads as no text.
        assertEquals("", GameState.getText(0, 99999));
    }

    @Test
    public void aBackslashNStandsForALineBreak() {
        String about = GameState.getText(0, 233);
        assertTrue(about.indexOf('\n') > 0);
        assertTrue(about.indexOf("\\n") < 0);
        // MenuScreen puts the version after the fourth character when it is text 406.
        assertEquals(GameState.getText(406), String.valueOf(about.charAt(3)));
    }
}
