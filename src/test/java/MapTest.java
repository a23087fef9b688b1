/*
 * Drives the world map from the main menu: back returns to the menu, the cursor skips a locked
 * node until its state is set to 3, and fire on the chosen node runs the loading steps, waits for
 * a second fire, then builds a board that matches the level's header entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    @Test
    public void onlyOpenNodesAreChosenAndTheChosenOneLoadsItsBoard() throws Exception {
        GameDriver.start();
        // Each round waits up to 300 ms for the menu and then presses fire, so 40 rounds bound the
        // boot at about 22 seconds.
        for (int i = 0; i < 40 && !GameDriver.waitForState(7, 300); i++) {
            GameDriver.press(5);
        }
        for (int w : new int[] {0, 2, 3}) {
            assertEquals("first level of world " + w + " open", 3, Game.levelStates[w][0]);
            assertTrue(Game.levelStates[w][1] < 1);
        }
        openMap(0);
        GameDriver.press(18);
        assertTrue("back goes to the menu", GameDriver.waitForState(7, 10000));
        openMap(0);
        assertEquals(4, Game.doorCount);
        GameDriver.press(4);
        assertEquals("a locked node is not reached", 0, Game.selectedDoor);
        Game.levelStates[0][1] = 3;
        GameDriver.press(4);
        assertEquals(1, Game.selectedDoor);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(4, 3000));
        assertSame(Game.levelSteps, Game.loadSteps);
        for (int i = 0; i < 200 && !Game.stepsFinished; i++) {
            Thread.sleep(50);
        }
        assertFalse("waits for fire", GameDriver.waitForState(15, 500));
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(15, 5000));
        assertEquals(Game.levelIds[0][1], Game.levelId);
        // The header entry is read at 3 times the level id, and its two shorts plus 2 and plus 3
        // give the board's width and height.
        byte[] header = Game.readEntry("/14", 3 * Game.levelId);
        assertEquals(Game.readShort(header, 0) + 2, Game.gridWidth);
        assertEquals(Game.readShort(header, 2) + 3, Game.gridHeight);
        assertSame(Game.cells, Game.grid);
        assertSame(Game.goalCell, Game.cells[Game.goalCell.column][Game.goalCell.row]);
        assertEquals(8, Game.goalCell.kind);
    }

    // What the menu's map item does.
    static void openMap(int world) throws Exception {
        BoardUtils.loadWorldMap(Game.mapWorld = Game.worldIndex = world);
        Game.changeState(1, 22, Game.mapSteps);
        assertTrue(GameDriver.waitForState(22, 10000));
    }
}
