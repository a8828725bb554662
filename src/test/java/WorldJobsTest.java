/*
 * Each test runs the stopped loop against a Wire: keys go in through tick and tickDialogs, the
 * frames the game sends are read back with wire.next, and server frames go in through wire.serve,
 * which returns once the codec has taken them. Before each test a fresh hero with id 1001 at 100,
 * 100 on a 480 by 480 world replaces GameState.player; after it the kept player comes back and the
 * lists, target, loading, box and menu are cleared.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The world and the hero as the server and the keys drive them: the hero's steps, fire on an NPC
 * and on a player, the defaults of the display settings, the HUD's level, bars, buffs and match,
 * the stat box, the properties page and the cooldowns of the shortcut bar.
 */
public class WorldJobsTest extends WireCase {

    /**
     * The player that was there before the test, put back in clear.
     */
    Enemy kept;

    @Before
    public void hero() {
        kept = GameState.player;
        GameState.player = new Enemy();
        GameState.player.id = 1001;
        GameState.player.isSelf = true;
        GameState.player.hp = 100;
        GameState.player.place(1, 100, 100, 0);
        GameState.worldWidth = 480;
        GameState.worldHeight = 480;
        // No answer another test left queued goes out with the dialogs' ticks.
        GameState.actionQueue = new ActionQueue();
    }

    @After
    public void clear() {
        GameState.player = kept;
        Enemy.target = null;
        BaseScreen.players.removeAllElements();
        BaseScreen.npcs.removeAllElements();
        GameState.hideLoading();
        GameState.boxOpen = false;
        GameState.menuOpen = false;
        GameState.setupArena();
    }

    /** The details of a player (1004): its id and name, level 25, stat 20 at 1205, no equipment, no spells. */
    static byte[] details(int id, String name) {
        Bytes b = new Bytes().i32(id).text(name, 4).i8(1).i8(0).i8(3).i8(25).i32(0).i32(500).i32(300).i32(0);
        // 37 stat entries: entry 14 is the int 800, entry 20 the short 1205, and every other entry
        // is the short 100 + i; entries 14 and 20 are checked later as attributes[14] and as the
        // percentage text.
        for (int i = 0; i < 37; i++) {
            b = i == 14 ? b.i32(800) : b.i16(i == 20 ? 1205 : 100 + i);
        }
        b.i8(0).i8(0).i16(0).str("").str("").str("").str("");
        return b.i32(1).i32(2).i32(3).i32(4).i32(5).i32(6).i16(7).i16(8).i32(9).str("")
            .i8(1).i8(0).i8(0).i8(1).i8(1).i8(0).bytes();
    }

    /**
     * One pixel's colour, with the alpha byte dropped.
     */
    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Whether some pixel of the box has this colour. */
    static boolean shows(Image img, int x, int y, int w, int h, int color) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(img, i, j) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theArrowsStepTheHeroATileOnTheMapAndTellTheServer() throws Exception {
        // 16384 is the up key's mask; a step of one tile takes y from 100 to 84, so a tile is 16
        // pixels.
        tick(16384);
        int[] f = wire.next();
        assertEquals(602, f[0]);
        assertEquals(100, Wire.shortAt(f, 1));
        assertEquals(84, Wire.shortAt(f, 3));
        // The frame goes out at once, but the hero's position only reaches the tile after several
        // updates.
        for (int i = 0; i < 5; i++) {
            GameState.player.update();
        }
        assertEquals(84, GameState.player.posY);
        // Off the map there is no step: the next frame is the step to the right.
        GameState.player.place(1, 8, 84, 0);
        tick(4096);
        tick(8192);
        f = wire.next();
        assertEquals(602, f[0]);
        // 24 is 8 plus one 16-pixel tile to the right, so the first key, whose step would have
        // left the map, sent nothing.
        assertEquals(24, Wire.shortAt(f, 1));
    }

    @Test
    public void aRecordWithATitleButNoFigurePutsItsObjectInView() throws Exception {
        // 2113: ids, kind 1, direction, type, hp, mp, colour, camp, this map, x, y, name, sub type and
        // style; then no figure (0) but a title (1): its text, id and level.
        wire.serve(2113, new Bytes().i32(6001).i32(0).i8(1).i8(0).i16(0).i8(100).i8(100).i8(0).i8(0)
            .i32(GameState.mapId).i16(120).i16(130).text("Guard", 1).i8(0).i8(0)
            .i8(0).i8(1).text("Captain", 1).i32(7).i32(2).bytes());
        // The object ends up in the NPC list under its id, with the record's name.
        assertEquals("Guard", BaseScreen.findNpc(6001).name);
    }

