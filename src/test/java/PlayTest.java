import static org.junit.Assert.*;

import org.junit.Test;

/**
 * World 0's first level played with keys: racks that fit the board, both tile sizes, the hint, a word
 * scored, a non-word refused, a blank's letter picked, hinted words laid up to the goal, the level won and saved.
 */
public class PlayTest {
    // Puts rack letters in slots 0..n-1 and lays them from (x, y) to the right; '0' submits.
    static void lay(String word, int x, int y) throws Exception {
        for (int i = 0; i < word.length(); i++) {
            Game.units[i].props[2] = word.charAt(i);
        }
        for (int i = 0; i < word.length(); i++) {
            Game.cursorX = x + i;
            Game.cursorY = y;
            GameDriver.press(5);
            // After fire on a cell the choice starts on slot 3; 3 - i presses of key 3 bring it to
            // slot i, so a word has at most four letters.
            for (int j = 3; j > i; j--) {
                GameDriver.press(3);
            }
            GameDriver.press(5);
        }
    }

    // The rack holds the letters the hinted word lacks on its cells (PuzzleUtils.tryPlaceWord).
    static void assertRackFits() {
        assertEquals(0, Game.errorCode);
        String rack = new String(Game.rackLetters);
        for (int i = 0; i < Game.selectedCells.length; i++) {
            char c = Game.hintWord.charAt(i);
            if (Game.selectedCells[i].hasLetter(false)) {
                assertEquals(c, Game.selectedCells[i].getLetter(false));
            } else {
                // A letter the rack lacks may be covered by a blank '*'; each rack letter covers
                // one cell only.
                int k = rack.indexOf(c) >= 0 ? rack.indexOf(c) : rack.indexOf('*');
                assertTrue(k >= 0);
                rack = rack.substring(0, k) + rack.substring(k + 1);
            }
        }
        // At least one of the seven rack letters must be needed.
        assertTrue(rack.length() < 7);
    }

    // Lays the hinted word on the hinted cells and submits it.
    static void playHint() throws Exception {
        for (int i = 0, s = 0; i < Game.selectedCells.length; i++) {
            if (!Game.selectedCells[i].hasLetter(false)) {
                PowerUpTest.put(s++, Game.hintWord.charAt(i), Game.selectedCells[i].column, Game.selectedCells[i].row);
            }
        }
        PowerUpTest.submit();
    }

    static String row(int x, int y, int n) {
        String s = "";
        for (int i = 0; i < n; i++) {
            // An empty cell reads as a space.
            s += Game.cells[x + i][y].getLetter(false);
        }
        return s;
    }

    @Test
    public void wordsAreScoredNonWordsRefusedAndAWinIsKept() throws Exception {
        Game.rng.setSeed(1);
        GameDriver.enterLevel(0, 0);
        Thread.sleep(300);
        assertRackFits();
        assertSame(Game.startCell, Game.selectedCells[0]);
        GameDriver.press(17);
        // With small tiles the board's x offset is marginX cells of 16 pixels.
        assertEquals(Game.marginX * 16, Actor.offsetX(0, false));
        assertTrue(!Game.largeTiles && Game.marginX > 0);
        GameDriver.press(17);
        assertTrue(Game.largeTiles && Game.marginX == 0);
        // Key 16 asks for the hint; no marker is shown until 30000 ms have passed.
        GameDriver.press(16);
        assertFalse(Game.hintMarkerShown);
        Game.elapsedTime = 30000;
        GameDriver.press(16);
        assertTrue(Game.hintMarkerShown && Game.markerX == Game.startCell.column && Game.gameState == 1);

        lay("CAT", 2, 2);
        // A word that builds leaves its points in pendingBuild[7]; pendingBuild[0] is -1 when
        // nothing builds.
        assertTrue(Game.pendingBuild[0] > -1 && !GameLogic.anyFlagSet());
        int points = Game.pendingBuild[7];
        // Key 6 submits; gameState 1 is the player's turn again. A timeout here does not fail.
        GameDriver.press(6);
        for (long end = System.currentTimeMillis() + 8000; Game.gameState != 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(points, Game.score);
        assertEquals("CAT", row(2, 2, 3));
        assertTrue(Game.cells[3][2].locked);
        assertRackFits();
        assertFalse(Game.hintMarkerShown);

        // TCA is refused: its letters leave the board and the score stays.
        lay("TCA", 2, 4);
        assertTrue(GameLogic.anyFlagSet());
        assertEquals(-1, Game.pendingBuild[0]);
        GameDriver.press(6);
        Thread.sleep(1500);
        assertEquals("   ", row(2, 4, 3));
        assertEquals(points, Game.score);

        // With props[3] set to 1, laying slot 0's '*' opens the letter choice (17), where one
        // press of 4 gives B.
        Game.units[0].props[3] = 1;
        lay("*", 2, 4);
        assertTrue(GameDriver.waitForState(17, 1000));
        GameDriver.press(4);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(15, 1000));
        assertEquals('B', Game.cells[2][4].getLetter(false));
        // Fire again sends the blank back to slot 0 as '*' and empties the cell.
        GameDriver.press(5);
        Thread.sleep(1000);
        assertEquals("* ", (char) Game.units[0].props[2] + row(2, 4, 1));

        // Each later rack fits the board where the hint marks it, word after word up to the goal.
        int words = 0;
        // Up to eight hinted words, each with 1 s to reach the won state (16).
        for (; words < 8 && !GameDriver.waitForState(16, 1000); words++) {
            assertRackFits();
            Game.elapsedTime = 30000;
            GameDriver.press(16);
            assertTrue(Game.hintMarkerShown && Game.cells[Game.markerX][Game.markerY] == Game.selectedCells[0]);
            playHint();
        }
        assertTrue(words >= 2 && GameDriver.waitForState(16, 10000));
        // The win marks this level 2 and opens the next with 3.
        assertEquals(2, Game.levelStates[0][0]);
        assertEquals(3, Game.levelStates[0][1]);
        int best = Game.levelScores[0][0];
        assertTrue(best > points);

        // Reloading from the records shows the win and best score were saved, not only held in
        // memory.
        LoadingSteps.initTables();
        SaveManager.loadProgressState();
        assertEquals(3, Game.levelStates[0][1]);
        assertEquals(best, Game.levelScores[0][0]);
        Thread.sleep(1000);
        GameDriver.press(19);
        assertTrue(GameDriver.waitForState(4, 3000));
        assertSame(Game.mapSteps, Game.loadSteps);
    }
}
