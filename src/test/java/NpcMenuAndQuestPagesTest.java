import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The requests the NPC's menu and the quests join: the menu's trade row asks for the NPC's shop,
 * a quest that comes takes its item goals' counts from the bag, and the quest pages open sorted.
 */
public class NpcMenuAndQuestPagesTest extends WireCase {

    Inventory keptBag;

    @Before
    public void clean() {
        keptBag = GameState.bag;
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        Enemy.target = null;
    }

    @After
    public void close() {
        GameState.bag = keptBag;
        Quest.clearAll();
        GameState.trackedQuests.removeAllElements();
        GameState.menuOpen = false;
        GameState.hideLoading();
        GameState.resetPanels();
    }

    @Test
    public void theNpcMenusTradeRowAsksForItsShopWhichOpens() throws Exception {
        // The NPC's menu asked for (607) comes with flag 3: no rows of its own, the menu's value
        // 4001, no commands, then the trade row.
        GameState.waitForResponse();
        wire.serve(607, new Bytes().i8(3).text("Goods", 2).i8(0).i32(4001).i8(0).bytes());
        assertEquals(20002, GameState.menuActions[0]);
        tickDialogs(65536);
        int[] f = wire.next();
        assertEquals(952, f[0]);
        assertEquals(0, f[1]);
        assertEquals(4001, Wire.intAt(f, 2));
        assertEquals(1, f[6]);
        assertEquals(0, Wire.intAt(f, 7));
        // 950 kind 0: the shop's header with one tab opens the shop (screen 47, mode 2).
        wire.serve(950, new Bytes().i8(0).i8(0).i16(0).i8(0).i16(0).text("Merchant", 4).text("", 4).i8(1)
            .text("Potions", 4).i32(7).i32(0).bytes());
        assertEquals(47, GameState.currentScreen());
        assertEquals(2, GameState.screenMode);
        assertEquals("Potions", Inventory.tabTexts[0]);
    }

    @Test
    public void aQuestThatComesCountsItsItemGoalFromTheBag() throws Exception {
        Inventory bag = new Inventory(0, 4, 0);
        Ability fang = new Ability();
        fang.id = 900;
        fang.count = 2;
        bag.putGoods(fang, 0);
        GameState.bag = bag;
        wire.serve(616, QuestTest.quest(61, 0, 0, true));
        QuestGoal goal = (QuestGoal) Quest.findById(61).goals.elementAt(1);
        assertEquals(900, goal.targetId);
        assertEquals(2, goal.current);
    }

    @Test
    public void theQuestPagesOpenWithTheQuestsSortedByTheirKind() throws Exception {
        byte[] side = QuestTest.quest(71, 0, 0, false);
        byte[] main = QuestTest.quest(72, 0, 0, false);
        // The kind follows the id, the group and the flags: 0 the main quests.
        main[5] = 0;
        wire.serve(616, side);
        wire.serve(616, main);
        assertEquals(71, ((Quest) Quest.quests.elementAt(0)).id);
        // The shortcut bar's slot 1 holds action 0, the quests: its digit opens their pages.
        Bytes grid = new Bytes();
        for (int i = 0; i < 16; i++) {
            grid.i32(i == 0 ? 536870912 : -1);
        }
        wire.serve(1224, grid.bytes());
        GameState.shortcutRow = 0;
        tick(2);
        assertEquals(57, GameState.currentScreen());
        assertEquals(72, ((Quest) Quest.quests.elementAt(0)).id);
    }
}
