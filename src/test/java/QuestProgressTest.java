/*
 * Checks how a quest reacts to goal progress and when it counts as complete. The quest is built by
 * hand, not read from the wire. Phone.start runs once before the tests. quest() gives each test
 * one goal of target 5 at 1 of 3. The tests then call updateGoalProgress and isComplete directly
 * and assert on the goal and on GameState.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestProgressTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /**
     * Every test starts from the same goal: quest 7, target 5, "wolf", 1 of 3 done.
     */
    static Quest quest(QuestGoal goal) {
        Quest q = new Quest();
        q.id = 7;
        goal.targetId = 5;
        goal.name = "wolf";
        goal.current = 1;
        goal.required = 3;
        q.goals.addElement(goal);
        return q;
    }

    @Test
    public void aRisingCountMarksTheGoalAndTracksTheQuest() {
        QuestGoal goal = new QuestGoal(null, (byte) 0);
        Quest q = quest(goal);
        // The panels, the tracked list and the flag are cleared, and a confirm dialog is opened,
        // so the test can see a progress update close it.
        GameState.resetPanels();
        GameState.trackedQuests.removeAllElements();
        GameState.questUpdated = false;
        GameState.showConfirm(9, "t", "open", 4);
        // Goal type 0, target 5, count 2: the count rises from 1 to 2. So the goal is marked, the
        // quest is flagged and tracked, and the dialog closes.
        q.updateGoalProgress((byte) 0, 5, 2, true);
        assertEquals(2, goal.current);
        assertTrue(goal.updated);
        assertTrue(GameState.questUpdated);
        assertTrue(GameState.trackedQuests.contains(q));
        assertFalse(GameState.isDialogOpen());
        goal.updated = false;
        // A count of 1, below the current 2, is still stored, but the goal is not marked.
        q.updateGoalProgress((byte) 0, 5, 1, true);
        assertEquals(1, goal.current);
        assertFalse(goal.updated);
        // A wrong goal type (2) or a wrong target (6) leaves the count at 1. The tracked list
        // still holds one entry, so tracking again adds no duplicate.
        q.updateGoalProgress((byte) 2, 5, 2, true);
        q.updateGoalProgress((byte) 0, 6, 2, true);
        assertEquals(1, goal.current);
        assertEquals(1, GameState.trackedQuests.size());
    }

    @Test
    public void aQuestIsCompleteWhenEveryGoalIsReachedAndItsTriggerIsOne() {
        QuestGoal goal = new QuestGoal(null, (byte) 0);
        Quest q = quest(goal);
        // At 1 of 3 the quest is not complete, even with trigger 1. At 3 of 3 it is, but only
        // while the trigger is 1.
        q.trigger = 1;
        assertFalse(q.isComplete());
        goal.current = 3;
        assertTrue(q.isComplete());
        q.trigger = 2;
        assertFalse(q.isComplete());
    }
}
