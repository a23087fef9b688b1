import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the game canvas, shows it full screen and runs its frame loop. */
public class GloftWORD extends MIDlet {
    static GloftWORD instance;
    static Game controller;
    private Thread loop;

    public GloftWORD() {
        instance = this;
    }

    protected void startApp() {
        // The canvas and its frame thread are made once; a later startApp after pauseApp only
        // clears the pause flag.
        if (controller == null) {
            controller = new Game();
            controller.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(controller);
            loop = new Thread(controller);
            loop.start();
        } else {
            Game.paused = false;
        }
    }

    protected void pauseApp() {
        Game.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }

    /** Called by the frame loop once the game asked to end (Game.pendingExit). */
    void exit() {
        // destroyApp only clears Game.running; notifyDestroyed then tells the platform the MIDlet
        // has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
