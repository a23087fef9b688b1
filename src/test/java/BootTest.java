/*
 * Boots the game, waits for screen 4 and checks that the boot run uses the intro steps, never
 * moves its step index back, finishes every step, then leaves state 3 at the bottom of the state
 * stack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootRunsTheIntroStepsInOrderThenLeavesTheLoadingState() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitForState(4, 5000));
        assertSame(Engine.introSteps, Engine.loadSteps);
        int last = -1;
        long end = System.currentTimeMillis() + 15000;
        while (Game.screen == 4 && System.currentTimeMillis() < end) {
            assertTrue("steps run in order", Engine.stepIndex >= last);
            last = Engine.stepIndex;
            Thread.sleep(5);
        }
        assertEquals(Engine.introSteps.length, Engine.stepIndex);
        assertTrue(Engine.stepsFinished);
        Thread.sleep(500);
        assertEquals("the boot run hands over to state 3", 3, Game.stateStack[0][0]);
    }
}