    @Test
    public void fireOnAnNpcAsksForItsMenuWhoseRowsAnswerIt() throws Exception {
        FriendEntry npc = new FriendEntry();
        npc.setIdentity("Elder", 4001, 0);
        BaseScreen.npcs.addElement(npc);
        Enemy.target = npc;
        // 65536 is the fire key's mask; with an NPC targeted, it sends 607 with the NPC's id and
        // shows loading until the answer comes.
        tick(65536);
        int[] f = wire.next();
        assertEquals(607, f[0]);
        assertEquals(4001, Wire.intAt(f, 1));
        assertTrue(GameState.isLoading());
        // The answer lists one row, "Quest A", whose id is 501 and which belongs to NPC 4001.
        wire.serve(607, new Bytes().i8(1).text("Welcome", 2).i8(1).i16(501).i8(0).i8(255).str("Quest A")
            .i32(4001).i8(0).bytes());
        assertTrue(GameState.menuOpen);
        assertEquals("Quest A", GameState.menuLabels[0]);
        // Fire on the open menu chooses its first row: 608 carries the NPC id as an int at offset
        // 1 and the row id 501 as a short at 5.
        tickDialogs(65536);
        f = wire.next();
        assertEquals(608, f[0]);
        assertEquals(4001, Wire.intAt(f, 1));
        assertEquals(501, Wire.shortAt(f, 5));
    }

    @Test
    public void fireOnAPlayerNotFoughtAndThePropertiesRowAskForTheirDetails() throws Exception {
        Enemy rival = new Enemy();
        rival.id = 2001;
        BaseScreen.players.addElement(rival);
        Enemy.target = rival;
        // A player who is not being fought gets a details request, 645, rather than an attack.
        tick(65536);
        int[] f = wire.next();
        assertEquals(645, f[0]);
        assertEquals(2001, Wire.intAt(f, 1));
        // The details open screen 47 in mode 1, showing the rival.
        wire.serve(1004, details(2001, "Rival"));
        assertEquals(47, GameState.currentScreen());
        assertEquals(1, GameState.screenMode);
        assertSame(rival, Inventory.enemy);
        // Right turns to the attribute tab: hundredths of a percent keep two digits, 1205 as 12.05%.
        tick(GameState.RIGHT_KEYS);
        // The labels are read by reflection, since the field is private and static.
        Field labels = Inventory.class.getDeclaredField("subMenuLabels");
        labels.setAccessible(true);
        assertEquals("12.05%", ((String[]) labels.get(null))[23]);
        GameState.returnToGame();

        // The system menu's first row asks for the hero's own.
        GameState.openSystemMenu();
        tickDialogs(65536);
        f = wire.next();
        assertEquals(645, f[0]);
        assertEquals(1001, Wire.intAt(f, 1));
        wire.serve(1004, details(1001, "Hero"));
        assertSame(GameState.player, Inventory.enemy);
        // The hero's own details fill its attributes: entry 14 is the 800 from details.
        assertEquals(800, GameState.player.attributes[14]);
        GameState.returnToGame();
    }

    @Test
    public void aFreshInstallShowsNamesAndBarsByTheDefaultSettings() throws Exception {
        // valueCache is private and static; the settings stored before are copied out and restored
        // in finally, so other tests keep them.
        Field f = MenuScreen.class.getDeclaredField("valueCache");
        f.setAccessible(true);
        Hashtable cache = (Hashtable) f.get(null);
        Hashtable saved = (Hashtable) cache.clone();
        try {
            cache.clear();
            BaseScreen.settingFlag = false;
            // With no stored values, init applies the default settings: the flag is set and value
            // 4 reads as 0.
            GameState.init();
            assertTrue(BaseScreen.settingFlag);
            assertEquals(0, MenuScreen.lookupValue(4));
        } finally {
            cache.clear();
            cache.putAll(saved);
        }
    }

