import static org.junit.Assert.*;

import org.junit.Test;

/** World 0's last door leads to world 2's map; in world 3 a win opens the next door, and door 9 plays the ending. */
public class CampaignTest {
    // Fire on the selected door, win its level with a word on the goal, continue from the results.
    static void winSelectedDoor() throws Exception {
        GameDriver.press(5);
        TutorialTest.load();
        assertTrue(GameDriver.waitForState(15, 5000));
        Thread.sleep(300);
        // Level 8 must deal a '*' blank in the rack.
        assertTrue("world 0's last level deals a blank", Game.levelId != 8 || new String(Game.rackLetters).indexOf('*') >= 0);
        // The three letters start two columns left of the goal cell.
        PlayTest.lay("CAT", Game.goalCell.column - 2, Game.goalCell.row);
        GameDriver.press(6);
        assertTrue(GameDriver.waitForState(16, 10000));
        assertEquals("Bonus: 3 letters, 1 word, the level won", 365, Game.bonus);
        Thread.sleep(1000);
        GameDriver.press(19);
    }

    @Test
    public void lastDoorsLeadToTheNextWorldAndTheEnding() throws Exception {
        GameDriver.start();
        MenuTest.toMenu();
        for (int l = 0; l < 9; l++) {
            // World 0: levels 0 to 2 in state 2, level 3 in state 3, the rest in state 0.
            Game.levelStates[0][l] = l < 3 ? 2 : l == 3 ? 3 : 0;
            // World 3: levels 0 to 7 in state 2 and level 8 in state 3, so door 9 starts locked.
            Game.levelStates[3][l] = l < 8 ? 2 : 3;
        }
        SaveManager.saveProgress();
        MapTest.openMap(0);
        Game.selectedDoor = 3;
        winSelectedDoor();
        assertTrue(GameDriver.waitForState(22, 10000));
        assertEquals(2, Game.mapWorld);
        assertEquals(2, Game.selectedWorld);
        assertEquals(2, Game.doorCount);
        assertEquals(0, Game.selectedDoor);

        MapTest.openMap(3);
        assertEquals(10, Game.doorCount);
        // These moves would reach door 9 if it were open; the cursor must stop on door 8.
        for (int k : new int[] {4, 4, 1, 3, 3, 1, 4, 4, 1}) {
            GameDriver.press(k);
        }
        assertEquals("door 9 is still locked", 8, Game.selectedDoor);
        winSelectedDoor();
        assertTrue(GameDriver.waitForState(22, 10000));
        // Winning door 8 puts level 9 into state 3, so door 9 can then be chosen.
        assertEquals(3, Game.levelStates[3][9]);
        GameDriver.press(1);
        assertEquals(9, Game.selectedDoor);
        winSelectedDoor();
        assertTrue(GameDriver.waitForState(30, 10000));
    }
}
