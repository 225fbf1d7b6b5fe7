/*
 * Tests loading a sprite sheet, drawing actor frames into the overlay, the loading progress bar,
 * image masks, animation timing and depth sorting. level() runs a script that marks the game
 * ready, names the "/spr" sheet and loads level 1. Most tests call it first, then load their own
 * script and step it frame by frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    static final int[] V = ScriptActor.variables;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
    }

    static int pixel(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so tests compare only RGB.
        return px[0] & 0xFFFFFF;
    }

    static Image screen() {
        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameBase.drawOverlay(screen.getGraphics());
        return screen;
    }

    static void level() {
        // ready: the bar shows; "/spr" is the sheet; level 1 is an idle script
        Emulator.load(new byte[] {63, (byte) 225, 63, 16, '/', 's', 'p', 'r', 0, 63, 11, 1});
        Emulator.frames(1);
    }

    @Test
    public void aLevelLoadsItsSheetAndAnActorDrawsAFrame() {
        level();
        // After the level loads, ScriptActor.code holds level 1's script, which is four bytes
        // long.
        assertEquals(4, ScriptActor.code.length);
        assertFalse(GameBase.loading);
        assertFalse(GameBase.ready);
        assertEquals(100, GameBase.progress);
        // The actor is placed at (40, 40), the camera op turns drawing on, and the frame yields.
        Emulator.load(new byte[] {18, 40, 40, 0, 63, 15, 25, 0, 17});
        Emulator.frames(1);
        Image screen = screen();
        // Frame 0 covers x and y from 32 to 47: the anchor at 40 minus 8 gives 32, and 16 pixels
        // wide gives 48.
        assertEquals(0xFF0000, pixel(screen, 32, 32));
        assertEquals(0xFF0000, pixel(screen, 47, 47));
        assertEquals(0, pixel(screen, 48, 40));
        ScriptActor a = ScriptActor.actors[0];
        assertEquals(32, a.boundLeft);
        assertEquals(32, a.boundTop);
        // The right and bottom bounds are exclusive, so 48 matches the black pixel at x 48.
        assertEquals(48, a.boundRight);
        assertEquals(48, a.boundBottom);
    }

    @Test
    public void theBarShowsTheProgressWhileLoading() {
        GameBase.loading = true;
        GameBase.progress = 50;
        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        CGame.canvas.paint(screen.getGraphics());
        // loading is cleared at once so later tests do not paint the bar.
        GameBase.loading = false;
        int y = GameBase.screenHeight - 24;
        assertEquals(0x1CCAFC, pixel(screen, 10, y));
        // At 50 percent the filled colour runs from x 10 to 87, which is 78 pixels, and x 88 shows
        // the unfilled colour.
        assertEquals(0x1CCAFC, pixel(screen, 10 + 77, y));
        assertEquals(0xE8E8E8, pixel(screen, 10 + 78, y));
    }

    @Test
    public void onlyImagesInTheMaskOrMarkedAlwaysLoad() {
        Image image = Image.createImage(16, 16);
        GameBase.imageMask = 1;
        FontSource sheet = new FontSource("/spr", true);
        // With only bit 0 in the mask, frame 2's image is not loaded, so the white of a new
        // mutable image stays.
        sheet.paintFrame(image.getGraphics(), 2, 0, 0, false);
        assertEquals(0xFFFFFF, pixel(image, 2, 2));
        sheet.paintFrame(image.getGraphics(), 1, 0, 0, false);
        assertEquals(0xFF0000, pixel(image, 2, 2));
        // After the mask changes, loadImages must be called again before frame 2 can draw.
        GameBase.imageMask = 1 << 3;
        sheet.loadImages();
        sheet.paintFrame(image.getGraphics(), 2, 0, 0, false);
        assertEquals(0x00FF00, pixel(image, 2, 2));
        // Setting every bit again lets the other tests load all images.
        GameBase.imageMask = -1;
    }

    @Test
    public void anAnimationHoldsEachFrameAndWraps() {
        level();
        Emulator.load(new byte[] {
            63, 123, 0, 3, 1, 2, 0,     // frames 0 to 2, one apart, each held 2 calls, none drawn
            63, (byte) 238, 31,         // v31 = the offset
            17,
            5, 0, 0,
        });
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            Emulator.frames(1);
            seen.append(V[31]);
        }
        // Frame 0 is seen once at first, then frames 1 and 2 each for two calls, then the offset
        // wraps back to 0.
        assertEquals("011220", seen.toString());
    }

    @Test
    public void actorsAndMoversAreSortedByDepth() {
        level();
        // y 30 puts the spawned actor between the main actor at depth 10 and the mover at depth
        // 50.
        V[30] = 30;
        Emulator.load(new byte[] {
            18, 40, 50, 0,              // 0: at (40, 50)
            63, 125, 0, 0,              // 4: a mover of frame 0 here, depth 50
            53, 22, 0,                  // 8: spawn the actor at 22
            18, 40, 10, 0,              // 11: at (40, 10), depth 10
            63, 73, 10,                 // 15: ten sort passes
            17,                         // 18: yield
            5, 15, 0,                   // 19: jump 15
            (byte) (18 | 128), 2, 40, 30, 0, // 22: at (40, v30)
            17,                         // 27: yield
            5, 22, 0,                   // 28: jump 22
        });
        Emulator.frames(2);
        assertEquals(0, ScriptActor.queue[0]);
        assertEquals(1, ScriptActor.queue[1]);
        // The queue orders entries by depth: actor 0 at 10, actor 1 at 30, and the mover entry ~0
        // at 50.
        assertEquals(~0, ScriptActor.queue[2]);
        // Moving actor 1 to y 70 puts it below the mover, so after two more frames of sorting the
        // two entries swap.
        V[30] = 70;
        Emulator.frames(2);
        assertEquals(~0, ScriptActor.queue[1]);
        assertEquals(1, ScriptActor.queue[2]);
    }
}
