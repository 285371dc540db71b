package velravan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class MyMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A second startApp (after pauseApp) resumes the canvas, which is still current: setting
        // it again makes MicroEmulator send hideNotify after showNotify, which pauses it again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.init();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stopAll();
    }
}
