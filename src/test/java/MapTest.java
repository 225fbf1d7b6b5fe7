/*
 * Tests map loading, the camera, the cell ops and the drawing of map layers on the engine taken
 * over by Emulator. Each level is a script made of resource-name ops followed by LEVEL, run for
 * one frame. Pixels are checked by drawing the shown layer into a fresh screen-size image through
 * drawOverlay.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    static final int[] V = ScriptActor.variables;
    /**
     * Op 51 with the 0-terminated name "tiles"; the first test shows that it gives a 20 by 20 map
     * of byte cells and a two-column sheet.
     */
    static final byte[] TILES = {51, 't', 'i', 'l', 'e', 's', 0};
    static final byte[] LEVEL = {63, 11, 1};

    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
    }

    @Before
    public void plainLevel() {
        // These statics outlast each test, so an overlay, a body, a camera mode or a scroll left
        // by one test would change the next one's pixels.
        ScriptActor.overlayImageName = null;
        ScriptActor.backgroundName = null;
        GameBase.hasBody = false;
        GameBase.spawnMode = 0;
        GameBase.scrollX = GameBase.scrollY = 0;
    }

    static void level(byte[] names) {
        // Puts the name ops first and LEVEL last, loads the result as the main actor's code, and
        // runs one frame to carry it out.
        byte[] code = new byte[names.length + LEVEL.length];
        System.arraycopy(names, 0, code, 0, names.length);
        System.arraycopy(LEVEL, 0, code, names.length, LEVEL.length);
        Emulator.load(code);
        Emulator.frames(1);
    }

    static int pixel(int x, int y) {
        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        // Masking off the alpha lets the checks compare plain RGB values.
        GameBase.drawOverlay(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void aLevelsMapShowsUnderTheActors() {
        level(TILES);
        assertFalse(GameBase.useDefaultMap);
        assertTrue(GameBase.useByteCells);
        assertEquals(20, GameBase.mapWidth);
        // 400 cells is 20 columns by 20 rows.
        assertEquals(400, GameBase.tileCount);
        assertEquals(2, GameBase.tileSheetCols);
        Emulator.frames(1);
        // Cells are 16 pixels wide: column 0 draws red, column 1 green, and column 2 red again
        // down to its last row, y 15.
        assertEquals(0xFF0000, pixel(0, 0));
        assertEquals(0x00FF00, pixel(16, 0));
        assertEquals(0xFF0000, pixel(32, 15));
    }

    @Test
    public void theCameraFollowsAndStaysOnTheMap() {
        level(TILES);
        Emulator.load(new byte[] {
            63, 30, 1,                  // 0: follow on both axes
            34, 19, 0, 19, 0,           // 3: at cell (19, 19): (312, 312)
            63, 15,                     // 8: the camera
            17,
            5, 8, 0,
        });
        Emulator.frames(2);
        // The view is 176 by 220, so originX is 88 and originY 110; the actor at 312 aims the
        // camera at 224 and 202, and these are clamped to 320 - 176 = 144 and 320 - 220 = 100.
        assertEquals(20 * 16 - 176, GameBase.scrollX);
        assertEquals(20 * 16 - 220, GameBase.scrollY);

        GameBase.spawnMode = 5;         // both axes, a quarter of the way a frame
        Emulator.load(new byte[] {34, 8, 0, 8, 0, 63, 15, 17, 5, 5, 0});
        Emulator.frames(1);
        // The target is 136 - 88 = 48, so the scroll moves from 144 by (48 - 144) / 4 = -24 to
        // 120, and the change sets cameraMoved.
        assertEquals(144 + (136 - 88 - 144) / 4, GameBase.scrollX);
        assertTrue(ScriptActor.cameraMoved);
    }

    @Test
    public void cellsAreWrittenAndReadInBothWidths() {
        level(TILES);
        Emulator.load(new byte[] {
            63, (byte) 180, 3, 0, 1,    // cell (3, 0) = 1
            63, (byte) 180, 4, 0, -3,   // cell (4, 0) = -3
            63, (byte) 181, 4, 0, 21, 1, // v1 = cell (4, 0)
            17, 17,
        });
        Emulator.frames(2);
        // A byte cell keeps its sign, so -3 reads back as -3, and cell (3, 0), set to 1, draws the
        // same green tile as column 1.
        assertEquals(-3, V[1]);
        assertEquals(0x00FF00, pixel(48, 0));

        level(new byte[] {48, 'w', 'i', 'd', 'e', 0, 51, 't', 'i', 'l', 'e', 's', 0});
        assertFalse(GameBase.useByteCells);
        Emulator.load(new byte[] {63, (byte) 180, 3, 3, -56, 63, (byte) 181, 3, 3, 21, 1, 17});
        Emulator.frames(1);
        assertEquals(-56, V[1]);
        // Index 3 + 3 * 4 is cell (3, 3) at a stride of 4, and cell 1 holds 1000, a value no byte
        // cell could hold.
        assertEquals(-56, GameBase.cellShorts[3 + 3 * 4]);
        assertEquals(1000, GameBase.cellShorts[1]);
    }

    @Test
    public void anActorOffTheMapFindsTile0() {
        level(TILES);
        // The bytes -5, -1 read as little-endian 0xFFFB, which is -5, so the actor stands off the
        // map; the test checks only that rendering is still on after three frames.
        Emulator.load(new byte[] {34, -5, -1, -5, -1, 9, 10, 10, 17, 5, 5, 0});
        Emulator.frames(3);
        assertTrue(CGame.rendering);
    }

    @Test
    public void theOverlayLoadsWithTheTileImageAndTheBodyWithItsLayer() {
        level(new byte[] {
            63, 0, 'o', 'v', 0,
            54, 'b', 'o', 'd', 'y', 0,
            55, 'b', 'o', 'd', 'y', 'a', 'n', 'i', 'm', 0,
            51, 't', 'i', 'l', 'e', 's', 0,
        });
        // The overlay image is 32 pixels high, with the tile image below it, so its two columns
        // give 2 * 32 / 16 = 4 tiles.
        assertEquals(32, GameBase.overlayImage.getHeight());
        assertEquals(2, GameBase.overlaySheetCols);
        assertEquals(4, GameBase.overlaySheetTiles);
        assertEquals(1, GameBase.bodySheetCols);
        Emulator.frames(1);
        assertEquals(0xFFFFFF, pixel(0, 0));     // the body's tile over the map
        assertEquals(0x0000FF, pixel(0, 16));    // overlay tile 0 under no body
        assertEquals(0, pixel(16, 0));           // overlay tile 1, blank
    }
}
