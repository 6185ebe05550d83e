import javax.microedition.lcdui.Graphics;

/** The fight of state 46. */
public class Battle {
    public boolean won;
    /** The fight has ended; won tells how. */
    public boolean over;

    public Battle(GameCanvas canvas, int[] heroes, int[][] enemies, boolean canAttack, boolean canSkip, boolean canUseItem) {
    }

    public void initParties(GameData data, int heroCount, int enemyCount) {
    }

    public void prepareTurn() {
    }

    public void startTurn() {
    }

    public void updateUnits() {
    }

    public void checkEnd() {
    }

    /** One tick of the fight. */
    public void update() {
    }

    public void draw(Graphics g) {
    }

    public void reset() {
    }

    public void release() {
    }
}
