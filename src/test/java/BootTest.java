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
        assertTrue(GameDriver.waitForState(3, 5000));
    }
}
