import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: images and texts from the jar, line wrapping, random numbers and the text and
 * frame drawing shared by the screens. Nothing here throws a checked exception.
 */
public final class ImageLoader {
    private static final Random random = new Random();

    /** The PNG at path, or null (the path is printed) when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image " + path + " " + e);
            return null;
        }
    }

    /** Line index of the UTF-8 text file at path ("" when there is none). */
    public static String readText(String path, int index) {
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(path);
            byte[] data = new byte[in.available()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            in.close();
            String[] lines = SpriteSheet.split(new String(data, "UTF-8"), '\n');
            return index < lines.length ? lines[index] : "";
        } catch (Exception e) {
            System.out.println("text " + path + " " + e);
            return "";
        }
    }

    /** Breaks text into lines no wider than maxWidth pixels of GameCanvas.font. */
    public static String[] splitLines(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i > start && GameCanvas.font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** A number from min to max, both included. */
    public static int randomInRange(int min, int max) {
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** Draws img with a Sprite transform (1 mirror vertically, 2 horizontally, 3 rotate 180 …) at its top left. */
    public static void drawTransformed(Graphics g, Image img, int transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Text in color, outlined one pixel around in outline. */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Text in color over its shadow one pixel down and right. */
    public static void drawShadowedString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** A box filled with color inside the frame tiles parts (corner, horizontal edge, vertical edge). */
    public static void drawFrame(Graphics g, Image[] parts, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        GameCanvas.drawFrame(g, parts, x, y, w, h);
    }
}
