import static org.junit.Assert.*;

import org.junit.Test;

/** World 0's second level: the Double power-up from the pause menu, a bonus square, a treasure kept. */
public class PowerUpTest {
    // Puts letter c in rack slot s and lays it on (x, y): fire, move to the slot, fire.
    static void put(int s, char c, int x, int y) throws Exception {
        Game.units[s].props[2] = c;
        Game.cursorX = x;
        Game.cursorY = y;
        GameDriver.press(5);
        // Key 3 moves the choice left and key 4 right, from whatever slot it starts on.
        while (Game.selectedUnit != s) {
            GameDriver.press(Game.selectedUnit > s ? 3 : 4);
        }
        GameDriver.press(5);
    }

    static void submit() throws Exception {
        GameDriver.press(6);
        // A timeout does not fail here; the caller's checks do.
        for (long end = System.currentTimeMillis() + 8000; Game.gameState != 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    @Test
    public void doubleBonusSquareAndTreasure() throws Exception {
        GameDriver.enterLevel(0, 1);
        // Restart level, No, Resume: the board still takes keys.
        GameDriver.press(18);
        assertTrue(GameDriver.waitForState(12, 2000));
        assertTrue(MenuTest.offers(73));
        GameDriver.press(2);
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(MenuTest.dialog(103));
        GameDriver.press(2);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(12, 2000));
        GameDriver.press(19);
        assertTrue(GameDriver.waitForState(15, 2000));
        int y = Game.cursorY;
        // One row down shows the board takes keys again after the menu.
        GameDriver.press(2);
        assertEquals(y + 1, Game.cursorY);

        GameDriver.press(18);
        GameDriver.press(2);
        GameDriver.press(5);
        // Down and fire lists eight power-ups (31); fire takes the first, Double.
        assertTrue(GameDriver.waitForState(31, 2000));
        assertEquals(8, Game.itemCount);
        GameDriver.press(5);
        assertTrue(GameDriver.waitForState(15, 3000));
        assertTrue(GameMenuUtil.isSlotEnabled(0, 0));
        assertFalse(Game.slotAvailable[0]);

        PlayTest.lay("HOME", 1, 1);
        // HOME is worth 40; Double makes it 80 and is spent after one word.
        assertEquals(40, Game.pendingBuild[7]);
        submit();
        assertEquals(80, Game.score);
        assertFalse(GameMenuUtil.isSlotEnabled(0, 0));

        // OBTAIN down from the O: its A is on a x2 square, its N on the treasure (2,6).
        for (int i = 0; i < 5; i++) {
            // HOME from (1, 1) has its O on (2, 1), so BTAIN fills (2, 2) to (2, 6).
            put(i, "BTAIN".charAt(i), 2, 2 + i);
        }
        assertEquals(70, Game.pendingBuild[7]);
        submit();
        assertEquals(1, Game.foundFlags[0][1][1]);
        LoadingSteps.initTables();
        SaveManager.loadProgressState();
        assertEquals(1, Game.foundFlags[0][1][1]);

        // No turns left (a game over): End level is not offered.
        Game.remaining = 0;
        GameDriver.press(18);
        assertTrue(GameDriver.waitForState(12, 2000));
        assertFalse(MenuTest.offers(73));
    }
}
