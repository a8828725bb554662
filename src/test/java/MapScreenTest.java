import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The world map (screen 54): moving over the places and travelling; and the HUD radar of the world. */
public class MapScreenTest extends LoopCase {

    Enemy keptPlayer;
    int keptState;
    int keptLevel;

    @Before
    public void player() {
        GameState.resetPanels();
        GameState.resetMenus();
        keptPlayer = GameState.player;
        keptState = GameState.getGameState();
        keptLevel = GameState.currentLevel;
        GameState.player = new Enemy();
        GameState.travelLocked = false;
        GameState.currentLevel = -1;
        GameState.mapName = "";
        GameState.mapEntryIndex = 0;
        GameState.keyDelay = 0;
        // The map of an opening starts from its entry, as at the first opening.
        GameState.worldMap = null;
    }

    @After
    public void back() {
        GameState.player = keptPlayer;
        GameState.travelLocked = false;
        GameState.currentLevel = keptLevel;
        GameState.worldMap = null;
        GameState.setState(keptState);
        GameState.resetPanels();
    }

    @Test
    public void theMapStartsAtTheEntryFollowsTheLinksAndTravelsToTheLevelOfThePlaceChosen() {
        // Digit 2, which is also up, opens it from the bar: made in that tick, the map does not take the key again.
        GameState.keyState = 4;
        ItemGridScreen.onMenuAction(7);
        assertEquals(54, GameState.currentScreen());
        GameState.updateScreen(54);
        // Place 0 links down to 7, 7 right to 15, and 15 has no link down.
        tick(GameState.DOWN_KEYS);
        tick(GameState.RIGHT_KEYS);
        tick(GameState.DOWN_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(-1, GameState.currentLevel);
        tick(GameState.OK_KEYS);
        assertEquals(302, GameState.currentLevel);
        assertEquals(3, GameState.getGameState());
        assertTrue(GameState.travelPending);
        assertTrue(GameState.levelReady);
        assertEquals(0, GameState.currentScreen());
        // Opened again after the travel, the map is a new one that takes the keys: back closes it.
        GameState.keyState = 0;
        GameState.update();
        ItemGridScreen.onMenuAction(7);
        tick(0);
        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
    }

    @Test
    public void theMapStartsAtThePlaceNamedLikeTheMapAndTheDialogsBackChoiceKeepsItOpen() {
        GameState.mapName = MapScreen.labels[20];
        GameState.openScreen(54);
        tick(0);
        tick(GameState.OK_KEYS);
        // Down picks the dialog's second choice, back: the map takes the keys again. The dialog
        // opens next on that choice, and up goes to the first, travel.
        tick(GameState.DOWN_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(-1, GameState.currentLevel);
        tick(GameState.OK_KEYS);
        tick(GameState.UP_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(307, GameState.currentLevel);
    }

    @Test
    public void thePlacesDescriptionLiesOnALightGround() {
        GameState.openScreen(54);
        tick(0);
        Image img = Image.createImage(240, 320);
        GameState.paintScreen(img.getGraphics(), 54);
        assertEquals(Widgets.TEXT, rgb(img, 18, 260));
    }

    @Test
    public void lockedTravelShowsTheNoticeAndOkReturnsToTheEntry() {
        GameState.travelLocked = true;
        GameState.openScreen(54);
        tick(0);
        tick(GameState.RIGHT_KEYS);
        tick(GameState.OK_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(-1, GameState.currentLevel);
        assertEquals(54, GameState.currentScreen());
        // The notice's OK puts the cursor back on the entry (place 0, level 100).
        tick(GameState.OK_KEYS);
        GameState.travelLocked = false;
        tick(GameState.OK_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(100, GameState.currentLevel);
    }

    @Test
    public void backClosesTheMapAndTravelToTheLevelAlreadyLoadedOnlySaysSo() {
        GameState.currentLevel = 100;
        GameState.messages.removeAllElements();
        GameState.openScreen(54);
        tick(0);
        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        GameState.openScreen(54);
        tick(0);
        tick(GameState.OK_KEYS);
        tick(GameState.OK_KEYS);
        assertEquals(keptState, GameState.getGameState());
        assertEquals(GameState.getText(710), GameState.messages.lastElement());
        assertEquals(0, GameState.currentScreen());
    }

    /** The colour of a pixel of the image, without its alpha. */
    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The HUD of the world drawn anew. */
    static Image hud() {
        Image img = Image.createImage(240, 320);
        GameState.paintScreen(img.getGraphics(), 0);
        return img;
    }

    /**
     * The server places a marker of kind (0 takes it away) and colour at x, y (652); the codec has
     * taken it in on return.
     */
    static void marker(Wire wire, int x, int y, int kind, int color) throws Exception {
        wire.serve(652, new Bytes().i32(1).i16(x).i16(y).i8(kind).i32(color).bytes());
    }

    @Test
    public void theRadarScalesTheWorldIntoItsBoxAndShowsMonstersAndMarkersAsTheMapAllows() throws Exception {
        int[] box = new int[4];
        GameState.hudSprite.getFrameBounds(2, 0, box, 0);
        GameState.worldWidth = 480;
        GameState.worldHeight = 480;
        GameState.player.posX = 240;
        GameState.player.posY = 240;
        StatusPanel monster = new StatusPanel();
        monster.posX = 120;
        monster.posY = 360;
        BaseScreen.monsters.removeAllElements();
        BaseScreen.monsters.addElement(monster);
        MapScreen.markers.clear();
        int keptFlags = GameState.mapFlags;
        Wire wire = new Wire();
        try {
            GameState.mapFlags = 0;
            Image img = hud();
            // The player in the middle of the world is the yellow dot in the middle of the box.
            assertEquals(0xffff00, rgb(img, box[0] + box[2] / 2, box[1] + box[3] / 2));
            int mx = box[0] + 120 * box[2] / 480;
            int my = box[1] + 360 * box[3] / 480;
            assertTrue(rgb(img, mx, my) != 0xff0000);
            GameState.mapFlags = 128;
            assertEquals(0xff0000, rgb(hud(), mx, my));

            marker(wire, 360, 120, 1, 0x3366cc);
            int kx = box[0] + 360 * box[2] / 480;
            int ky = box[1] + 120 * box[3] / 480;
            assertEquals(0x3366cc, rgb(hud(), kx, ky));
            // Kind 0 takes the marker at that place away.
            marker(wire, 360, 120, 0, 0);
            assertTrue(MapScreen.markers.isEmpty());
            assertTrue(rgb(hud(), kx, ky) != 0x3366cc);
        } finally {
            GameState.mapFlags = keptFlags;
            BaseScreen.monsters.removeAllElements();
            wire.close();
        }
    }
}
