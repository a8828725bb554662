/*
 * Checks that answering a dialog sends the matching request frame to the local wire server, which
 * the test reads back with wire.next and checks value by value with Wire.intAt and Wire.shortAt.
 * Each test first sets the state the answer draws on: a pending challenge, an inviter, queued
 * actions, dialog items, list rows or a quest. It then opens a dialog or screen, drives it with
 * tickDialogs and key masks, and checks the frames that went out. The first value of each frame is
 * the request number, and the other values sit at fixed offsets after it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The answers of the dialogs go out as the requests that answer them, to a server on this machine. */
public class AnswersTest extends WireCase {

    /**
     * Menus are reset before each test so that a dialog left open by an earlier test cannot take
     * these ticks.
     */
    @Before
    public void noMenu() {
        GameState.resetMenus();
    }

    @Test
    public void aDuelIsAcceptedOrRefusedForTheWaitingChallenge() throws Exception {
        Enemy challenger = new Enemy();
        challenger.id = 71;
        Enemy accepter = new Enemy();
        accepter.id = 72;
        // A kind-3 confirm answers for this stored pair: frame 1260 holds the answer at f[1], 2
        // for OK and 3 for back, then the challenger id 71 at offset 2 and the accepter id 72 at
        // offset 6.
        Enemy.setPendingChallenge(challenger, accepter);
        GameState.showConfirm(3, "t", "duel?", 4, 30000L);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(1260, f[0]);
        assertEquals(2, f[1]);
        assertEquals(71, Wire.intAt(f, 2));
        assertEquals(72, Wire.intAt(f, 6));
        // The same confirm is shown again and refused with BACK, so the frame carries 3 in place
        // of 2.
        GameState.showConfirm(3, "t", "duel?", 4, 30000L);
        tickDialogs(GameState.BACK_KEY);
        f = wire.next();
        assertEquals(1260, f[0]);
        assertEquals(3, f[1]);
    }

    @Test
    public void aTeamInvitationIsAnsweredWithTheInviterAndItsKeyAndRefusedWhenItRunsOut() throws Exception {
        // The inviter id goes out at offset 1 and the seed at offset 5, with the answer at offset
        // 9: 1 when accepted.
        GameState.inviterId = 500;
        GameState.inviterSeed = 9;
        GameState.showConfirm(1, "t", "join?", 4, 30000L);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(1054, f[0]);
        assertEquals(500, Wire.intAt(f, 1));
        assertEquals(9, Wire.intAt(f, 5));
        assertEquals(1, Wire.intAt(f, 9));
        // A 40 ms limit and an 80 ms sleep let the dialog run out, and a tick with no key then
        // sends the refusal, 0 at offset 9.
        GameState.showConfirm(1, "t", "join?", 4, 40L);
        Thread.sleep(80);
        tickDialogs(0);
        f = wire.next();
        assertEquals(1054, f[0]);
        assertEquals(0, Wire.intAt(f, 9));
    }

    @Test
    public void queuedInvitationAnswersGoOutInTurnWithTheNextTick() throws Exception {
        // An answer is queued before the dialog. After OK, a second, empty tick is needed. The
        // queued 300 with byte 3 goes out first, then the selected id 301 with answer 1.
        GameState.actionQueue.enqueue(300, (byte) 3);
        GameState.selectedId = 301;
        GameState.showConfirm(2, "t", "join?", 4, 30000L);
        tickDialogs(GameState.OK_KEYS);
        tickDialogs(0);
        int[] f = wire.next();
        assertEquals(809, f[0]);
        assertEquals(300, Wire.intAt(f, 1));
        assertEquals(3, f[5]);
        f = wire.next();
        assertEquals(809, f[0]);
        assertEquals(301, Wire.intAt(f, 1));
        assertEquals(1, f[5]);
    }

    @Test
    public void anNpcOptionAnswersItsDialogWithTheDialogsItemsAndABoxWithoutKeySendsNothing() throws Exception {
        // The alert shown over the NPC dialog is closed by the first OK and sends nothing. DOWN
        // then moves to the second option, and OK sends 3003 with dialog id 40, dialog 12, the
        // option value 6, the count 1 of dialogItems and its item 7.
        GameState.dialogId = 40;
        GameState.dialogItems = new int[] {7};
        GameState.showDialog(12, "npc", "hello", new String[] {"a", "b"}, new int[] {5, 6}, new byte[2], 0L, null,
            (byte) 0);
        GameState.showAlert("only closes");
        tickDialogs(GameState.OK_KEYS);
        tickDialogs(GameState.DOWN_KEYS);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(3003, f[0]);
        assertEquals(40, Wire.intAt(f, 1));
        assertEquals(12, Wire.intAt(f, 5));
        assertEquals(6, Wire.intAt(f, 9));
        assertEquals(1, f[13]);
        assertEquals(7, Wire.intAt(f, 14));
    }

    @Test
    public void aListCommandAndAQuestAnswerCarryTheRowAndTheRewardChosen() throws Exception {
        // DOWN moves to the second row, so the row value 91 goes out at offset 13. Mode 2 is at
        // offset 1, the setItems value 33 at 5 and command id 8 at 9. Screen 56 is still current
        // afterwards.
        ListDialog.reset();
        ListDialog.mode = 2;
        ListDialog.setItems(new String[] {"c"}, new int[] {0}, 33);
        ListDialog.addRow(new String[] {"r0"}, 90);
        ListDialog.addRow(new String[] {"r1"}, 91);
        ListDialog.ids = new int[] {8, 0};
        ListDialog.labels = new String[] {"do", "close"};
        GameState.openScreen(56);
        tickDialogs(GameState.DOWN_KEYS);
        tickDialogs(GameState.OK_KEYS);
        tickDialogs(GameState.OK_KEYS);
        int[] f = wire.next();
        assertEquals(2504, f[0]);
        assertEquals(2, Wire.intAt(f, 1));
        assertEquals(33, Wire.intAt(f, 5));
        assertEquals(8, Wire.intAt(f, 9));
        assertEquals(91, Wire.intAt(f, 13));
        assertEquals(1, Wire.intAt(f, 17));
        assertEquals(56, GameState.currentScreen());

        // The quest answer carries lastSelected 88, quest id 15 as a short, displayState 4, and
        // rewardIds[selectedChoice], which is 302 at index 1. After the answer, screen 57 is no
        // longer open.
        QuestPanel.current.id = 15;
        QuestPanel.current.displayState = 4;
        QuestPanel.pendingMode = 0;
        QuestPanel.lastSelected = 88;
        GameMenu.rewardIds = new short[] {301, 302};
        GameState.openScreen(57);
        QuestPanel.setState(12);
        GameMenu.selectedChoice = 1;
        tickDialogs(GameState.OK_KEYS);
        f = wire.next();
        assertEquals(609, f[0]);
        assertEquals(88, Wire.intAt(f, 1));
        assertEquals(15, Wire.shortAt(f, 5));
        assertEquals(4, f[8]);
        assertEquals(302, Wire.shortAt(f, 10));
        assertFalse(GameState.isScreenOpen(57));
    }
}
