/*
 * Keeps a list of the bag's item ids that can be sold, the cursor within it and the cursor item's
 * description, and rebuilds all three through list() on opening and after every cursor move or
 * sale. update() reads the canvas's key flags and changes the cursor, the sale and the sub-state,
 * while draw() only reads the state list() left behind. Stock and money live in canvas.gameData:
 * itemCounts decides what is listed, bagItems supplies the description, and each sale lowers a
 * count and raises money.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pawnshop of sub-state 31, opened by the keeper of NPC kind 53: it lists the medicines the
 * bag holds with what the shop pays for one, and fire sells one of the item under the cursor.
 * Story items (ids 13 and up) are not taken.
 */
public class ItemScreen {
    /** What the pawnshop pays for one item of id 0..12. */
    static final int[] prices = {25, 60, 150, 300, 500, 30, 75, 150, 300, 500, 150, 400, 1000};

    private GameCanvas canvas;
    private Image[] frame;
    private Image icon;
    private int[] ids;
    /**
     * Index into ids, kept at 0 even when the list is empty.
     */
    private int cursor;
    private String[] lines;
    /**
     * Message of the last sale, shown until the next sale replaces it.
     */
    private String tip;

    public ItemScreen(GameCanvas canvas, Image[] frame, Image icon) {
        this.canvas = canvas;
        this.frame = frame;
        this.icon = icon;
        list();
    }

    /** The ids the bag holds at least one of; the cursor stays within them. */
    private void list() {
        int n = 0;
        for (int id = 0; id < prices.length; id++) {
            if (canvas.gameData.itemCounts[id] > 0) {
                n++;
            }
        }
        ids = new int[n];
        n = 0;
        for (int id = 0; id < prices.length; id++) {
            if (canvas.gameData.itemCounts[id] > 0) {
                ids[n++] = id;
            }
        }
        // Clamping after the rebuild matters when a sale empties the last row. With 3 ids, cursor
        // 2, and the last one sold, the cursor falls to 1; with no ids left it first becomes -1
        // and then 0.
        if (cursor > ids.length - 1) {
            cursor = ids.length - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        // Only the first two wrapped lines are drawn; 48 pixels leave the frame and margins.
        lines = ids.length == 0 ? new String[] {"没有可当的东西。"}
                : ImageLoader.splitLines(ItemCatalog.describePotion(canvas.gameData.bagItems[ids[cursor]]),
                        GameCanvas.screenWidth - 48);
    }

    /** One tick of the screen's keys. */
    public void update() {
        if (ids.length > 0 && GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            // Adding ids.length before the modulo keeps the result nonnegative: with 3 ids, up
            // from 0 gives (0+3-1)%3 = 2, so the cursor wraps to the bottom.
            cursor = (cursor + ids.length - 1) % ids.length;
            list();
        }
        if (ids.length > 0 && GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            cursor = (cursor + 1) % ids.length;
            list();
        }
        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            GameCanvas.clearKeys();
            if (ids.length > 0) {
                int id = ids[cursor];
                canvas.gameData.addItem(id, -1);
                canvas.gameData.money += prices[id];
                tip = "当掉了" + CountReward.names[id] + "，得" + prices[id] + "钱";
                // Rebuild because selling the last one of an id removes its row and shifts the
                // cursor item.
                list();
            }
        }
        if (GameCanvas.cancelPressed) {
            GameCanvas.clearKeys();
            canvas.changeSubState(11);
        }
    }

    public void draw(Graphics g) {
        int w = GameCanvas.screenWidth - 16;
        int h = GameCanvas.screenHeight - 16;
        GameCanvas.drawImageTiled48(g, canvas.backgroundImages[0], 8, 8, w, h);
        GameCanvas.drawFrame(g, frame, 8, 8, w, h);
        if (icon != null) {
            g.drawImage(icon, GameCanvas.screenWidth / 2 - 30, 16, Graphics.TOP | Graphics.RIGHT);
        }
        ImageLoader.drawOutlinedString(g, "当铺", GameCanvas.screenWidth / 2, 16, 16771228, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("金钱：" + canvas.gameData.money, w - 8, 16, Graphics.TOP | Graphics.RIGHT);
        int y = 40;
        // The list shows five rows, and once the cursor passes the fifth row it stays on the
        // bottom one; cursor 6 gives top 2, so rows 2..6 are drawn.
        int top = cursor > 4 ? cursor - 4 : 0;
        for (int i = top; i < ids.length && i < top + 5; i++) {
            if (i == cursor) {
                g.setColor(0x604020);
                g.fillRect(20, y - 1, w - 24, 20);
            }
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString(CountReward.names[ids[i]], 26, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("持有" + canvas.gameData.itemCounts[ids[i]], GameCanvas.screenWidth / 2 + 10, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(prices[ids[i]] + "钱", w - 8, y, Graphics.TOP | Graphics.RIGHT);
            y += 20;
        }
        g.setColor(0xffffff);
        // The description starts just below the last list row drawn, so it moves up when fewer
        // than five items are listed.
        for (int i = 0; i < lines.length && i < 2; i++) {
            g.drawString(lines[i], 24, y + 6 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        if (tip != null) {
            g.setColor(0x00ff00);
            g.drawString(tip, GameCanvas.screenWidth / 2, h - 36, Graphics.TOP | Graphics.HCENTER);
        }
        ImageLoader.drawShadowedString(g, "当", 20, h - 14, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawShadowedString(g, "离开", w - 8, h - 14, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
