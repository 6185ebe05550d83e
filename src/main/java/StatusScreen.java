import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen of sub-state 30. */
public class StatusScreen {
    public StatusScreen(GameCanvas canvas, Image[] frame, Image portrait, int[] stats) {
    }

    /** One tick of the screen's keys. */
    public void update() {
    }

    public void draw(Graphics g) {
    }
}
