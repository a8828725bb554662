/*
 * Tests ChatLog, which keeps lines per channel, and ChatPanel, which shows the lines of the active
 * channel together with its scroll index.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChatLogTest {

    @Test
    public void linesAreKeptByChannelWithChannelTenInTheSystemOne() {
        ChatLog.clear();
        // A line is stored as "name: text", or as the text alone when the name is empty. Lines of
        // channel 10 are read back under channel 6. A channel with no lines gives null, and so
        // does every channel after clear.
        ChatLog.addLine(1, 2, "Ann", "hi", 0L);
        ChatLog.addLine(0, 10, "", "system", 0L);
        assertArrayEquals(new String[] {"Ann: hi"}, ChatLog.lines(2));
        assertArrayEquals(new String[] {"system"}, ChatLog.lines(6));
        assertNull(ChatLog.lines(3));
        ChatLog.clear();
        assertNull(ChatLog.lines(2));
    }

    @Test
    public void aChannelKeepsItsNewestLines() {
        ChatLog.clear();
        // After LIMIT + 5 lines, the five oldest are dropped, so the kept lines run from line5 to
        // line LIMIT+4.
        for (int i = 0; i < ChatLog.LIMIT + 5; i++) {
            ChatLog.addLine(0, 1, "", "line" + i, 0L);
        }
        String[] lines = ChatLog.lines(1);
        assertEquals(ChatLog.LIMIT, lines.length);
        assertEquals("line5", lines[0]);
        assertEquals("line" + (ChatLog.LIMIT + 4), lines[lines.length - 1]);
    }

    @Test
    public void thePanelShowsTheLinesOfItsChannel() {
        ChatLog.clear();
        ChatPanel.addMessage(3, (byte) 4, "Bo", "one", 0L);
        ChatPanel.addMessage(3, (byte) 4, "Bo", "two", 0L);
        // With true and two lines, scrollIndex lands on 1, the last line. With false it stays at 0
        // after a third line. An empty channel, 5, gives null lines and scroll 0.
        ChatPanel.setActive(4, true);
        assertEquals(2, ChatPanel.lines.length);
        assertEquals(1, ChatPanel.scrollIndex);
        ChatPanel.scrollIndex = 0;
        ChatPanel.addMessage(3, (byte) 4, "Bo", "three", 0L);
        ChatPanel.setActive(4, false);
        assertEquals(3, ChatPanel.lines.length);
        assertEquals(0, ChatPanel.scrollIndex);
        ChatPanel.setActive(5, false);
        assertNull(ChatPanel.lines);
        assertEquals(0, ChatPanel.scrollIndex);
    }
}
