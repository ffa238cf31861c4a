package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: the first start creates the canvas, and every start makes it current.
 */
public final class MidletApp extends MIDlet {
    static MidletApp instance;
    private TankFightCanvas canvas;

    protected final void startApp() {
        // startApp runs again after a pause, so the canvas is built once and its state survives.
        if (this.canvas == null) {
            instance = this;
            this.canvas = new TankFightCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        // destroyApp does nothing, but it still runs before the MIDlet ends.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
