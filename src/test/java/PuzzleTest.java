import static org.junit.Assert.*;

import org.junit.Test;

public class PuzzleTest {
    static final int[] V = ScriptActor.variables;

    @Test
    public void aScriptDrivesTheBoardThroughOp163() throws Exception {
        Emulator.takeOver();
        Emulator.load(new byte[] {
            3, 10, 44, 1,                        // 0: v10 = 300, the speed
            63, (byte) 163, 19, 4, 0, 0, 0,      // 4: four colours
            63, (byte) 163, 14, 1, 0, 0, 0,      // 11: restart at level 1, running
            63, (byte) 163, 11, 6, 10, 16, 8,    // 18: 6 x 10 cells of 16 pixels, 8 frames a colour
            3, 0, 0, 0,                          // 25: v0 = 0, no key
            47, 0, 36, 0,                        // 29: left held: jump 36
            5, 40, 0,                            // 33: jump 40
            3, 0, 4, 0,                          // 36: v0 = 4, the board's left
            (byte) (63 | 128), 6, (byte) 163, 2, 0, 10, 20, 0, // 40: tick with key v0 at speed v10
            63, (byte) 163, 12, 40, 0, 1, 0,     // 48: update at (40, 0), count to v1
            16, 1, 0,                            // 55: flag = v1 > 0
            1, 0, 22,                            // 58: none yet: jump 82
            63, (byte) 163, 4, 0, 3, 4, 5,       // 61: particle 0: x to v3, y to v4, status to v5
            63, (byte) 163, 13, 0, 6, 7, 5,      // 68: particle 0: frame to v6, colour to v7
            63, (byte) 163, 17, 12, 0, 0, 0,     // 75: score to v12
            17,                                  // 82: yield
            5, 25, 0,                            // 83: jump 25
        });
        for (int i = 0; i < 50 && V[1] == 0; i++) {
            Emulator.frames(1);
        }
        assertTrue(V[1] >= 3);
        int y = V[4];
        int x = V[3];
        assertEquals(V[7], V[6] / 8);
        Emulator.frames(10);
        assertTrue(V[4] > y);

        Globals.setKeyState(Globals.softKeys[0], (byte) 1, true);
        Emulator.frames(10);
        assertTrue(V[3] < x - 8);
        assertEquals(0, V[12]);
    }

    static PhysicsBoard board() {
        PhysicsBoard b = new PhysicsBoard();
        b.setSymbolCount(4);
        b.setPaused(true);
        b.restart(1, 0, 0);
        b.configure(6, 10, 1, 16, 8);
        return b;
    }

    @Test
    public void threeTouchingOfAColourAreClearedAndScored() {
        PhysicsBoard b = board();
        int t = 0;
        while (b.getScoreAccum() == 0 && t++ < 5000) {
            b.tick(0, 300, 20);
            b.updateParticles(0, 0);
        }
        assertTrue(b.getScoreAccum() >= 3);
    }

    @Test
    public void springsKeepAPieceTogether() {
        PhysicsBoard b = board();
        for (int t = 0; t < 30; t++) {
            b.tick(t == 5 ? 5 : 0, 300, 20);
            b.updateParticles(0, 0);
        }
        int n = b.getParticleCount();
        assertTrue(n >= 3);
        // a piece spans at most two cells of 16 pixels, and each particle has a neighbour a cell away
        for (int i = 0; i < n; i++) {
            int nearest = Integer.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                int dx = b.getScreenX(i) - b.getScreenX(j);
                int dy = b.getScreenY(i) - b.getScreenY(j);
                assertTrue(dx * dx + dy * dy <= 36 * 36);
                if (i != j) {
                    nearest = Math.min(nearest, dx * dx + dy * dy);
                }
            }
            assertTrue(nearest <= 20 * 20);
        }
    }

    @Test
    public void anEffectsFrameReachesGetLayer() {
        PhysicsBoard b = board();
        b.setEnabledKinds(9);
        b.spawnMany(1, 0, 0);
        b.tick(0, 300, 20);
        b.updateParticles(0, 0);
        assertTrue(b.getEffectKind() != -1);
        int base = b.getFrame(0) - b.getColor(0) * 8;
        assertTrue(base == 80 || base == 160);
    }

    @Test
    public void removeAtRemovesOneParticleAndNeverTheLast() {
        PhysicsBoard b = board();
        b.setMode(2, 0);
        assertEquals(3, b.getParticleCount());
        b.getScreenX(1);
        assertEquals(1, b.removeAt(1));
        assertEquals(2, b.getParticleCount());

        b = board();
        b.setEnabledKinds(9);
        b.spawnMany(1, 0, 0);
        assertEquals(1, b.getParticleCount());
        assertEquals(0, b.removeAt(0));
        assertEquals(1, b.getParticleCount());
    }

    @Test
    public void setModeSpawnsAnEffectInEachEffectMode() {
        for (int mode = 4; mode <= 8; mode++) {
            PhysicsBoard b = board();
            b.setEnabledKinds(9);
            b.setMode(mode, 0);
            assertTrue(b.getEffectKind() != -1);
        }
    }

    @Test
    public void withBonusALevelEndsOnceAChainsScoreIsShownAndTheBoardIsReused() {
        PhysicsBoard b = board();
        b.setBonusEnabled(true);
        // The player starts each next level at once: some forty levels, on one board's pools.
        for (int t = 0; t < 20000; t++) {
            b.setPaused(true);
            b.tick(t % 40 == 0 ? 5 : 0, 300, 20);
            b.updateParticles(0, 0);
        }
        assertEquals(4, b.getEventCode());
        assertTrue(b.getScoreAccum() >= 5 * 3);
    }
}
