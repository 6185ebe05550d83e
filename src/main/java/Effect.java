/**
 * A map object of a .scene type-1 record: a looping animation drawn in map space. On the world
 * map its collision boxes are the entrance regions, and the status shows which one the player
 * stands on.
 */
public class Effect {
    public int posX, posY;
    /** Full extent, used to cull it off screen. */
    public int size;
    public boolean visible, active = true;
    public SpriteSheet sprite;
    private int status = 9;

    public Effect(SpriteSheet sheet, int type) {
        sprite = sheet;
        size = Math.max(sheet.frameWidth, sheet.frameHeight);
    }

    public void setAction(int a) {
        sprite.setAction(a);
    }

    /** Region 0..8 the player stands on, 9 for none; the sheet shows it as the action of that number. */
    public void setStatus(int s) {
        if (s != status) {
            status = s;
            sprite.setAction(s);
        }
    }

    /** True when the box (x, y, o.width, o.height) overlaps region box number region, in map pixels. */
    public boolean isHit(int x, int y, Sprite o, int region) {
        if (region >= sprite.boxes.length) {
            return false;
        }
        int[] b = sprite.boxes[region];
        return x < posX + b[0] + b[2] && posX + b[0] < x + o.width && y < posY + b[1] + b[3] && posY + b[1] < y + o.height;
    }
}
