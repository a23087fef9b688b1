import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The play screen draws the board's effect layer and the letters at the board offset, the banner layer, and a bar coloured by the bonus time. */
public class PlayScreenTest {
    /**
     * Paints the play screen into a 240 by 320 image by swapping Game.graphics; pixels come back
     * row by row.
     */
    static int[] shot() {
        Image img = Image.createImage(240, 320);
        Game.graphics = img.getGraphics();
        Game.paintState(15);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    // Centre (x, y) of the pixels that changed.
    static int[] changed(int[] a, int[] b) {
        int x0 = 240, y0 = 320, x1 = -1, y1 = -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                // Index i is column i % 240, row i / 240: 481 is (1, 2).
                x0 = Math.min(x0, i % 240);
                x1 = Math.max(x1, i % 240);
                y0 = Math.min(y0, i / 240);
                y1 = Math.max(y1, i / 240);
            }
        }
        // With nothing changed this gives (119, 159).
        return new int[] {(x0 + x1) / 2, (y0 + y1) / 2};
    }

    @Test
    public void effectLayersAndBonusBar() throws Exception {
        GameDriver.enterLevel(0, 0);
        GameDriver.press(17);
        Game.paused = true;
        Thread.sleep(200);
        int ox = Actor.offsetX(0, true), oy = Actor.offsetY(0, true);
        assertTrue(ox > 0);
        shot();
        int[] a = shot();
        // A last argument of 1 places the label from the board offset; 2, below, places it on the
        // screen.
        Actor.createLabel(48, 48, 48, 48, 9999, 0, 0, 0, 33, 0, 3, 0, 7, 1);
        int[] b = shot(), c = changed(a, b);
        assertTrue(Math.abs(c[0] - 48 - ox) < 8 && Math.abs(c[1] - 48 - oy) < 8);
        Actor.createLabel(120, 200, 120, 200, 9999, 0, 0, 0, 33, 0, 3, 0, 7, 2);
        c = changed(b, shot());
        assertTrue(Math.abs(c[0] - 120) < 8 && Math.abs(c[1] - 200) < 8);
        // A letter on cell (3, 4) is drawn on that small cell.
        int[] d = shot();
        Game.cells[3][4].letter = 'W';
        c = changed(d, shot());
        // The cell's centre is 3 * 16 + 8 = 56 and 4 * 16 + 8 = 72 from the offset.
        assertTrue(Math.abs(c[0] - 56 - ox) < 4 && Math.abs(c[1] - 72 - oy) < 4);
        Game.meterState = 0;
        Game.meterWidth = 50;
        Game.bonusTime = 8000;
        // Pixel (100, 15), alpha masked off: yellow with 8000 ms of bonus time, red with 3000.
        assertEquals(0xFFFF00, shot()[15 * 240 + 100] & 0xFFFFFF);
        Game.bonusTime = 3000;
        assertEquals(0xFF0000, shot()[15 * 240 + 100] & 0xFFFFFF);
    }
}
