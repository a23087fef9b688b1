import static org.junit.Assert.*;

import org.junit.Test;

/** World 0's first level with words laid by the test: racks dealt beside them, words that form others. */
public class RackTest {
    // Lays the letters of w that the board lacks, from (x, y) across or down, and submits them.
    static void word(String w, int x, int y, boolean down) throws Exception {
        // s counts only letters put, so board letters, like ABUSED's D on (6, 1), use no rack
        // slot.
        for (int i = 0, s = 0; i < w.length(); i++) {
            if (!Game.cells[down ? x : x + i][down ? y + i : y].hasLetter(false)) {
                PowerUpTest.put(s++, w.charAt(i), down ? x : x + i, down ? y + i : y);
            }
        }
        PowerUpTest.submit();
    }

    // The E of DANCE, nearest the goal, starts no word: the rack is dealt for another letter. OIL
    // laid down beside the S of TABS also spells SO across: OIL is the word played, all its letters
    // are kept, and the L on the goal wins the level.
    @Test
    public void racksAndWordsBesideOtherWords() throws Exception {
        GameDriver.enterLevel(0, 0);
        Thread.sleep(300);
        word("ABUSED", 1, 1, false);
        word("DANCE", 6, 1, true);
        PlayTest.assertRackFits();
        // DANCE's E is on (6, 5).
        assertTrue(Game.cells[6][5] != Game.selectedCells[0]);

        // Loads the level again for a new board without a new boot.
        GameDriver.loadLevel(0, 0);
        Thread.sleep(300);
        word("ABSENT", 1, 1, false);
        word("TABS", 6, 1, true);
        word("OIL", 7, 4, true);
        assertTrue(Game.cells[7][5].locked && Game.goalCell.locked);
        assertTrue(GameDriver.waitForState(16, 5000));
    }
}
