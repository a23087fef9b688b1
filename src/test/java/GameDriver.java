import org.microemu.app.Headless;

/** Starts the game in MicroEmulator with no window and plays it with key indices (1..19). */
class GameDriver {
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "GloftWORD"});
    }

    /** Waits up to ms milliseconds for the current state to be id; true if it got there. */
    static boolean waitForState(int id, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Game.screen == id && !Game.stateChangeRequested && !Game.popRequested) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases one key, as the player does, and lets a few frames run. */
    static void press(int keyIndex) throws InterruptedException {
        Game.pressedKey = keyIndex;
        Thread.sleep(250);
    }
}
