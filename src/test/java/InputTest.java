/*
 * Tests how the canvas's key events and Globals' key state reach script ops, on an engine taken
 * over by Emulator so that frames advance only through Emulator.frames. The tests share static
 * state (script variables, key states, soft keys, the pause and sound flags), so each one zeroes
 * or resets what it checks before it runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputTest {
    /**
     * Holds the array that ScriptActor.variables referred to at class load; scripts write into it,
     * and the tests read and reset it.
     */
    static final int[] V = ScriptActor.variables;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; later tests depend on the game's own frame updates staying off.
        Emulator.takeOver();
    }

    // v1 counts fire presses (op 19), v2 fire releases (op 46), v3 frames with up held (op 47)
    static final byte[] KEYS = {
        19, 4, 16, 0,      // 0: fire pressed: jump 16
        46, 4, 21, 0,      // 4: fire released: jump 21
        47, 2, 26, 0,      // 8: up held: jump 26
        17,                // 12: yield
        5, 0, 0,           // 13: jump 0
        11, 1,             // 16: v1++
        5, 4, 0,           // 18: jump 4
        11, 2,             // 21: v2++
        5, 8, 0,           // 23: jump 8
        11, 3,             // 26: v3++
        5, 12, 0,          // 28: jump 12
    };

    @Test
    public void keysReachTheScriptsSlots() {
        // Each frame the script tests all three ops, bumps the matching variable, rejoins the next
        // test and then yields at 12.
        Emulator.load(KEYS);
        V[1] = V[2] = V[3] = 0;
        CGame.canvas.keyPressed(Globals.softKeys[4]);
        CGame.canvas.keyPressed(Globals.softKeys[2]);
        Emulator.frames(3);
        // Fire held over three frames counts as one press, but up counts every frame it is held:
        // v1 is 1 and v3 is 3.
        assertEquals(1, V[1]);
        assertEquals(0, V[2]);
        assertEquals(3, V[3]);
        CGame.canvas.keyReleased(Globals.softKeys[4]);
        CGame.canvas.keyReleased(Globals.softKeys[2]);
        // The release is counted once, and v3 stays at 3 because up is no longer held; softKeys[2]
        // was both the last key pressed and the last key released.
        Emulator.frames(2);
        assertEquals(1, V[1]);
        assertEquals(1, V[2]);
        assertEquals(3, V[3]);
        assertEquals(Globals.softKeys[2], Globals.lastKey);
    }

    @Test
    public void kMapCodesBelow20AreTheHandsetsKeys() {
        assertTrue(Globals.loadKeyMap(0));
        Globals.clearKeyStates(false);
        Globals.setKeyState(-5, (byte) 1, true);
        Globals.setKeyState('7', (byte) 1, true);
        assertEquals(1, Globals.keyState[4]);
        assertEquals(1, Globals.keyState[12]);
        assertEquals(12, Globals.selectedIndex);
        assertFalse(Globals.loadKeyMap(9));
    }

    @Test
    public void anEntryOfAnotherSizeFallsBackToTheFirstWithTheDevicesKeys() throws Exception {
        SoundPlayer.soundCount = 0;
        Globals.softKeys[0] = 0;
        CGame.canvas.setFullScreenMode(false);
        // 220 is the full-screen height (the camera test in MapTest uses it too), so this waits
        // until the smaller canvas is in place before initGame rebuilds.
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return CGame.canvas.getHeight() != 220; } });
        CGame.canvas.initGame();
        // Frame updates are stopped again so that the tests after this one still drive the frames
        // themselves.
        Globals.updating = false;
        Thread.sleep(200);
        assertEquals(CGame.canvas.getKeyCode(Canvas.LEFT), Globals.softKeys[0]);
        assertEquals(-6, Globals.softKeys[5]);
        assertEquals(1, SoundPlayer.soundCount);
    }

    @Test
    public void aNegativeSlotTestsWithoutClearing() {
        Emulator.load(new byte[] {
            19, -4, 6, 0,      // 0: fire not pressed: jump 6
            11, 1,             // 4: v1++
            17,                // 6: yield
            5, 0, 0,           // 7: jump 0
        });
        V[1] = 0;
        // The key state is set directly, with no key event, and is left held for all three frames.
        Globals.keyState[4] = 1;
        Emulator.frames(3);
        // v1 rises on each of the three frames and slot 4 still reads 1, whereas the positive slot
        // in the first test counted one press over three held frames.
        assertEquals(3, V[1]);
        assertEquals(1, Globals.keyState[4]);
    }

    @Test
    public void pausesKeepTheSoundFlagUntilResumed() {
        // Resuming first clears any pause left over from an earlier test.
        Globals.resumeGame();
        CGame.soundOn = true;
        Globals.pauseGame();
        Globals.pauseGame();
        assertFalse(CGame.soundOn);
        // A second pause while already paused must not replace the saved sound flag with false, so
        // resume brings back true.
        assertEquals(1, Globals.keyState[31]);
        Globals.resumeGame();
        assertTrue(CGame.soundOn);
        assertFalse(Globals.paused);
    }
}
