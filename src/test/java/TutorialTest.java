import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial (level 0) taken in dialog 48 and followed with keys to its end. */
public class TutorialTest {
    // Fire on cell (x, y), move the rack choice from slot 3 to slot, fire: the letter is laid there.
    static void put(int x, int y, int slot) throws Exception {
        Game.cursorX = x;
        Game.cursorY = y;
        GameDriver.press(5);
        // The choice starts on slot 3: key 4 steps to higher slots, key 3 to lower; slot 3 takes
        // no press.
        for (int j = 3; j != slot; j += slot > 3 ? 1 : -1) {
            GameDriver.press(slot > 3 ? 4 : 3);
        }
        GameDriver.press(5);
    }

    // Waits for the player's turn with this rack.
    static boolean turn(String rack) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String s = "";
            for (int i = 0; i < 7; i++) {
                s += (char) Game.units[i].props[2];
            }
            // All seven rack letters must match, in order.
            if (Game.screen == 15 && Game.gameState == 1 && s.equals(rack)) {
                return true;
            }
        }
        return false;
    }

    // A level's loading run ends when fire is pressed.
    static void load() throws Exception {
        // Which loading run has finished is not checked.
        while (Game.screen != 4 || !Game.stepsFinished) {
            Thread.sleep(50);
        }
        GameDriver.press(5);
    }

    // A script's command 150 and its lookahead (phase 1) each skip only the operands their command owns.
    @Test
    public void scriptCommandsAfterAnOperandCommandStillRun() {
        // Only the results are checked: scriptOffsets[0] ends at 14 and targetViewX at 48 << 8 =
        // 12288.
        Engine.loadScripts(new byte[] {1, 0, 4, 2, 0, 0, 2, 0, (byte) 150, 1, 2, 0, (byte) 154, 1,
                0, 25, 2, 0, (byte) 154, 1, 0, 11, 0, 16, 0, 32});
        // Cleared first, so only the script can have set it.
        Game.hintsEnabled = false;
        GameLogic.tickScript(0);
        assertTrue(Game.hintsEnabled);
        assertEquals(14, Game.scriptOffsets[0]);
        assertEquals(48 << 8, Game.targetViewX);
    }

    @Test
    public void aWrongWordIsRefusedAndTheTutorialRunsToItsEnd() throws Exception {
        GameDriver.start();
        MenuTest.toMenu();
        GameDriver.press(5);
        assertTrue(MenuTest.dialog(48));
        GameDriver.press(5);
        load();
        assertTrue(GameDriver.waitForState(20, 8000));
        assertEquals(200, Engine.textId);
        GameDriver.press(5);
        assertTrue(turn("CATSPIN"));
        // Paints the tutorial's play screen once; only that it does not throw is checked.
        PlayScreenTest.shot();
        GameDriver.press(18);
        assertTrue(GameDriver.waitForState(12, 2000));
        assertFalse("no End level in the tutorial", MenuTest.offers(73));
        GameDriver.press(19);

        // Slots 4 to 6 of CATSPIN hold P, I, N; the tutorial refuses this play and builds nothing.
        put(2, 3, 4);
        put(3, 3, 5);
        put(4, 3, 6);
        assertTrue(Game.resultFlags[3]);
        assertEquals(-1, Game.pendingBuild[0]);
        GameDriver.press(6);
        // A refused play keeps the rack and scores nothing.
        assertTrue(turn("CATSPIN"));
        assertEquals(0, Game.score);

        put(2, 3, 0);
        put(3, 3, 1);
        put(4, 3, 2);
        GameDriver.press(6);
        assertTrue(turn("TOPLEAR"));
        assertTrue(Game.score > 0);
        // TOPLEAR's slots 1 and 2, O and P, go below the T on (4, 3).
        put(4, 4, 1);
        put(4, 5, 2);
        GameDriver.press(6);
        assertTrue(GameDriver.waitForState(20, 8000));
        assertEquals(209, Engine.textId);
        GameDriver.press(5);
        // After the tutorial's last text, world 0's first level loads and tutorialMode is off.
        load();
        assertTrue(GameDriver.waitForState(15, 5000));
        assertEquals(Game.levelIds[0][0], Game.levelId);
        assertFalse(Game.tutorialMode);
    }
}
