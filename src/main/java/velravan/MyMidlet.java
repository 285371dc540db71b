package velravan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class MyMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A second startApp (after pauseApp) only shows the existing canvas again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.init();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stopAll();
    }
}
