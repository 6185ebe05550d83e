/*
 * Starts the game on the device display and stops it when the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one GameCanvas. */
public class iApp extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // Only the first start builds the canvas, so a later startApp shows the same one again.
        if (canvas == null) {
            Menu.url = getAppProperty("Game-Centre-URL");
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
        notifyDestroyed();
    }
}
