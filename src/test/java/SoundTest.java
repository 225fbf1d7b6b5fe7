import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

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

    static boolean running(Player p) throws Exception {
        Field f = p.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        return ((Clip) f.get(p)).isRunning();
    }

    static void waitRunning(final Player p, final boolean on) throws Exception {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                try {
                    return running(p) == on;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void op5PlaysOp41StopsAndAPauseStops() throws Exception {
        Emulator.load(new byte[] {63, 5, 0, 17, 63, 41, 0, 17});
        Emulator.frames(1);
        SoundPlayer s = CGame.soundManager;
        assertNotNull(s);
        assertEquals(0, s.currentIndex);
        assertSame(s.players[0], s.currentPlayer);
        waitRunning(s.currentPlayer, true);

        Emulator.frames(1);
        assertFalse(CGame.soundOn);
        waitRunning(s.currentPlayer, false);

        CGame.soundOn = true;
        s = CGame.soundManager = new SoundPlayer();
        s.play(0);
        waitRunning(s.currentPlayer, true);
        Globals.pauseGame();
        waitRunning(s.currentPlayer, false);
        assertFalse(CGame.soundOn);
    }

    @Test
    public void onlyTriggersInTheTablePlayAndANegativeOneStops() throws Exception {
        SoundPlayer s = new SoundPlayer();
        s.play(1);
        assertNull(s.currentPlayer);
        s.play(0);
        assertEquals(0, s.currentIndex);
        s.play(-1);
        assertEquals(-1, s.currentIndex);
        waitRunning(s.currentPlayer, false);
    }

    @Test
    public void optionBitsMakePlayersOnDemandAndPlayOnAThread() throws Exception {
        SoundPlayer.options = 128 | 4;
        SoundPlayer s = new SoundPlayer();
        assertNull(s.players);
        s.play(0);
        Emulator.waitFor(new Emulator.Check() { public boolean ok() { return !SoundPlayer.busy; } });
        assertEquals(0, s.currentIndex);
        waitRunning(s.currentPlayer, true);
    }

    @Test
    public void noSoundIsMadeWhileSoundIsOff() {
        CGame.soundOn = false;
        Emulator.load(new byte[] {63, 5, 0, 17});
        Emulator.frames(1);
        assertNull(CGame.soundManager);
    }
}
