/*
 * Covers GameState's switches: readiness, which needs state 11 together with loaded data, and
 * releasing the world's resources, which clears the flags, the sprite ids and their cached sheets.
 * It also tests map flags as bit tests and checks that ByteUtil.shade dims only its rectangle. The
 * phone is started once for the class, and each test resets the state and the data flag so the
 * next one starts at home.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateSwitchTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @After
    public void home() {
        GameState.setState(0);
        GameState.dataReady = false;
    }

    @Test
    public void theHeartbeatWaitsForTheRoleInTheWorldWithItsData() {
        GameState.dataReady = false;
        GameState.setState(11);
        assertEquals(11, GameState.getGameState());
        assertFalse(GameState.isReady());
        GameState.dataReady = true;
        assertTrue(GameState.isReady());
        // Ready data alone is not enough: states 10 and 0 report not ready.
        GameState.setState(10);
        assertFalse(GameState.isReady());
        GameState.setState(0);
        assertFalse(GameState.isReady());
    }

    @Test
    public void leavingTheWorldLetsGoOfItsDataAndItsObjectsSheets() {
        GameState.heroLoaded = true;
        GameState.dataReady = true;
        GameState.spriteIds = new int[] {990};
        // Loading sheet 990 into the cache gives the release something to drop.
        ImageCache.get(990);
        assertNotNull(ImageCache.sheets.get(new Integer(990)));

        GameState.releaseResources();
        assertFalse(GameState.heroLoaded);
        assertFalse(GameState.dataReady);
        assertEquals(0, GameState.spriteIds.length);
        assertNull(ImageCache.sheets.get(new Integer(990)));
    }

    @Test
    public void theRadarAndNoticeSwitchesAreBitsOfTheMapsFlags() {
        // mapFlags is static, so its value is saved and restored.
        int before = GameState.mapFlags;
        GameState.mapFlags = 128 | 1048576;
        assertTrue(GameState.hasMapFlag(128));
        assertFalse(GameState.hasMapFlag(256));
        assertTrue(GameState.hasMapFlag(1048576));
        GameState.mapFlags = before;
    }

    @Test
    public void shadingDimsTheBoxOnly() {
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 4, 4);
        // A 2×2 shade at (1,1) on a white 4×4 image: index 5 is pixel (1,1), inside the box, while
        // indexes 0 and 15 are the corners, outside it.
        ByteUtil.shade(g, 1, 1, 2, 2);
        int[] rgb = new int[16];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        int inside = rgb[5] & 0xFF;
        // Inside, the colour must be dimmed but not black.
        assertTrue(inside < 0xFF && inside > 0);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[15] & 0xFFFFFF);
    }
}
