/*
 * Test helper: starts the game in MicroEmulator the way its headless start does, then lets a test
 * take over the frame updates and run script code of its own through ScriptActor, while the
 * game's loop goes on painting.
 */
class Emulator {
    static final int FIRE = -5;

    /** Starts CGame in the emulator and waits for its first frames. */
    static void start() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CGame"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(new Check() { public boolean ok() { return CGame.canvas != null && Globals.frame >= 2; } });
    }

    /** Starts the game and stops its frame updates, leaving the engine to the test. */
    static void takeOver() throws Exception {
        start();
        Globals.updating = false;
        Thread.sleep(200);
        Globals.clearKeyStates(false);
    }

    /** Loads code for a fresh main actor, as ScriptActor.loadLevel does. */
    static void load(byte[] code) {
        ScriptActor.code = code;
        ScriptActor.resetActors();
        ScriptActor.actors[0].layer = -1;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameBase.updateFrame();
        }
    }

    interface Check { boolean ok(); }

    static void waitFor(Check c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(25);
        }
        if (!c.ok()) {
            throw new AssertionError("timed out");
        }
    }
}
