import javax.microedition.lcdui.Graphics;

/**
 * An entity on a map: the player avatar, an NPC, a chaser, a door, a chest or a decoration.
 * posX and posY are the centre in map pixels; the collision boxes and the frames come from the
 * SpriteSheet. A sheet-less Sprite is the player controller that holds the camera position.
 */
public class Sprite {
    /** Standing animation per direction; walking is 0..3, flying 8..11. */
    public static int animStopUp = 4, animStopDown = 5, animStopLeft = 6, animStopRight = 7;
    public static int animWalkDown = 1, animWalkLeft = 2, animWalkRight = 3;
    public static int animFlyUp = 8, animFlyDown = 9, animFlyLeft = 10, animFlyRight = 11;
    /** moveGroup's smooth flag: a smooth move, or one in steps. */
    public static boolean SMOOTH_MOVE = true, STEP_MOVE = false;

    public int posX, posY, startX, startY, homeX, homeY;
    public int width = 16, height = 16, frameWidth = 16, frameHeight = 16;
    public int screenX, screenY;
    public int speedX = 4, speedY = 4;
    /** 0 up, 1 down, 2 left, 3 right. */
    public int direction = 1;
    /** Index of the animation last set. */
    public int actionId;
    /** The kind: 1 player, 49..53 service NPCs, 63 chaser, 64 door, 65 chest, 88 trigger. */
    public int type;
    /** Slot in GameCanvas.sprites. */
    public int index;
    public int moveDir, moveDistance;
    public int hideTimer, patrolAxis;
    public int levelIndex;
    public int facingType, facingIndex;
    public int triggerId, pathMode, pathX, pathY;
    public int distanceX, distanceY;
    public boolean active = true, visible = true, defaultVisible = true;
    public boolean talking, waiting, moving, silentMove, followCamera, fixedMove, smoothMove, scripted;
    public boolean advancesScript, hasFacingTarget, hasChoice, autoMove, arrived;
    public SpriteSheet waitTarget;

    private SpriteSheet sheet;

    public Sprite(SpriteSheet sheet) {
        this.sheet = sheet;
        if (sheet != null) {
            frameWidth = sheet.frameWidth;
            frameHeight = sheet.frameHeight;
            width = sheet.boxes[0][2];
            height = sheet.boxes[0][3];
        }
    }

    public Sprite(int kind, SpriteSheet sheet) {
        this(sheet);
        type = kind;
    }

    public Sprite(SpriteSheet sheet, int kind, int x, int y) {
        this(kind, sheet);
        posX = x;
        posY = y;
    }

    public Sprite(int kind) {
        this(kind, null);
    }

    public void draw(Graphics g, int scrollX, int scrollY) {
        if (visible && sheet != null) {
            sheet.draw(g, posX + scrollX, posY + scrollY);
        }
    }

    /** A marker over the sprite: yellow for a task, red for a boss task, white otherwise. */
    public void drawLabel(Graphics g, int x, int y) {
        g.setColor(actionId == 9 ? 0xff0000 : actionId == 8 ? 0xffff00 : 0xffffff);
        g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
    }

    public void setAnimation(int a) {
        if (sheet != null && a != actionId) {
            sheet.setAction(a);
        }
        actionId = a;
    }

    /** Plays animation a once; waitTarget.finished tells when it is over. */
    public void playAnimation(int a) {
        actionId = a;
        if (sheet != null) {
            sheet.setAction(a);
            waitTarget = sheet;
            waiting = true;
        }
    }

    public void setState(int s) {
        talking = s == 3;
    }

    public void setMode(int m) {
        talking = m == 3;
    }

    public void setFacing(int d) {
        direction = d;
    }

    public void update() {
        if (sheet != null) {
            if (waiting) {
                sheet.nextFrame();
            } else {
                sheet.update();
            }
        }
    }

    public void step() {
        posX += dx(direction, speedX);
        posY += dy(direction, speedY);
    }

    public void faceTo(Sprite s) {
        int ddx = s.posX - posX;
        int ddy = s.posY - posY;
        if (Math.abs(ddx) > Math.abs(ddy)) {
            direction = ddx > 0 ? 3 : 2;
        } else {
            direction = ddy > 0 ? 1 : 0;
        }
    }

    /** True when the box (x, y, o.width, o.height) overlaps collision box number box of this sprite. */
    public boolean isHit(int x, int y, Sprite o, int box) {
        if (!active) {
            return false;
        }
        int bx = posX - (width >> 1), by = posY - (height >> 1), bw = width, bh = height;
        if (sheet != null && box < sheet.boxes.length) {
            bx = posX + sheet.boxes[box][0];
            by = posY + sheet.boxes[box][1];
            bw = sheet.boxes[box][2];
            bh = sheet.boxes[box][3];
        }
        return x < bx + bw && bx < x + o.width && y < by + bh && by < y + o.height;
    }

    public boolean intersects(int x, int y, Sprite o) {
        return isHit(x, y, o, 0);
    }

    /** The map moves under the sprite: the position changes, the screen position does not. */
    public void walkInPlace(int d) {
        posX += dx(d, speedX);
        posY += dy(d, speedY);
    }

    public void walkWithin(int d, int l, int t, int r, int b) {
        move(d, speedX, speedY, l, t, r, b);
    }

    public void stepInPlace(int d) {
        posX += dx(d, 1);
        posY += dy(d, 1);
    }

    public void stepWithin(int d, int l, int t, int r, int b) {
        move(d, 1, 1, l, t, r, b);
    }

    private void move(int d, int sx, int sy, int l, int t, int r, int b) {
        int nx = Math.max(l, Math.min(r, screenX + dx(d, sx)));
        int ny = Math.max(t, Math.min(b, screenY + dy(d, sy)));
        posX += nx - screenX;
        posY += ny - screenY;
        screenX = nx;
        screenY = ny;
    }

    private static int dx(int d, int s) {
        return d == 2 ? -s : d == 3 ? s : 0;
    }

    private static int dy(int d, int s) {
        return d == 0 ? -s : d == 1 ? s : 0;
    }
}
