import javax.microedition.lcdui.Graphics;

/** The in-game menu of sub-state 12. */
public class MenuScreen {
    public MenuScreen(GameCanvas canvas) {
    }

    /** One tick of the screen's keys. */
    public void update() {
    }

    public void draw(Graphics g) {
    }
}
