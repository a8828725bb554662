import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The quests as the server sends them: a new quest (615, 616), its progress (632) and its removal (613). */
public class QuestTest {

    Wire wire;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.stopLoop();
    }

    @AfterClass
    public static void loop() {
        Phone.restartLoop();
    }

    @Before
    public void connect() throws Exception {
        GameState.resetPanels();
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.messages.removeAllElements();
        Enemy.target = null;
        wire = new Wire();
    }

    @After
    public void close() throws Exception {
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.resetPanels();
        wire.close();
    }

    static void le(ByteArrayOutputStream b, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write((int) (value >> 8 * i));
        }
    }

    /** A text after its length, in lengthBytes bytes. */
    static void text(ByteArrayOutputStream b, String s, int lengthBytes) throws Exception {
        byte[] t = s.getBytes("UTF-8");
        le(b, t.length, lengthBytes);
        b.write(t);
    }

    /**
     * Quest id "Wolves", trigger trigger, limited to seconds: a goal of killing 3 of target 5
     * ("wolf", 1 so far), with full an item goal and a bonus goal besides; reward "Elder" at 7
     * (8, 9); then the reward values 100 to 106, item "sword" to choose and "potion" given.
     */
    static byte[] quest(int id, int trigger, int seconds, boolean full) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, id, 2);
        le(b, 3, 2);
        le(b, 0, 1);
        le(b, 1, 1);
        le(b, 5, 4);
        le(b, 6, 4);
        text(b, "Wolves", 1);
        text(b, "a$b " + GameState.getText(711), 2);
        le(b, 1, 1);
        le(b, 5, 4);
        text(b, "wolf", 1);
        le(b, 1, 2);
        le(b, 3, 2);
        le(b, full ? 1 : 0, 1);
        if (full) {
            le(b, 900, 4);
            text(b, "fang", 1);
            le(b, 2, 2);
        }
        le(b, full ? 1 : 0, 1);
        if (full) {
            text(b, "gold", 2);
            le(b, 0, 2);
            le(b, 1, 2);
        }
        le(b, trigger, 1);
        le(b, seconds, 8);
        le(b, 2, 1);
        le(b, 1, 1);
        text(b, "Elder", 1);
        le(b, 1, 1);
        le(b, 2, 1);
        le(b, 7, 2);
        le(b, 8, 2);
        le(b, 9, 2);
        for (int i = 0; i < 7; i++) {
            le(b, 100 + i, 4);
        }
        le(b, 1, 1);
        le(b, 2, 1);
        le(b, 300, 2);
        text(b, "sword", 1);
        le(b, 1, 2);
        le(b, 301, 2);
        le(b, 1, 1);
        le(b, 3, 1);
        le(b, 400, 2);
        text(b, "potion", 1);
        le(b, 5, 2);
        return b.toByteArray();
    }

    /** The server sends a frame, then a ping; once the ping's latency is set the codec has taken the frame in. */
    void serve(int command, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 4 + body.length, 2);
        le(b, command, 2);
        b.write(body);
        le(b, 8, 2);
        le(b, -1, 2);
        le(b, 0, 4);
        GameState.latency = -1;
        wire.socket.getOutputStream().write(b.toByteArray());
        for (int i = 0; i < 500 && GameState.latency < 0; i++) {
            Thread.sleep(10);
            GameState.net.checkTimeout();
        }
    }

    /** A progress frame (632) of quest id: result, then what that result carries. */
    static byte[] progress(int id, int result, int[] shorts, int value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, id, 2);
        le(b, result, 1);
        for (int i = 0; i < shorts.length; i++) {
            le(b, shorts[i], 2);
        }
        if (value >= 0) {
            le(b, value, 1);
        }
        return b.toByteArray();
    }

    @Test
    public void aNewQuestIsReadInTheWiresOrderShownAsAcceptedAndTrackedWhenItHasATimeLimit() throws Exception {
        serve(615, quest(21, 1, 90, true));
        Quest q = Quest.findById(21);
        assertEquals(3, q.groupId);
        assertEquals("Wolves", q.title);
        // "$" breaks the line and the label 711 becomes class name 2.
        assertEquals("a\nb " + ClassTable.names[2], q.description);
        assertEquals(3, q.goals.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, ((Quest2) q.goals.elementAt(i)).type);
        }
        assertEquals("gold", ((Quest2) q.goals.elementAt(2)).name);
        assertEquals(2, ((Quest2) q.goals.elementAt(1)).required);
        assertEquals(90000, q.timeLimitMs);
        assertEquals(9, ((DialogLine) q.rewards.elementAt(0)).y);
        assertEquals(106, q.seventhReward);
        assertEquals("sword x 1@2@300", q.primaryItems.elementAt(0));
        assertEquals(301, GameMenu.shortValues[0]);
        assertEquals("potion x 5@3@400", q.secondaryItems.elementAt(0));
        assertTrue(q.isNew);
        assertTrue(GameState.trackedQuests.contains(q));
        assertEquals(68, GameState.currentScreen());
        assertEquals(q.description, GameState.questDesc);
    }

    @Test
    public void progressCompletesAQuestOnlyWithTriggerOneAndTheMessageNamesItAndItsFirstReward() throws Exception {
        serve(616, quest(31, 0, 0, false));
        serve(616, quest(32, 1, 0, false));
        assertFalse(Quest.findById(31).isNew);
        assertEquals(0, GameState.currentScreen());
        serve(632, progress(31, 0, new int[] {5}, 3));
        Quest q = Quest.findById(31);
        assertEquals(3, ((Quest2) q.goals.elementAt(0)).current);
        assertTrue(GameState.trackedQuests.contains(q));
        assertTrue(GameState.messages.isEmpty());
        serve(632, progress(31, 1, new int[] {1}, -1));
        String done = StringUtil.format(GameState.getText(718), "Wolves", "Elder");
        assertEquals(done, GameState.messages.lastElement());
        GameState.messages.removeAllElements();
        serve(632, progress(32, 0, new int[] {5}, 3));
        assertEquals(done, GameState.messages.lastElement());
        serve(632, progress(32, 2, new int[0], -1));
        assertTrue(Quest.findById(32).repeatable);
    }

    @Test
    public void aRemovedQuestLeavesTheQuestsAndTheTrackedOnes() throws Exception {
        serve(616, quest(41, 0, 30, false));
        assertEquals(1, GameState.trackedQuests.size());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 41, 2);
        serve(613, b.toByteArray());
        assertNull(Quest.findById(41));
        assertTrue(GameState.trackedQuests.isEmpty());
    }
}
