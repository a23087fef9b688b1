/*
 * Boots the game to the main menu, opens the options screen (23), erases progress through dialogs
 * 92 and 93 and checks both records, then backs out and answers the exit dialog 18 with no.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** After the boot: the main menu, erasing progress (dialogs 92 and 93), and "no" in the exit dialog. */
public class MenuTest {
    /**
     * Polls about 150 rounds of up to 40 ms each, then reports whether the dialog id matches, even
     * when the screen is no longer 10.
     */
    static boolean dialog(int id) throws InterruptedException {
        for (int i = 0; i < 150 && !(GameDriver.waitForState(10, 20) && Engine.dialogId == id); i++) {
            Thread.sleep(20);
        }
        return Engine.dialogId == id;
    }

    /**
     * Only the first itemCount entries of items are live, so later slots are never checked.
     */
    static boolean offers(int item) {
        for (int i = 0; i < Engine.itemCount; i++) {
            if (Engine.items[i] == item) {
                return true;
            }
        }
        return false;
    }

    // Up/down moves, fire chooses: boot -> sound question (dialog 9) -> title (5) -> main menu (7).
    static void toMenu() throws InterruptedException {
        assertTrue(GameDriver.waitForState(10, 15000));
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(5, 5000));
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(7, 2000));
    }

    @Test
    public void menuIsReachedEraseShowsDialog93AndExitNoReturns() throws Exception {
        GameDriver.start();
        toMenu();
        assertEquals(54, Engine.items[0]);
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(23, 2000));
        // Opening level 1 of world 0 and making it current gives the erase some progress to reset.
        Engine.levelStates[0][1] = 3;
        Engine.levelIndex = 1;
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(dialog(92));
        GameDriver.press(5);
        assertTrue(dialog(93));
        assertEquals(0, Engine.levelStates[0][1]);
        // After the erase, the gameplay record holds 4 at byte 4 and 3 at byte 9, and the system
        // record's int at offset 13 is -1.
        assertEquals(4, Engine.readRecord("WORDCRAFTER_GAMEPLAY")[4]);
        assertEquals("world 0's first level stays open", 3, Engine.readRecord("WORDCRAFTER_GAMEPLAY")[9]);
        assertEquals("no last level to continue", -1, Engine.readInt(Engine.readRecord("WORDCRAFTER_SYSTEM"), 13));
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(23, 2000));
        GameDriver.press(19);
        assertTrue(GameDriver.waitForState(7, 2000));
        GameDriver.press(19);
        assertTrue(dialog(18));
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(7, 3000));
        assertEquals(0, Engine.pendingExit);
        assertTrue(Game.running);
    }
}
