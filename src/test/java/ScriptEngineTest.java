/*
 * Runs one script over three frames to check call and return, spawning with and without a depth,
 * yielding, jumping and finishing. It then checks the variables each actor changed, the actor
 * table and the stack.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptEngineTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
    }

    @Test
    public void callsSpawnsAndFinishes() {
        Emulator.load(new byte[] {
            7, 14, 0,        // 0: call 14
            49, 1, 19, 0,    // 3: spawn the actor at 19, depth 1
            53, 25, 0,       // 7: spawn the actor at 25
            17,              // 10: yield
            5, 10, 0,        // 11: jump 10
            3, 0, 7, 0,      // 14: v0 = 7
            15,              // 18: return
            11, 1,           // 19: v1++
            17,              // 21: yield
            5, 19, 0,        // 22: jump 19
            11, 2,           // 25: v2++
            50,              // 27: finish
        });
        // A fresh variable array makes every count start at zero.
        ScriptActor.variables = new int[66];
        Emulator.frames(3);
        assertEquals(7, ScriptActor.variables[0]);
        // The actor at 19 adds one and yields each frame, so three frames give 3.
        assertEquals(3, ScriptActor.variables[1]);
        // The actor at 25 adds one once and then finishes.
        assertEquals(1, ScriptActor.variables[2]);
        assertEquals(3, ScriptActor.actorCount);
        // The depth of 1 is stored shifted left by 16, giving 65536.
        assertEquals(1 << 16, ScriptActor.actors[1].spawnValue);
        // The finished actor's slot is emptied, while actorCount stays at 3.
        assertNull(ScriptActor.actors[2]);
        // The call's return must leave the stack empty.
        assertEquals(0, GameBase.stackTop);
    }
}
