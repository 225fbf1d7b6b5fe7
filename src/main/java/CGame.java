/*
 * Serves as the MIDlet entry point: the constructor fetches the Display and builds the Globals
 * canvas, whose own thread then runs the game. Static fields hold the instance, display, canvas
 * and sound state, and other classes read them directly. startApp shows the canvas, pauseApp
 * forwards to Globals.pauseGame, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet
{
    public static Globals canvas;
    public static boolean started = true;
    public static boolean initialized = false;
    public static boolean soundOn = true;
    public static SoundPlayer soundManager;
    public static boolean rendering = true;
    public static CGame instance;
    public static Display display;
    private static byte soundPending = -1;

    public CGame()
    {
        CGame.display = Display.getDisplay(this);
        initGame();
    }

    public void initGame() {
        instance = this;
        canvas = new Globals();
        initialized = true;
    }

    public static void quit() 
    {
        // Sounds are closed only when bit 0 of SoundPlayer.options is set and a player exists.
        if ((SoundPlayer.options & 0x1) != 0 && soundManager != null) {
            soundManager.closeAll();
        }
        instance.notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException
    {
        CGame.display.setCurrent(canvas);
    }

    public void pauseApp()
    {
        Globals.pauseGame();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
    }
}
