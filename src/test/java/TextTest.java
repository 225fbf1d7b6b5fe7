import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.takeOver();
        // a level with the sheet "/font": glyphs 6 pixels wide, 'i' 2, lines 10 high
        Emulator.load(new byte[] {63, 16, '/', 'f', 'o', 'n', 't', 0, 63, 11, 1});
        Emulator.frames(1);
    }

    static int pixel(Image screen, int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void op27DrawsATextAndExt32ANumber() {
        ScriptActor.variables[5] = 42;
        Emulator.load(new byte[] {
            18, 20, 20, 0,              // place at (20, 20)
            63, 15,                     // the camera: draw from now on
            27, 2, 0, 0,                // text 0 ("Hi"), left, top
            18, 20, 60, 0,              // place at (20, 60)
            (byte) (63 | 128), 4, 32, 0, 0, 5, 2, 0, // v5 in font 0, right of x, top
            18, 60, 100, 0,             // place at (60, 100)
            27, 4, 0, 2,                // text 2 ("abc", 10 high), left, bottom
            18, 60, 120, 0,             // place at (60, 120)
            63, 31, 2, 16, 2, 0,        // text 0 monospaced in font 0, right of x, top
            17,
        });
        Emulator.frames(1);
        Image screen = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameBase.drawOverlay(screen.getGraphics());
        assertEquals(0xFFFFFF, pixel(screen, 20, 20));  // H
        assertEquals(0, pixel(screen, 26, 24));         // the space after it
        assertEquals(0xFFFFFF, pixel(screen, 28, 27));  // i
        assertEquals(0, pixel(screen, 30, 24));
        assertEquals(0xFFFFFF, pixel(screen, 6, 60));   // "42": 14 wide with its spacing, ends at 20
        assertEquals(0xFFFFFF, pixel(screen, 18, 67));
        assertEquals(0, pixel(screen, 5, 60));
        assertEquals(0, pixel(screen, 19, 60));
        assertEquals(0xFFFFFF, pixel(screen, 60, 90));  // "abc" ends a line's height above y
        assertEquals(0, pixel(screen, 60, 100));
        assertEquals(0xFFFFFF, pixel(screen, 46, 120)); // "Hi" monospaced: 14 wide, ends at 60
        assertEquals(0, pixel(screen, 57, 120));
    }

    @Test
    public void aTextIsCutToItsRoomAndEndsAtItsTerminator() {
        GameBase.loadTextFile("text.txt");
        assertEquals(2, GameBase.textLength(0));
        assertEquals("Hi", GameBase.getText(0));
        GameBase.setText(0, "0123456789012345678901234567890123456789");
        assertEquals("012345678901234567890123456789012", GameBase.getText(0));
        assertEquals("mini|ii", GameBase.getText(1));
    }

    @Test
    public void appendAndCopyWorkAtTheTextsEnd() {
        GameBase.loadTextFile("text.txt");
        GameBase.setChar(2, 2, (char) 0xE9);
        Emulator.load(new byte[] {
            63, 13, 2, 4,               // text 0 += text 2 + '|'
            17,
            63, 80, 2, 4,               // text 0 = text 2
            17,
            63, 79, 3,                  // text 1 = "|"
            17,
        });
        Emulator.frames(1);
        assertEquals("Hiab\u00e9|", GameBase.getText(0));
        assertEquals(-23, GameBase.textChars[GameBase.textStarts[0] + 4]);
        Emulator.frames(1);
        assertEquals("ab\u00e9", GameBase.getText(0));
        Emulator.frames(1);
        assertEquals("|", GameBase.getText(1));
    }

    @Test
    public void measuresTakeTheWidestLineAndAreKeptUntilAChange() {
        GameBase.loadTextFile("text.txt");
        assertEquals(20, GameBase.imageWidth(1));   // "mini": 7 + 3 + 7 + 3
        assertEquals(20, GameBase.imageHeight(1));  // two lines of 10
        assertEquals(20, GameBase.textCache[1]);
        GameBase.setChar(1, 0, 'i');
        assertEquals(-1, GameBase.textCache[1]);
        assertEquals(16, GameBase.imageWidth(1));
    }

    @Test
    public void textTestTellsWhetherTwoTextsFitAWidth() {
        GameBase.loadTextFile("text.txt");
        assertEquals(1, GameBase.textTest(0, 0, 2, 31));   // "Hi" 10 + "abc" 21
        assertEquals(0, GameBase.textTest(0, 0, 2, 30));
    }
}
