/*
 * Feeds quest frames through the wire harness and checks what lands in Quest and GameState. 615
 * and 616 add a quest, 632 reports progress on it and 613 removes it. quest() builds the add frame
 * field by field, and progress() builds the progress frame. The quests, the tracked list and the
 * messages are static, so each test starts with them empty. The tests also end with the quests and
 * the tracked list empty and the panels reset.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The quests as the server sends them: a new quest (615, 616), its progress (632) and its removal (613). */
public class QuestTest extends WireCase {

    @Before
    public void noQuests() {
        // Messages and the target are cleared too, because the progress test asserts that no
        // message was added.
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.messages.removeAllElements();
        Enemy.target = null;
    }

    @After
    public void close() {
        // The panels are reset because a 615 frame opens screen 68.
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.resetPanels();
    }

    /**
     * Quest id "Wolves", trigger trigger, limited to seconds: a goal of killing 3 of target 5
     * ("wolf", 1 so far), with full an item goal and a bonus goal besides; reward "Elder" at 7
     * (8, 9); then the reward values 100 to 106, item "sword" to choose and "potion" given.
     */
    static byte[] quest(int id, int trigger, int seconds, boolean full) {
        // The second field is read back as groupId (3). The description holds "$" and label 711
        // for the reader to turn into a line break and a class name.
        Bytes b = new Bytes().i16(id).i16(3).i8(0).i8(1).i32(5).i32(6);
        b.text("Wolves", 1).text("a$b " + GameState.getText(711), 2);
        // The first goal: a count of 1, then target 5, "wolf", 1 done of 3 required.
        b.i8(1).i32(5).text("wolf", 1).i16(1).i16(3);
        // This flag byte decides whether an item goal follows. The second flag does the same for
        // the bonus goal. Both follow full, so a quest has 3 goals or 1.
        b.i8(full ? 1 : 0);
        if (full) {
            b.i32(900).text("fang", 1).i16(2);
        }
        b.i8(full ? 1 : 0);
        if (full) {
            b.text("gold", 2).i16(0).i16(1);
        }
        // The trigger, then the time limit as an 8-byte little-endian value. 90 seconds is read
        // back as 90000 ms.
        b.i8(trigger).le(seconds, 8);
        // One reward line, "Elder", with 7, 8 and 9. The test reads 9 back as its y.
        b.i8(2).i8(1).text("Elder", 1).i8(1).i8(2).i16(7).i16(8).i16(9);
        // Seven reward values, 100 to 106. The last one, 106, is read as seventhReward.
        for (int i = 0; i < 7; i++) {
            b.i32(100 + i);
        }
        // One item to choose: kind 2, id 300, "sword", count 1. The reader stores it as "sword x
        // 1@2@300" and puts 301 into GameMenu.rewardIds.
        b.i8(1).i8(2).i16(300).text("sword", 1).i16(1).i16(301);
        b.i8(1).i8(3).i16(400).text("potion", 1).i16(5);
        return b.bytes();
    }

    /** A progress frame (632) of quest id: result, then what that result carries. */
    static byte[] progress(int id, int result, int[] shorts, int value) {
        // A negative value leaves out the trailing byte. For example, result 1 carries one short
        // and no byte.
        Bytes b = new Bytes().i16(id).i8(result);
        for (int i = 0; i < shorts.length; i++) {
            b.i16(shorts[i]);
        }
        if (value >= 0) {
            b.i8(value);
        }
        return b.bytes();
    }

    @Test
    public void aNewQuestIsReadInTheWiresOrderShownAsAcceptedAndTrackedWhenItHasATimeLimit() throws Exception {
        // Quest 21 comes with trigger 1, a 90-second limit and all three goals.
        wire.serve(615, quest(21, 1, 90, true));
        Quest q = Quest.findById(21);
        assertEquals(3, q.groupId);
        assertEquals("Wolves", q.title);
        // "$" breaks the line and the label 711 becomes class name 2.
        assertEquals("a\nb " + ClassTable.names[2], q.description);
        assertEquals(3, q.goals.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, ((QuestGoal) q.goals.elementAt(i)).type);
        }
        assertEquals("gold", ((QuestGoal) q.goals.elementAt(2)).name);
        assertEquals(2, ((QuestGoal) q.goals.elementAt(1)).required);
        assertEquals(90000, q.timeLimitMs);
        assertEquals(9, ((DialogLine) q.rewards.elementAt(0)).y);
        assertEquals(106, q.seventhReward);
        assertEquals("sword x 1@2@300", q.primaryItems.elementAt(0));
        assertEquals(301, GameMenu.rewardIds[0]);
        assertEquals("potion x 5@3@400", q.secondaryItems.elementAt(0));
        // A 615 quest is marked new, is tracked because it has a time limit, and opens screen 68
        // on its description.
        assertTrue(q.isNew);
        assertTrue(GameState.trackedQuests.contains(q));
        assertEquals(68, GameState.currentScreen());
        assertEquals(q.description, GameState.questDesc);
    }

    @Test
    public void progressCompletesAQuestOnlyWithTriggerOneAndTheMessageNamesItAndItsFirstReward() throws Exception {
        // Quests sent with 616 are not marked new and open no screen.
        wire.serve(616, quest(31, 0, 0, false));
        wire.serve(616, quest(32, 1, 0, false));
        assertFalse(Quest.findById(31).isNew);
        assertEquals(0, GameState.currentScreen());
        // Result 0 with target 5 and count 3 fills the goal. Quest 31 has trigger 0, so it stays
        // uncompleted and no message is added.
        wire.serve(632, progress(31, 0, new int[] {5}, 3));
        Quest q = Quest.findById(31);
        assertEquals(3, ((QuestGoal) q.goals.elementAt(0)).current);
        assertTrue(GameState.trackedQuests.contains(q));
        assertTrue(GameState.messages.isEmpty());
        // Result 1 completes quest 31 anyway. Text 718 is filled with the title and the first
        // reward's name.
        wire.serve(632, progress(31, 1, new int[] {1}, -1));
        String done = StringUtil.format(GameState.getText(718), "Wolves", "Elder");
        assertEquals(done, GameState.messages.lastElement());
        GameState.messages.removeAllElements();
        // Quest 32 has trigger 1, so reaching 3 of 3 completes it with the same message.
        wire.serve(632, progress(32, 0, new int[] {5}, 3));
        assertEquals(done, GameState.messages.lastElement());
        // Result 2 carries no fields and marks the quest repeatable.
        wire.serve(632, progress(32, 2, new int[0], -1));
        assertTrue(Quest.findById(32).repeatable);
        // A quest with no reward completes, as 632 reports it, without a message and without failing.
        wire.serve(616, quest(33, 1, 0, false));
        Quest q33 = Quest.findById(33);
        // The rewards are emptied first, so completing leaves no message.
        q33.rewards.removeAllElements();
        GameState.messages.removeAllElements();
        q33.updateGoalProgress((byte) 0, 5, 3, true);
        q33.notifyCompletion();
        assertTrue(GameState.messages.isEmpty());
    }

    @Test
    public void aRemovedQuestLeavesTheQuestsAndTheTrackedOnes() throws Exception {
        // A 30-second limit is enough to track the quest, even though it came with 616.
        wire.serve(616, quest(41, 0, 30, false));
        assertEquals(1, GameState.trackedQuests.size());
        // 613 carries only the quest id, as a short.
        wire.serve(613, new Bytes().i16(41).bytes());
        assertNull(Quest.findById(41));
        assertTrue(GameState.trackedQuests.isEmpty());
    }
}
