/*
 * Tests SoundPlayer, both through script ops run by the emulator and by direct calls. Before each
 * test, sound is turned on, the shared manager is dropped and the options are reset to 1. After
 * each test, close() shuts every player either SoundPlayer opened. clip and waitStopped reach the
 * emulator's Clip inside a Player by reflection and poll until it has stopped.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
    }

    @Before
    public void soundOn() {
        Globals.resumeGame();
        CGame.soundOn = true;
        CGame.soundManager = null;
        SoundPlayer.options = 1;
    }

    /**
     * This holds a SoundPlayer a test builds itself, while CGame.soundManager holds the one the
     * scripts create; JUnit makes a new instance for each test, so it starts out null.
     */
    SoundPlayer made;

    /** Frees the sound lines this test opened, so each test finds the device free. */
    @After
    public void close() throws Exception {
        SoundPlayer[] all = {CGame.soundManager, made};
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && all[i].players != null) {
                // The current player is closed separately below, because it may exist even when
                // the players array does not.
                all[i].closeAll();
            }
            if (all[i] != null && all[i].currentPlayer != null) {
                all[i].currentPlayer.close();
            }
        }
    }

    /** The emulator's line behind a player. */
    static Clip clip(Player p) throws Exception {
        // This reads the private field "clip" of the Player class the emulator supplies.
        Field f = p.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        return (Clip) f.get(p);
    }

    static void waitStopped(final Player p) throws Exception {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                try {
                    return !clip(p).isRunning();
                } catch (Exception e) {
                    // A failed read counts as not yet stopped, so the wait keeps polling.
                    return false;
                }
            }
        });
    }

    @Test
    public void op5PlaysOp41StopsAndAPauseStops() throws Exception {
        Emulator.load(new byte[] {63, 5, 0, 17, 63, 41, 0, 17});
        Emulator.frames(1);
        // Playing from a script creates the shared manager on demand.
        SoundPlayer s = CGame.soundManager;
        assertNotNull(s);
        assertEquals(0, s.currentIndex);
        assertNotNull(s.players[0]);
        assertSame(s.players[0], s.currentPlayer);

        // The second frame runs the stop op, which also turns soundOn off.
        Emulator.frames(1);
        assertFalse(CGame.soundOn);
        waitStopped(s.currentPlayer);

        // Sound is turned back on and a sound is played directly, so the pause alone must stop it.
        CGame.soundOn = true;
        s.play(0);
        assertEquals(0, s.currentIndex);
        Globals.pauseGame();
        // Checked at once: the game loop resumes a shown, paused canvas a second later.
        assertFalse(CGame.soundOn);
        waitStopped(s.currentPlayer);
    }

    @Test
    public void onlyTriggersInTheTablePlayAndANegativeOneStops() throws Exception {
        SoundPlayer s = made = new SoundPlayer();
        // Trigger 1 is not in the table, so no player is made.
        s.play(1);
        assertNull(s.currentPlayer);
        s.play(0);
        assertEquals(0, s.currentIndex);
        // -1 stops the current player and records -1 as the current index.
        s.play(-1);
        assertEquals(-1, s.currentIndex);
        waitStopped(s.currentPlayer);
    }

    @Test
    public void optionBitsMakePlayersOnDemandAndPlayOnAThread() throws Exception {
        // With these option bits, no players exist until a sound is asked for, and play runs on
        // another thread, so each play is followed by a wait until busy clears.
        SoundPlayer.options = 128 | 4;
        SoundPlayer s = made = new SoundPlayer();
        assertNull(s.players);
        s.play(0);
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return !SoundPlayer.busy; } });
        assertEquals(0, s.currentIndex);
        assertNotNull(s.currentPlayer);

        // the same sound again starts the player kept for it, and closing all passes over none
        Player first = s.currentPlayer;
        s.play(0);
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return !SoundPlayer.busy; } });
        // Playing the same index again reuses the player kept for it instead of making a new one.
        assertSame(first, s.currentPlayer);
        s.closeAll();
    }

    @Test
    public void noSoundIsMadeWhileSoundIsOff() {
        CGame.soundOn = false;
        Emulator.load(new byte[] {63, 5, 0, 17});
        Emulator.frames(1);
        // While sound is off, the play op does not even create the manager.
        assertNull(CGame.soundManager);
    }
}
