import javax.microedition.lcdui.Graphics;

/** The in-game menu of sub-state 12. */
public class MenuScreen {
    public MenuScreen(GameCanvas canvas) {
    }

    public void draw(Graphics g) {
    }
}