    @Test
    public void theHudShowsLevelExpAndBarsAndTheStatBoxItsRowsLabelled() throws Exception {
        wire.serve(619, new Bytes().i8(1).i32(100).i32(500).i32(250).i8(2).bytes());
        wire.serve(624, new Bytes().i8(19).i32(50).bytes());
        assertEquals(2, GameState.player.level);
        Image img = MapScreenTest.hud();
        // The exp bar (the second) is filled half way: 80 pixels from x 6.
        assertEquals(0xE0C020, rgb(img, 30, 26));
        // Half of the 80 pixels is 40, so x 6 to 45 are filled: x 30 has the bar colour and x 70
        // is still empty.
        assertEquals(0, rgb(img, 70, 26));

        // 20005 opens the stat box, one "label: value" row per int, labelled from text table 2:
        // the first row is 11 and the last is 9.
        wire.serve(20005, new Bytes().i32(11).i32(22).i32(33).i32(44).i32(9).bytes());
        assertTrue(GameState.boxOpen);
        assertTrue(GameState.boxText.startsWith(GameState.getText(2, 1335) + ": 11\n"));
        assertTrue(GameState.boxText.endsWith(GameState.getText(2, 1361) + ": 9"));
    }

    @Test
    public void theHudShowsTheHerosBuffsAndTheMatchAndTheMapItsMarksAndEffects() throws Exception {
        GameState.timerMode = 0;
        GameState.tabIndex = 0;
        GameState.timeLines = new String[4];
        // Before any buff there is no buff colour in the icon box under the bars.
        assertFalse(shows(MapScreenTest.hud(), 4, 34, 18, 18, 0xFFE6BA));
        // 1241 gives buff 7 to the hero, id 1001, and its icon appears in that box.
        wire.serve(1241, new Bytes().i32(1001).i16(7).i16(3).i8(2).i32(20000).bytes());
        Image img = MapScreenTest.hud();
        assertEquals(0xFFE6BA, rgb(img, 4, 40));

        // 1296 with an empty body marks the match as won, which changes the HUD at 3, 69.
        wire.serve(1296, new byte[0]);
        assertTrue(GameState.matchWon);
        assertNotEquals(rgb(img, 3, 69), rgb(MapScreenTest.hud(), 3, 69));

        FriendEntry npc = new FriendEntry();
        npc.npcState = 1;
        npc.addEffect(5);
        img = Image.createImage(240, 320);
        npc.paint(img.getGraphics(), 100, 100);
        // An NPC in state 1 with effect 5 draws yellow above its position and the effect's colour
        // just above its feet.
        assertTrue(shows(img, 90, 30, 20, 20, 0xFFE000));
        assertEquals(0x40C0FF, rgb(img, 100, 95));
    }

    @Test
    public void theShortcutBarShowsTheServersCooldownAndUsesItemsOnTheTarget() throws Exception {
        Inventory.obtain((byte) 0, true, 8);
        wire.serve(1220, new Bytes().i16(1).i32(101).str("Slash").i16(1).i32(1).i32(0).i32(0).i32(8).i32(0).bytes());
        // The low bits 0x65 are skill 101, the skill the 1220 frame just delivered; the other
        // slots are -1.
        int[] row = {0x80000065, -1, -1, -1, -1, -1, -1, -1};
        Image img = Image.createImage(240, 320);
        ItemGridScreen.drawSlotRow(img.getGraphics(), row, (byte) 0, 40, 296, true);
        int free = rgb(img, 42, 312);
        // 1507 gives skill 101 a cooldown of 8000, and the same slot pixel changes colour.
        wire.serve(1507, new Bytes().i16(101).i32(8000).bytes());
        img = Image.createImage(240, 320);
        ItemGridScreen.drawSlotRow(img.getGraphics(), row, (byte) 0, 40, 296, true);
        assertNotEquals(free, rgb(img, 42, 312));

        GameState.bag.putGoods(Ability.read(new Bytes().item(1001, 0, 3, 3, 4, 1).slice()), 0);
        StatusPanel wolf = new StatusPanel();
        wolf.id = 3001;
        Enemy.target = wolf;
        // The low bits 0x3E9 are 1001, the item just put in the bag; using it sends 958 with the
        // target's id as an int at offset 3.
        GameState.useSlot(0x400003E9);
        int[] f = wire.next();
        assertEquals(958, f[0]);
        assertEquals(3001, Wire.intAt(f, 3));
    }
}
