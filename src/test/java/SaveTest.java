/*
 * Checks that a script can save variables and chosen texts to a record store and load them back.
 * Emulator.takeOver runs once for the class, and text.txt is reloaded before each test so every
 * test starts from the same texts.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    /**
     * V keeps whatever array ScriptActor.variables referred to when this class was initialised, so
     * a later reassignment of that field is not seen through V.
     */
    static final int[] V = ScriptActor.variables;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
    }

    @Before
    public void texts() {
        GameBase.loadTextFile("text.txt");
    }

    @Test
    public void valuesAndTextsSavedComeBackOnLoad() {
        // Save slot 0 is taken from v2 before the save and set to 0 after it, so v4 ends as 1234
        // only if the load restores the slot.
        V[2] = 1234;
        Emulator.load(new byte[] {
            63, 50, 2, 2,               // the save keeps texts 0 and 1
            (byte) (63 | 128), 1, 2, 2, 0, // save slot 0 = v2
            63, 38, 21, 1,              // save; v1 = flag
            63, 2, 0, 0,                // save slot 0 = 0
            63, 79, 2,                  // text 0 = "|"
            63, 39, 21, 3,              // load; v3 = flag
            63, 3, 4, 0,                // v4 = save slot 0
            17,
        });
        Emulator.frames(1);
        assertEquals(1, V[1]);
        assertEquals(1, V[3]);
        assertEquals(1234, V[4]);
        // Text 0 was overwritten with "|" after the save, so "Hi" here shows the load restored it.
        assertEquals("Hi", GameBase.getText(0));
        assertEquals("mini|ii", GameBase.getText(1));
        assertFalse(GameBase.loading);
    }

    @Test
    public void aSavedTextKeepsNineCharacters() {
        Emulator.load(new byte[] {63, 50, 2, 1, 63, 38, 63, 39, 21, 3, 17});
        // This is set before the frame runs, so the 12-character text is what gets saved.
        GameBase.setText(0, "abcdefghijkl");
        Emulator.frames(1);
        assertEquals(1, V[3]);
        // The saved copy is cut to nine characters: "abcdefghijkl" comes back as "abcdefghi".
        assertEquals("abcdefghi", GameBase.getText(0));
    }

    @Test
    public void loadingWithNoStoreGivesFlag0() throws Exception {
        // The delete may throw when no store exists yet, and that case is ignored.
        try {
            RecordStore.deleteRecordStore("Elocom");
        } catch (Exception none) {
        }
        // Setting 7 first shows that the failed load writes the 0 flag rather than leaving v3
        // unchanged.
        V[3] = 7;
        Emulator.load(new byte[] {63, 39, 21, 3, 17});
        Emulator.frames(1);
        assertEquals(0, V[3]);
        assertFalse(GameBase.loading);
    }
}
