/*
 * Boots the game, waits up to 15 seconds for its boot steps, and checks what they left: texts,
 * sprite slots and one frame size, a layout value, a loaded sound and both record lengths. It then
 * draws text 92 onto a blue canvas and checks where the white pixels fall.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ResourcesTest {
    @Test
    public void bootLeavesFontTextsSpritesFramesSoundsAndRecords() throws Exception {
        GameDriver.start();
        for (long end = System.currentTimeMillis() + 15000; !Engine.stepsFinished && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Game.paused = true;
        assertEquals("Press any key", Game.getText(94, true));
        assertEquals(1200, Game.texts.length);
        for (int slot : new int[] {0, 1, 8, 10, 29, 33}) {
            assertNotNull("sprite " + slot, Game.sprites[slot]);
        }
        assertEquals(240, Game.sprites[8].frameWidth(1));
        assertEquals(34, Game.sprites[8].frameHeight(1));
        assertEquals(29, Game.layouts[6][2][6]);
        assertTrue(SoundBank.isSoundLoaded(10));
        assertEquals(65, Game.readRecord("WORDCRAFTER_SYSTEM").length);
        assertEquals(382, Game.readRecord("WORDCRAFTER_GAMEPLAY").length);
        Thread.sleep(200);
        // dialog text: wrapped into the dialog box, centred on the origin, lighter than the box
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0x5993D8);
        g.fillRect(0, 0, 240, 320);
        // With the origin at (120, 150), the box test expects text within rows 120 to 179 and
        // columns 10 to 229, which is 30 rows and 110 columns on either side.
        Game.setTextOrigin(g, 120, 150);
        Game.drawText(g, Game.getText(92, true), 6, 6, 0, 0);
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off before comparing.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                assertTrue("inside the box", i / 240 >= 120 && i / 240 < 180 && i % 240 >= 10 && i % 240 < 230);
                lit++;
            }
        }
        assertTrue(lit > 100);
    }
}
