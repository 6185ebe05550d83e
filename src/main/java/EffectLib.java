import javax.microedition.lcdui.Graphics;

/**
 * The shutter transition of script screen effects 17 and 18: bands of color close over the
 * rectangle (closing true) or open from it, one step per call.
 */
public final class EffectLib {
    private static int step;

    /**
     * Draws the next step; returns true while the transition runs and false once it is over,
     * ready for the next one. fill false draws outlines only.
     */
    public static boolean drawTransition(Graphics g, boolean fill, boolean closing, int bands, int x, int y,
            int height, int width, int color, int speed, int steps) {
        if (step >= steps) {
            step = 0;
            return false;
        }
        step++;
        int bandHeight = height / bands;
        int covered = bandHeight * (closing ? step : steps - step) / steps;
        g.setColor(color);
        for (int i = 0; i < bands; i++) {
            if (fill) {
                g.fillRect(x, y + i * bandHeight, width, covered);
            } else {
                g.drawRect(x, y + i * bandHeight, width, covered);
            }
        }
        return true;
    }
}
