import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

/** An option changed in the options menu, the game left through the exit dialog, and the next start keeps it. */
public class OptionTest {
    static void boot() {
        // With records in files, a later JVM on the same user.home reads them.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GloftWORD"});
    }

    /** The next start: prints the difficulty that step 804 read. */
    public static void main(String[] args) throws Exception {
        boot();
        GameDriver.waitForState(10, 15000);
        System.out.println("LEVEL " + Engine.settingLevel);
        System.exit(0);
    }

    @Test
    public void optionIsKeptAcrossExitAndRestart() throws Exception {
        // A new home per run, so no earlier run's records are read.
        String home = System.getProperty("user.home") + "/menu" + System.nanoTime();
        System.setProperty("user.home", home);
        boot();
        MenuTest.toMenu();
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(23, 2000));
        // Fire on the first options item sets difficulty 2.
        GameDriver.press(5);
        assertEquals(2, Engine.settingLevel);
        GameDriver.press(19);
        GameDriver.press(19);
        // Back twice reaches the exit dialog; fire with no move answers yes and stops the game.
        GameDriver.press(5);
        Thread.sleep(1000);
        assertEquals(-1, Engine.pendingExit);
        assertFalse(Game.running);
        assertEquals("LEVEL 2", GameDriver.restart(home, "OptionTest", "LEVEL "));
    }
}
