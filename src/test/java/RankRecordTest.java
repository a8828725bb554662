/*
 * Drives the rankings screen (70) one key at a time. The wire harness records the frames the
 * screen sends. The rows, the pairs, the cursor and the scroll are static, so the test sets them
 * by hand before opening the screen. press() holds a key for one update and then paints.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/** The rankings (screen 70): the cursor wraps, left and right turn the rankings, OK sends the chosen row's id. */
public class RankRecordTest extends LoopCase {

    static void press(int mask) {
        // The mask is cleared after the update, so the paint and the next press see no key held.
        GameState.keyState = mask;
        RankRecord.update();
        GameState.keyState = 0;
        RankRecord.paint(GameState.bufferGraphics);
    }

    static RankRecord row(int id) {
        RankRecord r = new RankRecord();
        r.id = id;
        r.name = "n" + id;
        return r;
    }

    @Test
    public void theCursorWrapsTheRankingsTurnAndOkSendsTheChosenRowsId() throws Exception {
        Wire wire = new Wire();
        try {
            GameState.resetPanels();
            RankRecord.mainEntries = new Vector();
            // Twelve rows, ids 100 to 111, so the list can scroll.
            for (int i = 0; i < 12; i++) {
                RankRecord.mainEntries.addElement(row(100 + i));
            }
            // One key and value pair, for the ranking that left shows.
            RankRecord.pairKeys = new Vector();
            RankRecord.pairKeys.addElement("k");
            RankRecord.pairValues = new Vector();
            RankRecord.pairValues.addElement("v");
            RankRecord.selectedIndex = 0;
            RankRecord.scrollOffset = 0;
            GameState.openScreen(70);
            RankRecord.refresh(1);
            // Up from row 0 wraps to row 11. The scroll moves just far enough that row 11 is the
            // last row shown.
            press(GameState.UP_KEYS);
            assertEquals(11, RankRecord.selectedIndex);
            assertEquals(11 - RankRecord.ROWS + 1, RankRecord.scrollOffset);
            // Down from row 11 wraps to row 0, then moves to row 1. The scroll returns to 0.
            press(GameState.DOWN_KEYS);
            press(GameState.DOWN_KEYS);
            assertEquals(1, RankRecord.selectedIndex);
            assertEquals(0, RankRecord.scrollOffset);
            // OK sends 2604 with the chosen row's id, 101, as an int from index 1.
            press(GameState.OK_KEYS);
            int[] f = wire.next();
            assertEquals(2604, f[0]);
            assertEquals(101, Wire.intAt(f, 1));
            // Left from the main ranking shows the pairs, right comes back round to it.
            press(GameState.LEFT_KEYS);
            // Changing the ranking also puts the cursor back on row 0.
            assertEquals(3, RankRecord.shown);
            assertEquals(0, RankRecord.selectedIndex);
            press(GameState.RIGHT_KEYS);
            assertEquals(1, RankRecord.shown);
            press(GameState.BACK_KEY);
            assertFalse(GameState.isScreenOpen(70));
        } finally {
            // The wire is closed even when an assertion fails.
            wire.close();
        }
    }
}
