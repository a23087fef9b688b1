import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The central class: the screen, the frame loop and the state machine, packs, text, sprites,
 * records, sound, maths and the game's state. The files reach its static members as Game.x,
 * GameState.x and Engine.x.
 */
public class Game extends Canvas implements Runnable {
    static boolean running = true;
    static boolean paused;

    // ===== frame loop and state machine =====

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    /** Applies the queued state changes now (dialog 112). */
    void onConfirm() {
    }
}
