/*
 * Runs the game on a Canvas. The constructor starts a thread whose first run call waits for the
 * first paint, identifies the handset from id.ent, loads the key map and starts the script. Every
 * run then updates, repaints, sleeps out the rest of frameDelay and reschedules itself through
 * Display.callSerially. Key and pointer callbacks translate codes through keyMap into three
 * 33-slot arrays: keyState marks presses, keyEvent marks releases and pointerState holds what is
 * down now. Slot 30 is raised by every input, slot 31 by pause and resume, and slot 32 by the
 * pointer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Globals extends Canvas implements Runnable
{

    private Thread gameThread;

    public static boolean updating = false;

    private long lastFpsTime = 0;

    private long now = 0;

    private long frameCounter = 0;

    public static int fps;

    private int fpsSum;
    private long fpsWindowStart = 0;
    private long paintTime = 0;
    private long paintCount = 0;
    private int paintFps;

    /**
     * Thirty groups of three key codes; a code in group n drives slot n of the state arrays.
     */
    private static short[] keyMap;

    public static byte[] keyState;
    public static byte[] keyEvent;
    public static byte[] pointerState;

    public static int lastKey;

    public static int frame;
    public static int gameState;

    public static int loadedKey = 0;
    public static int eventCount = 0;
    public static int spare = 0;

    /**
     * Ten key codes from the chosen id.ent entry, or fallback codes; small values in k.map refer
     * into this array.
     */
    public static int[] softKeys = new int[10];

    public static boolean firstPaint = true;

    public static byte keyMode = 0;

    public static int frameDelay;

    private boolean started = false;

    public static long inputStart;
    public static long lastInputTime;
    public static long keyDownTime = 0;

    private static boolean keysDisabled = false;
    private static byte pendingMode = -1;

    static boolean painting = false;
    static boolean repaintPending = false;
    /**
     * Set by the first paint that gets past the loading screen; run waits for it before
     * initialising.
     */
    private boolean paintReady = false;
    public static boolean paused = false;
    public static long lastTick = 0;
    private static long frameEnd = 0;
    private static long nextFrameTime =0;
    private long lastRepaint = 0;
    public static int sleepScale = 1;
    /**
     * The last 16 fps samples, whose total is kept in fpsSum.
     */
    private int[] fpsHistory = new int[16];
    private int fpsIndex = 0;
    private static boolean initDone = false;

    /**
     * Each entry holds three values, ten key codes and eight bytes. The loop stops at the first
     * entry whose size equals the canvas and whose first four codes are LEFT, RIGHT, UP and DOWN;
     * with fallback set, it stops at the very first entry. Only the stopping entry's sound bytes
     * are read, and softKeys is overwritten by every entry scanned.
     */
    private boolean detectHandset(boolean fallback)
    {
        boolean match = false;
        int screenW = getWidth();
        int screenH = getHeight();
        int i = 0;
        try
        {
            InputStream stream = GameBase.openResource("/id.ent");
            for (int cnt = stream.read(); i < cnt; i++)
            {
                GameBase.readValue(stream); // first value of the entry is not used
                int width = GameBase.readValue(stream);  
                int height = GameBase.readValue(stream); 

                for(int j = 0; j < 10; ++j)
                    softKeys[j] = GameBase.readValue(stream);

                // getGameAction throws for codes the device does not know; such an entry simply
                // does not match.
                try
                {
                    if(width == screenW && height == screenH && 
                        getGameAction(softKeys[0]) == LEFT &&
                        getGameAction(softKeys[1]) == RIGHT &&
                        getGameAction(softKeys[2]) == UP &&
                        getGameAction(softKeys[3]) == DOWN)
                    {
                        match = true;
                    }
                } catch(IllegalArgumentException ignored) {
                }

                if (!match && !fallback)
                {
                    // A non-matching entry has its eight trailing bytes skipped before the next
                    // one is read.
                    stream.skip(8L);
                    continue;
                }

                // In fallback mode the first entry is used, but the four directions and fire come
                // from the device's own key codes.
                if (!match)
                {
                    softKeys[0] = getKeyCode(LEFT);
                    softKeys[1] = getKeyCode(RIGHT);
                    softKeys[2] = getKeyCode(UP);
                    softKeys[3] = getKeyCode(DOWN);
                    softKeys[4] = getKeyCode(FIRE);
                }

                int soundMode = stream.read();
                SoundPlayer.options = soundMode;
                System.err.println("soundmode " + soundMode);

                int soundCount = stream.read();
                SoundPlayer.soundCount = soundCount;
                System.err.println("num of sounds " + soundCount);

                int preferredCount = stream.read();
                SoundPlayer.playCounter = preferredCount;
                System.err.println("nom of pref sounds " + preferredCount);

                // the remaining five bytes of the entry are not used
                stream.read();
                stream.read();
                stream.read();
                stream.read();
                stream.read();
                break;
            }

            stream.close();
            stream = null;
        }
        catch (Exception e) 
        {
        }

        return match;
    }

    /**
     * k.map is a run of records, each an id byte followed by 81 code bytes. Records are skipped
     * until the id equals key, and end of file returns false. A non-zero value below 20 is
     * replaced by softKeys[val - 1]. The last three groups of keyMap are not filled here and stay
     * zero, which matches no key because setKeyState ignores code 0.
     */
    public static boolean loadKeyMap(int key)
    {
        int temp = -1;

        loadedKey = key;

        try
        {
            InputStream stream = GameBase.openResource("/k.map");

            while (temp != key)
            {
                temp = stream.read();
                if (temp == -1)
                {
                    stream.close();
                    return false;
                }

                if (key != temp)
                {
                    stream.skip(27 * 3);
                }
            }

            for (int i = 0; i < 27 * 3; i++)
            {
                int val = stream.read();
                if (val < 20 && val != 0)
                {
                    val = softKeys[val - 1];
                }

                keyMap[i] = (short)val;
            }

            stream.close();
            stream = null;
            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * The state arrays are created before the thread starts, because initGame, which run calls,
     * clears them.
     */
    public Globals() {

        setFullScreenMode(true);

        GameBase.scratch = new byte[60];
        GameBase.pendingScene = -1;
        keyMap = new short[90];
        pointerState = new byte[33];
        keyState = new byte[33];
        keyEvent = new byte[33];

        gameThread = new Thread(this);
        gameThread.start();
    }

    public void initGame() 
    {
        CGame.rendering = true;

        // A strict pass comes first; if no entry matches, a second pass takes the first entry with
        // fallback keys.
        if (!detectHandset(false)) {
            System.err.println("handset not identified, take first handset");
            detectHandset(true);
        }

        // The record id is keyMode doubled, so keyMode 0 selects record 0.
        loadKeyMap((byte) (keyMode << 1));
        GameBase.screenWidth = this.getWidth();
        GameBase.screenHeight = this.getHeight();
        frameDelay = 100;

        clearKeyStates(false); 
        ScriptActor.initGame("Startscript.bin"); 
        inputStart = 0; 
        lastInputTime = System.currentTimeMillis(); 
        started = true;
        
    }

    public static int selectedIndex;

    /**
     * Walks keyMap three codes at a time, with index counting groups, so every group containing
     * key sets its own slot. A press also records the last such group below 13 in selectedIndex.
     */
    public static void setKeyState(int key, byte pressed, boolean fromKey)
    {
        if (key == 0) {
            return;
        }

        int index = 0;
        int slot;
        if (pressed != 0)
        {
            for (slot = 0; slot < keyMap.length; slot += 3) 
            {
                if (keyMap[slot] == key || keyMap[slot + 1] == key || keyMap[slot + 2] == key) 
                {
                    keyState[index] = 1;
                    pointerState[index] = 1;
                    keyState[30] = 1;
                    pointerState[30] = 1;
                    if (index < 13) {
                        selectedIndex = index;
                    }
                }
                ++index;
            }
        }
        else
        {
            for (slot = 0; slot < keyMap.length; slot += 3)
            {
                if (keyMap[slot] == key || keyMap[slot + 1] == key || keyMap[slot + 2] == key) {
                    keyEvent[index] = 1;
                    pointerState[index] = 0;
                    keyEvent[30] = 1;
                    pointerState[30] = 0;
                }

                ++index;
            }
        }
    }

    public void keyPressed(int key) 
    {
        // A press of softKeys[4] stamps keyDownTime, which lets showNotify and hideNotify ignore
        // visibility changes that follow shortly after it.
        if (key == softKeys[4])
            keyDownTime = System.currentTimeMillis();

        lastKey = key;
        lastInputTime = System.currentTimeMillis();
        setKeyState(key, (byte) 1, true);
    }

    public void pointerReleased(int x, int y) 
    {
        GameBase.pointerX = x;
        GameBase.pointerY = y;
        keyEvent[32] = 1;
        keyEvent[30] = 1;
        pointerState[32] = 0;
    }

    protected void pointerPressed(int x, int y)
    {
        GameBase.pointerX = x;
        GameBase.pointerY = y;
        keyState[32] = 1;
        keyState[30] = 1;
        pointerState[32] = 1;
    }

    protected void pointerDragged(int x, int y) 
    {
        GameBase.pointerX = x;
        GameBase.pointerY = y;
        pointerState[32] = 1;
    }

    public void keyReleased(int key) 
    {
        lastInputTime = System.currentTimeMillis();
        setKeyState(key, (byte) 0, true);
    }

    /**
     * Clears slots 0 to 31 and keeps slot 31 when keepPauseFlag is set; slot 32, the pointer, is
     * not cleared here.
     */
    public static void clearKeyStates(boolean keepPauseFlag)
    {
        for (int slot = 0; slot < 32; ++slot)
        {
            if (slot != 31 || !keepPauseFlag)
            {
                keyState[slot] = keyEvent[slot] = 0;
                pointerState[slot] = 0;
            }
        }

    }

    /**
     * Restores the sound flag saved by pauseGame, then flags the resume through keyEvent slots 31
     * and 30 and resets the paint guards so the next run repaints.
     */
    public static void resumeGame()
    {
        paused = false;
        clearKeyStates(true);
        keyEvent[31] = 1;
        keyEvent[30] = 1;
        if (pendingMode != -1) 
        {
            CGame.soundOn = pendingMode != 0;
        }

        pendingMode = -1;
        if (CGame.soundManager != null) {
            CGame.soundManager.setVolume(SoundPlayer.volume);
        }

        if (CGame.soundManager != null) {
            CGame.soundManager.stopAll();
        }

        painting = false;
        repaintPending = false;
        paused = false;
    }

    public static void pauseGame() 
    {
        clearKeyStates(true); 
        keyState[31] = 1;
        keyState[30] = 1;
        paused = true;
        // The sound flag is saved only on the first pause, so repeated pauses without a resume
        // cannot overwrite it with the forced false.
        if (pendingMode == -1)
        {
            pendingMode = (byte) (CGame.soundOn ? 1 : 0);
            CGame.soundOn = false;
        }

        if (CGame.soundManager != null)
        {
            CGame.soundManager.stopAll();
        }
    }

    protected void showNotify() {
        // Resumes only if softKeys[4] was not pressed within the last 50 ms.
        if (keyDownTime + 50 <= System.currentTimeMillis()) {
            resumeGame();
        }
    }

    protected void hideNotify() {
        // Pauses unless softKeys[4] was pressed within the last second.
        if (keyDownTime + 1000 <= System.currentTimeMillis()) {
            pauseGame();
        }
    }

    public void suspend()
    {
        pauseGame();
    }

    public void paint(Graphics graphics) 
    {
        if (firstPaint) 
        {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            firstPaint = false;
        }

        if (!CGame.rendering) {
            return;
        }

        // While loading, only a progress bar is drawn: on a 240-wide screen the bar is 220 px
        // wide, half filled at progress 50, and sits 24 px above the bottom.
        if (GameBase.loading) 
        {
            final int w = getWidth();
            final int h = getHeight();
            int barWidth = w - 10 - 10;
            int y = h - 12 - 12;
            int percentX = barWidth * GameBase.progress / 100;
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(159, 171, 249);
            graphics.drawRect(9, y - 1, barWidth + 1, 5);
            graphics.setColor(232, 232, 232);
            graphics.fillRect(10, y, barWidth, 4);
            graphics.setColor(28, 202, 252);
            graphics.fillRect(10, y, percentX, 4);
            return;
        }

        paintReady = true;
        if (!started) {
            return;
        }

        // painting keeps paints from overlapping; it is cleared at the end of the paint and by
        // resumeGame.
        if (painting) {
            return;
        }


        painting = true;

        try
        {
            if (GameBase.drawEnabled) 
            {
                GameBase.drawOverlay(graphics);
            }

            drawHud(graphics);
            this.paintTime = System.currentTimeMillis();
            this.paintCount += 1;
            // Paints are counted over windows of at least one second to give paintFps.
            if (this.paintTime - this.fpsWindowStart > 999L)
            {
                this.paintFps = (int)this.paintCount;
                this.paintCount = 0L;
                this.fpsWindowStart = System.currentTimeMillis();
            }

            painting = false;
            repaintPending = false;
        } 
        catch (Exception e) {
            e.printStackTrace();
            painting = false;
            repaintPending = false;
        }

    }

    public void updateTimers()
    {
        // While paused and visible, waits a second and then retries the resume through showNotify.
        if (paused && CGame.canvas.isShown())
        {
            
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {}

            this.showNotify();
        }

        if (updating) 
        {
            GameBase.updateFrame();
        }
        
        this.now = System.currentTimeMillis();
        ++this.frameCounter;
        if (this.now - this.lastFpsTime > 999L)
        {
            fps = (int)this.frameCounter;
            this.frameCounter = 0L;
            this.lastFpsTime = System.currentTimeMillis();
        }

    }

    private final void drawHud(Graphics t) {
    }

    /**
     * The first call comes from gameThread and blocks in 10 ms steps until paint sets paintReady,
     * then initialises. Later calls arrive through callSerially with started already true.
     */
    public void run() 
    {
        if (started == false)
        {
            try
            {
                while (paintReady == false)
                {
                    Thread.sleep(10);
                }
            }
            catch (InterruptedException e) {}

            initGame();
        }
        if (!initDone)
        {
            nextFrameTime = System.currentTimeMillis();
            initDone = true;
        }

        long startTime = System.currentTimeMillis();
        updateTimers();

        // rolling history of the last 16 fps samples
        fpsIndex++;
        // The index wraps at 16 and the oldest sample is replaced, so fpsSum stays the total of
        // the last 16 values.
        fpsIndex &= 15;
        fpsSum -= fpsHistory[fpsIndex];
        fpsSum += fps;
        fpsHistory[fpsIndex] = fps;

        // repaintPending stops a new repaint from being queued while one is unfinished;
        // serviceRepaints makes the paint finish before the timing below.
        if (!repaintPending)
        {
            repaintPending = true;
            this.repaint();
            this.serviceRepaints();
        }

        frameEnd = System.currentTimeMillis();
        // With frameDelay 100 and 30 ms spent, the thread sleeps 70 ms; an overrun skips the sleep
        // and only advances nextFrameTime.
        long frameLength = frameDelay - (frameEnd - startTime);
        if (frameLength > 0)
        {
            try
            {
                Thread.sleep(frameLength);
            }
            catch (InterruptedException e) {}

            nextFrameTime = startTime + frameDelay;
        }
        else
        {
            nextFrameTime = nextFrameTime + frameDelay;
        }
        
        // Clearing CGame.rendering ends the loop: the game is paused and the MIDlet quits instead
        // of scheduling another frame.
        if(CGame.rendering)
        {
            CGame.display.callSerially(this);
        }
        else
        {
            CGame.canvas.suspend();
            CGame.quit();
        }      
    }
}
