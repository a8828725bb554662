import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The chat as a player runs it: the lines received shown by channel on the chat screen, a line typed and said. */
public class ChatJobsTest extends WireCase {

    /** OK on the chat screen opens the text box; the player types text into it and confirms it. */
    static void say(String text) throws Exception {
        tickDialogs(GameState.OK_KEYS);
        Object d = null;
        for (int i = 0; i < 100 && !((d = Display.getDisplay(GameState.midlet).getCurrent()) instanceof Form); i++) {
            Thread.sleep(20);
        }
        Form form = (Form) d;
        ((TextField) form.get(0)).setString(text);
        GameState.activeScreen.commandAction(new Command("", Command.OK, 1), form);
        for (int i = 0; i < 100 && Display.getDisplay(GameState.midlet).getCurrent() == form; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theLinesOfAChannelShowOnTheChatScreenAndATypedLineIsSaidThere() throws Exception {
        ChatLog.clear();
        GameState.clearMessages();
        GameState.actionQueue = new ActionQueue();
        wire.serve(769, new Bytes().i8(1).i32(2001).text("Alice", 4).text("hello", 2).le(0, 8).bytes());
        wire.serve(769, new Bytes().i8(2).i32(2002).text("Bob", 4).text("team", 2).le(0, 8).bytes());
        ChatPanel.activeChannel = 0;
        // # in the world opens the chat; right shows the next channel.
        tick(2048);
        assertEquals(75, GameState.currentScreen());
        assertNull(ChatPanel.lines);
        tickDialogs(GameState.RIGHT_KEYS);
        assertArrayEquals(new String[] {"Alice: hello"}, ChatPanel.lines);
        tickDialogs(GameState.LEFT_KEYS);
        tickDialogs(GameState.LEFT_KEYS);
        assertEquals(9, ChatPanel.activeChannel);
        tickDialogs(GameState.RIGHT_KEYS);
        tickDialogs(GameState.RIGHT_KEYS);
        tickDialogs(GameState.RIGHT_KEYS);
        // An empty line is refused: nothing goes out and the message line asks for one.
        say("");
        assertEquals(GameState.getText(1272), GameState.messages.lastElement());
        say("hi all");
        int[] f = wire.next();
        assertEquals(769, f[0]);
        assertEquals(2, f[1]);
        assertEquals(0, Wire.intAt(f, 2));
        assertEquals('h', f[14]);
        assertEquals("hi all", ChatPanel.lines[ChatPanel.lines.length - 1]);
        tickDialogs(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
    }
}
