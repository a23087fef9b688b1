/*
 * Writes the system record on a first start that uses file-backed record storage. It then starts
 * the game again in a new JVM on the same home, where main boots, prints the sound and difficulty
 * it read, and exits, and the test compares that line.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class SystemRecordTest {
    static void boot() throws InterruptedException {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GloftWORD"});
        for (long end = System.currentTimeMillis() + 15000; !Engine.stepsFinished && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** The second start: prints what step 804 read from the record. */
    public static void main(String[] args) throws Exception {
        boot();
        System.out.println("READ " + Selector.soundSetting + " " + Engine.settingLevel);
        System.exit(0);
    }

    @Test
    public void systemRecordWrittenOnTheFirstStartIsReadOnTheNext() throws Exception {
        // A home named by nanoTime starts with no records from earlier runs.
        String home = System.getProperty("user.home") + "/records" + System.nanoTime();
        System.setProperty("user.home", home);
        boot();
        Game.paused = true;
        assertEquals(65, Engine.readRecord("WORDCRAFTER_SYSTEM").length);
        // the options menu's change: sound on, difficulty hard, saved
        Selector.soundSetting = 1;
        Engine.settingLevel = 2;
        SaveManager.saveSystem();
        assertEquals("READ 1 2", GameDriver.restart(home, "SystemRecordTest", "READ "));
    }
}
