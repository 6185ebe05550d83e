import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one image and the actions that play them. The .sprite file is plain text, one
 * record per line: "frameWidth,frameHeight,offsetX,offsetY" (the frame's top left relative to
 * the point it is drawn at), then "box x,y,w,h" lines (collision boxes relative to the sprite's
 * centre, numbered from 0), then one line per action with the frame numbers it plays. Frame n
 * is the n-th frameWidth-wide cell of the image.
 */
public class SpriteSheet {
    /** True once a one-shot action has shown its last frame. */
    public boolean finished;
    public int frameWidth = 16, frameHeight = 16;
    public int[][] boxes = {{-8, -8, 16, 16}};
    private int offsetX = -8, offsetY = -8;
    private int[][] actions = {{0}};
    private int action;
    private int frame;
    private Image image;

    public SpriteSheet(String spritePath, String imagePath) {
        image = GameCanvas.loadCachedImage(imagePath);
        try {
            InputStream in = getClass().getResourceAsStream(spritePath);
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
            String[] lines = split(sb.toString(), '\n');
            int[] head = numbers(lines[0]);
            frameWidth = head[0];
            frameHeight = head[1];
            offsetX = head[2];
            offsetY = head[3];
            int n = 1;
            while (n < lines.length && lines[n].startsWith("box")) {
                n++;
            }
            boxes = new int[n - 1][];
            for (int i = 1; i < n; i++) {
                boxes[i - 1] = numbers(lines[i].substring(3));
            }
            actions = new int[lines.length - n][];
            for (int i = n; i < lines.length; i++) {
                actions[i - n] = numbers(lines[i]);
            }
        } catch (Exception e) {
            System.out.println("sprite " + spritePath + " " + e);
        }
    }

    /** Selects action a from its first frame. */
    public void setAction(int a) {
        action = a < actions.length && a >= 0 ? a : 0;
        frame = 0;
        finished = false;
    }

    /** Advances one frame and stays on the last one, setting finished. */
    public void nextFrame() {
        if (frame < actions[action].length - 1) {
            frame++;
        } else {
            finished = true;
        }
    }

    /** Advances one frame, looping. */
    public void update() {
        frame = (frame + 1) % actions[action].length;
    }

    public void draw(Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int cell = actions[action][frame];
        int cols = image.getWidth() / frameWidth;
        g.drawRegion(image, cell % cols * frameWidth, cell / cols * frameHeight, frameWidth, frameHeight, 0,
                x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    static String[] split(String text, char sep) {
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == sep) {
                String s = text.substring(start, i).trim();
                if (s.length() > 0) {
                    v.addElement(s);
                }
                start = i + 1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    private static int[] numbers(String line) {
        String[] parts = split(line, ',');
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }
}
