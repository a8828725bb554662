/*
 * Checks the world objects apart from any server: timed and stepwise movement, the lookups by id
 * in the player, monster and NPC lists and removal from them, buffs replacing by type, markers
 * equal by position, the setters of list entries, skill cooldowns and look tables read from text.
 * The lists are shared statics and are emptied after the class.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @AfterClass
    public static void clear() {
        BaseScreen.players.removeAllElements();
        BaseScreen.monsters.removeAllElements();
        BaseScreen.npcs.removeAllElements();
    }

    @Test
    public void anObjectWalksToItsDestinationInTheTicksOfTheDuration() {
        StatusPanel monster = new StatusPanel();
        monster.place(1, 0, 0, 0);
        // A duration of five ticks: after four updates the monster is short of x 40, and the fifth
        // puts it exactly on 40, 20.
        monster.moveTo(40, 20, 5 * GameState.TICK_MS);
        for (int i = 0; i < 4; i++) {
            monster.update();
        }
        assertTrue(monster.posX < 40);
        monster.update();
        assertEquals(40, monster.posX);
        assertEquals(20, monster.posY);
        // The tile follows the position: tileX is posX divided by the tile size.
        assertEquals(40 / BaseScreen.TILE, monster.tileX);
        // Once at the destination, further updates leave it there.
        monster.update();
        assertEquals(40, monster.posX);

        // With a duration of 0 the monster moves one WALK_STEP per update toward the target
        // instead.
        monster.moveTo(40 + 10 * BaseScreen.WALK_STEP, 20, 0);
        monster.update();
        assertEquals(40 + BaseScreen.WALK_STEP, monster.posX);
        // Clearing the path halts it where it stands.
        monster.clearPath();
        monster.update();
        assertEquals(40 + BaseScreen.WALK_STEP, monster.posX);
    }

    @Test
    public void theFindersLookInTheirListAndTheRemovedAreGone() {
        Enemy other = new Enemy();
        other.id = 7001;
        StatusPanel monster = new StatusPanel();
        monster.id = 7002;
        FriendEntry npc = new FriendEntry();
        npc.id = 7003;
        BaseScreen.players.addElement(other);
        BaseScreen.monsters.addElement(monster);
        BaseScreen.npcs.addElement(npc);

        assertSame(other, BaseScreen.findPlayer(7001));
        assertSame(monster, BaseScreen.findMonster(7002));
        assertSame(npc, BaseScreen.findNpc(7003));
        assertNull(BaseScreen.findMonster(7001));
        // findVisible finds a monster by id too, while findMonster does not find an id that
        // belongs to a player.
        assertSame(monster, BaseScreen.findVisible(7002));
        assertSame(npc, GameState.findUnit(7003));
        assertSame(other, BaseScreen.findInList(BaseScreen.players, 7001));

        // Removing marks the object as removed, and the lookups no longer return it.
        BaseScreen.removeVisible(7002);
        assertNull(BaseScreen.findVisible(7002));
        assertTrue(monster.isRemoved());
        assertFalse(npc.isRemoved());
        assertTrue(monster.isMonster() && other.isPlayer() && npc.isFriend());
        // NPCs are persistent; players are not.
        assertTrue(npc.isPersistent());
        assertFalse(other.isPersistent());
    }

    @Test
    public void aBuffReplacesTheOneOfItsType() {
        StatusPanel monster = new StatusPanel();
        Buff first = new Buff();
        first.type = 5;
        Buff second = new Buff();
        second.type = 5;
        monster.addBuff(first);
        // A second buff of type 5 takes the place of the first rather than being added, so the
        // list keeps one.
        monster.addBuff(second);
        assertEquals(1, monster.buffs.size());
        assertSame(second, monster.findBuff(5));
        assertNull(monster.findBuff(6));
    }

    @Test
    public void markersAreEqualByPosition() {
        // Equality and the hash use only x and y; the type and colour play no part.
        ItemSlot marker = new ItemSlot((short) 30, (short) 40, (byte) 1, 0xFF0000);
        assertEquals(ItemSlot.of((short) 30, (short) 40), marker);
        assertEquals(ItemSlot.of((short) 30, (short) 40).hashCode(), marker.hashCode());
        // Swapped coordinates are a different marker.
        assertFalse(ItemSlot.of((short) 40, (short) 30).equals(marker));

        Hashtable markers = new Hashtable();
        markers.put(ItemSlot.of((short) 30, (short) 40), marker);
        // Equal keys collapse, so putting the same position twice leaves one entry, and a fresh
        // key of that position removes it.
        markers.put(ItemSlot.of((short) 30, (short) 40), marker);
        assertEquals(1, markers.size());
        markers.remove(ItemSlot.of((short) 30, (short) 40));
        assertTrue(markers.isEmpty());
    }

    @Test
    public void theListEntriesKeepEachValueInItsPlace() {
        Enemy role = new Enemy();
        // Each setter takes its two small values in a different order: init takes level then
        // appearance, setup profession then level, and setInfo rank then appearance, which leaves
        // level at 0.
        role.init("a", 1, (byte) 30, (byte) 2);
        assertEquals(30, role.level);
        assertEquals(2, role.appearance);
        Enemy member = new Enemy();
        member.setup("b", 2, (byte) 3, (byte) 40);
        assertEquals(3, member.profession);
        assertEquals(40, member.level);
        Enemy seen = new Enemy();
        seen.setInfo("c", 3, (byte) 4, (byte) 5);
        assertEquals(4, seen.rank);
        assertEquals(5, seen.appearance);
        assertEquals(0, seen.level);
    }

    @Test
    public void aSkillCoolsDownForTheTimeTheServerGave() {
        Enemy.setCooldown(901, 60000);
        assertTrue(Enemy.isCoolingDown(901));
        assertFalse(Enemy.isCoolingDown(902));
        // A time of -1 ends the cooldown.
        Enemy.setCooldown(901, -1);
        assertFalse(Enemy.isCoolingDown(901));
    }

    @Test
    public void aLookTableHasARowPerTypeFrom85() {
        // This table has four rows, the first empty, and the rows hold colours or numbers as
        // written in the file.
        int[][] table = GameState.readLookTable("/looks-test.txt");
        assertEquals(4, table.length);
        assertEquals(0, table[0].length);
        assertArrayEquals(new int[] {0x00FF00, 7}, table[1]);
        assertArrayEquals(new int[] {3}, table[3]);
        // A file that does not exist gives an empty table, not an exception.
        assertEquals(0, GameState.readLookTable("/absent.txt").length);
    }
}
