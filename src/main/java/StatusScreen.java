import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shop of sub-state 30, opened by the keepers of NPC kinds 49, 50 and 51 (kind 0, 1, 2). It
 * lists the kind's wares with prices and the text of the one under the cursor, and fire sells it:
 * weapons and clothes go to the carried equipment, medicines to the bag. Short of money, the
 * purchase card for 5000 money opens and comes back here.
 */
public class StatusScreen {
    static final String[] titles = {"兵器铺", "衣饰铺", "药铺"};
    /** Rows {id, price} of each kind's wares: equipment ids for kinds 0 and 1, item ids for 2. */
    static final int[][][] wares = {
        {{36, 200}, {45, 200}, {54, 300}, {63, 300}, {37, 800}},
        {{0, 150}, {9, 100}, {18, 300}, {27, 300}, {1, 600}},
        {{0, 50}, {1, 120}, {5, 60}, {6, 150}, {10, 300}}};

    private GameCanvas canvas;
    private Image[] frame;
    private Image portrait;
    private int kind;
    private int cursor;
    private String[] lines;
    private String tip;

    public StatusScreen(GameCanvas canvas, Image[] frame, Image portrait, int kind) {
        this.canvas = canvas;
        this.frame = frame;
        this.portrait = portrait;
        this.kind = kind;
        canvas.pricePairs = wares[kind];
        select(0);
    }

    private void select(int i) {
        cursor = i;
        int id = canvas.pricePairs[i][0];
        String text = kind == 2 ? ItemCatalog.describePotion(canvas.gameData.bagItems[id])
                : ItemCatalog.describeEquipment(new Equipment(id));
        lines = ImageLoader.splitLines(text, GameCanvas.screenWidth - 48);
    }

    private String name(int id) {
        return kind == 2 ? CountReward.names[id] : new Equipment(id).name;
    }

    /** How many the party holds: the bag for medicines, the carried equipment otherwise. */
    private int held(int id) {
        return kind == 2 ? canvas.gameData.itemCounts[id] : canvas.gameData.equipCounts[id];
    }

    /** One tick of the screen's keys. */
    public void update() {
        int n = canvas.pricePairs.length;
        if (GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            select((cursor + n - 1) % n);
        }
        if (GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            select((cursor + 1) % n);
        }
        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            GameCanvas.clearKeys();
            int id = canvas.pricePairs[cursor][0];
            int price = canvas.pricePairs[cursor][1];
            if (canvas.gameData.money < price) {
                canvas.defaultLevel = 30;
                GameCanvas.currentChapter = 5;
                canvas.changeSubState(19);
                return;
            }
            canvas.gameData.money -= price;
            if (kind == 2) {
                canvas.gameData.addItem(id, 1);
            } else {
                canvas.gameData.addEquip(id, 0, 1);
            }
            tip = "买下了" + name(id);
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
        if (portrait != null) {
            g.drawImage(portrait, 20, 20, 0);
        }
        ImageLoader.drawOutlinedString(g, titles[kind], GameCanvas.screenWidth / 2, 16, 16771228, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("金钱：" + canvas.gameData.money, w - 8, 16, Graphics.TOP | Graphics.RIGHT);
        int y = 40;
        for (int i = 0; i < canvas.pricePairs.length; i++) {
            int id = canvas.pricePairs[i][0];
            if (i == cursor) {
                g.setColor(0x604020);
                g.fillRect(20, y - 1, w - 24, 20);
            }
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString(name(id), 26, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("持有" + held(id), GameCanvas.screenWidth / 2 + 10, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(canvas.pricePairs[i][1] + "钱", w - 8, y, Graphics.TOP | Graphics.RIGHT);
            y += 20;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length && i < 2; i++) {
            g.drawString(lines[i], 24, y + 6 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        if (tip != null) {
            g.setColor(0x00ff00);
            g.drawString(tip, GameCanvas.screenWidth / 2, h - 36, Graphics.TOP | Graphics.HCENTER);
        }
        ImageLoader.drawShadowedString(g, "购买", 20, h - 14, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawShadowedString(g, "离开", w - 8, h - 14, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
