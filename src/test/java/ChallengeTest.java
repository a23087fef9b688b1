import static org.junit.Assert.*;

import org.junit.Test;

/** Two treasures make challenge 2 ready; it is played in mode 2 to its last word; the best is saved; Finish wins one. */
public class ChallengeTest {
    // Fire on the challenge menu's chosen challenge: its loading, then fire again on to its board.
    static void playChosenChallenge() throws InterruptedException {
        Thread.sleep(300);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(4, 3000));
        // Waits until every loading step has run before the fire press that moves on.
        while (!Game.stepsFinished) {
            Thread.sleep(50);
        }
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(15, 5000));
        Thread.sleep(300);
    }

    @Test
    public void aReadyChallengePlayedToItsEndSavesItsBest() throws Exception {
        GameDriver.start();
        MenuTest.toMenu();
        LoadingSteps.markFound(0, 1, 0);
        assertEquals(0, Game.rivalStates[2]);
        // The second treasure is what turns challenge 2 to state 1.
        LoadingSteps.markFound(0, 1, 1);
        assertEquals(1, Game.rivalStates[2]);
        // The low 28 bits of a menu item are its id; presses move until item 56 is chosen.
        while ((Engine.items[Game.cursor] & 0xFFFFFFF) != 56) {
            GameDriver.press(2);
        }
        GameDriver.press(5);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(27, 3000));
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(21, 8000));
        assertEquals(2, Game.cursor);
        playChosenChallenge();
        assertEquals(99, Game.levelId);
        assertEquals(5, Game.remaining);

        // With one word left, this word ends the challenge.
        Game.remaining = 1;
        PlayTest.lay("CAT", Game.startCell.column, Game.startCell.row);
        GameDriver.press(6);
        assertTrue(GameDriver.waitForState(16, 10000));
        assertTrue(Game.score > 0);
        assertEquals(Game.score, Game.challengeBest);
        // The best score is also stored in the record at byte offset 377.
        assertEquals(Game.score, Engine.readInt(Engine.readRecord("WORDCRAFTER_GAMEPLAY"), 377));
        int best = Game.score;
        // Cleared so the check below shows the best coming back from the record.
        Game.challengeBest = 0;
        Thread.sleep(1000);
        GameDriver.press(19);
        assertTrue(GameDriver.waitForState(21, 8000));
        assertEquals(best, Game.challengeBest);
        // A campaign save keeps the last challenge score where step 1301 reads it.
        SaveManager.saveProgress();
        // The campaign save keeps that score at byte offset 373.
        assertEquals(best, Engine.readInt(Engine.readRecord("WORDCRAFTER_GAMEPLAY"), 373));

        // Finish wins a challenge on a new phone (no last level): the campaign's level states are kept.
        Game.levelIndex = -1;
        // The 50 bytes from offset 9 hold the campaign's level states.
        byte[] states = java.util.Arrays.copyOfRange(Engine.readRecord("WORDCRAFTER_GAMEPLAY"), 9, 59);
        playChosenChallenge();
        GameDriver.press(18);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(31, 2000));
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(16, 10000));
        assertTrue(Game.victory);
        assertArrayEquals(states, java.util.Arrays.copyOfRange(Engine.readRecord("WORDCRAFTER_GAMEPLAY"), 9, 59));

        // Leaving from challenge mode keeps the stored levels' data; a short record is written whole first.
        byte[] record = Engine.readRecord("WORDCRAFTER_GAMEPLAY");
        // A marker in the stored levels' data that restoring must leave in place.
        record[59] = 7;
        Engine.writeRecord("WORDCRAFTER_GAMEPLAY", record);
        SaveManager.restoreProgress(false);
        assertEquals(7, Engine.readRecord("WORDCRAFTER_GAMEPLAY")[59]);
        // A one-byte record is too short; restoring writes a whole one, whose byte 9 then holds
        // state 3.
        Engine.writeRecord("WORDCRAFTER_GAMEPLAY", new byte[1]);
        SaveManager.restoreProgress(false);
        assertEquals(3, Engine.readRecord("WORDCRAFTER_GAMEPLAY")[9]);
    }
}
