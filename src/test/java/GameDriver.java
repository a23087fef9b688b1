import org.microemu.app.Headless;

/** Starts the game in MicroEmulator with no window and plays it with key indices (1..19). */
class GameDriver {
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "GloftWORD"});
    }

    /** Waits up to ms milliseconds for the current state to be id; true if it got there. */
    static boolean waitForState(int id, long ms) throws InterruptedException {
        // Polls every 20 ms until the deadline; false only when the time runs out.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // A state with a change or pop still pending counts as not reached, since it is about
            // to be left.
            if (Game.screen == id && !Game.stateChangeRequested && !Game.popRequested) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases one key, as the player does, and lets a few frames run. */
    static void press(int keyIndex) throws InterruptedException {
        // Only sets the key; the 250 ms sleep gives the game's frames time to take it.
        Game.pressedKey = keyIndex;
        Thread.sleep(250);
    }

    /** Starts the game, lets the boot run end, then loads level l of world w and presses fire on it. */
    static void enterLevel(int w, int l) throws InterruptedException {
        start();
        org.junit.Assert.assertTrue(waitForState(4, 5000));
        // The boot run is over once the sound dialog (10) is up and the run closed; a level started sooner is closed with it.
        while (Game.screen != 10 || Game.loadingActive) {
            Thread.sleep(50);
        }
        loadLevel(w, l);
    }

    /** Loads level l of world w from the running game and presses fire on it. */
    static void loadLevel(int w, int l) throws InterruptedException {
        Game.worldIndex = w;
        Game.levelIndex = l;
        LoadingSteps.startLevel(Game.levelIds[w][l], w);
        // Waits until this level's run is the one loaded and all its steps have finished, so fire
        // is not taken by an earlier run.
        while (Game.screen != 4 || Game.stateChangeRequested || !Game.stepsFinished || Game.loadSteps != Game.levelSteps) {
            Thread.sleep(50);
        }
        // A press the frame thread cleared as it came is pressed again.
        do {
            press(5);
        } while (Game.screen == 4 && !Game.loadingDone);
        org.junit.Assert.assertTrue(waitForState(15, 5000));
    }

    /** Starts the game again in a new JVM on the given home through mainClass and returns its first line starting with prefix. */
    static String restart(String home, String mainClass, String prefix) throws java.io.IOException {
        // A child JVM on the same class path whose only change is user.home, so it reads the
        // records left there; errors are merged into the one stream read here.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(next.getInputStream()));
        String line;
        // Gives null if the child's output ends before a matching line.
        while ((line = out.readLine()) != null && !line.startsWith(prefix)) {
        }
        next.destroy();
        return line;
    }
}
