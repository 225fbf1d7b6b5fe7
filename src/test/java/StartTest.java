/*
 * Boots the game through its real start script and checks the state that script leaves: updating
 * and drawing on, the soft key value, and the box drawn at the screen's centre with black at its
 * corner. It then checks that a failing paint still lets painting end, and that FIRE stops
 * rendering.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScriptDrawsTheBoxAndFireEndsTheGame() throws Exception {
        Emulator.start();
        assertTrue(Globals.updating);
        assertTrue(GameBase.drawEnabled);
        assertEquals(-5, Globals.softKeys[4]);

        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameBase.drawOverlay(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, GameBase.screenWidth / 2, GameBase.screenHeight / 2, 1, 1);
        assertEquals(0xFF8000, px[0] & 0xFFFFFF);
        screen.getRGB(px, 0, 1, 2, 2, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);

        // a paint that fails does not keep later paints out
        CGame.canvas.paint(null);
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return !Globals.painting; } });

        // FIRE ends the game, which shows up as rendering turning false.
        CGame.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return !CGame.rendering; } });
    }
}
