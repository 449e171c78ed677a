package JalroRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It makes the one game canvas and shows it; the menu's exit
 * ends it through exitApp.
 */
public class CatMID extends MIDlet {

    static MainGameCanvas canvas;

    /**
     * Called at the start and again on every resume, so the canvas is made only once for this
     * MIDlet.
     */
    protected void startApp() {
        if (canvas == null || canvas.midlet != this)
            canvas = new MainGameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        canvas.stopThread();
        canvas.midlet.notifyDestroyed();
    }
}
