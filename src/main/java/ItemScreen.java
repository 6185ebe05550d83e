import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen of sub-state 31. */
public class ItemScreen {
    public ItemScreen(GameCanvas canvas, Image[] frame, Image icon) {
    }

    /** One tick of the screen's keys. */
    public void update() {
    }

    public void draw(Graphics g) {
    }
}
