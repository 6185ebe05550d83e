/*
 * Draws the party menu over the map and routes keys between two levels: the tab column and, once a
 * tab is open, the rows of that tab's page. rows() builds the page's ids fresh from GameData and
 * canvas.tasks each time it is needed, and update(), choose() and draw() each call it, so a used
 * potion or a changed member shows at once. member picks the hero from partyIds and affects every
 * page; row and wornRows describe the list rows() last built. draw() also clamps row after the
 * list shrinks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu of sub-state 12, drawn over the map: the tabs status, items, equipment,
 * skills and tasks. Up/down choose a tab, fire opens it; on a page up/down choose a row,
 * left/right the party member, fire uses the potion or equips the piece; the right soft key goes
 * back to the tabs and from there closes the menu.
 */
public class MenuScreen {
    static final String[] tabs = {"状态", "物品", "装备", "技能", "任务"};
    /**
     * Page rows visible at once; the view scrolls to keep row on screen.
     */
    private static final int ROWS = 5;
    private final GameCanvas canvas;
    private final GameData data;
    private int tab;
    /** True while the chosen tab's page has the keys. */
    private boolean open;
    /** The member shown, an index into partyIds, and the chosen row of the page. */
    private int member;
    private int row;
    /** How many of the equipment page's first rows are the member's worn pieces. */
    private int wornRows;

    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
        data = canvas.gameData;
    }

    /** One tick of the screen's keys. */
    public void update() {
        if (GameCanvas.cancelPressed) {
            GameCanvas.clearKeys();
            // Cancel first leaves an open page for the tab column and only closes the menu from
            // there, returning to sub-state 11.
            if (open) {
                open = false;
            } else {
                canvas.changeSubState(11);
            }
        } else if (GameCanvas.upPressed || GameCanvas.downPressed) {
            int step = GameCanvas.upPressed ? -1 : 1;
            GameCanvas.clearKeys();
            int n = open ? rows().length : tabs.length;
            // On an open page with no rows nothing moves; otherwise the row or the tab wraps, and
            // adding n keeps the sum positive, so up from 0 lands on n - 1.
            if (n > 0 && open) {
                row = (row + step + n) % n;
            } else if (!open) {
                tab = (tab + step + n) % n;
            }
        } else if (GameCanvas.leftPressed || GameCanvas.rightPressed) {
            int n = members();
            // Left adds n - 1, which steps back one with wrap: with 3 members, left from 0 gives
            // 2.
            member = (member + (GameCanvas.leftPressed ? n - 1 : 1)) % n;
            GameCanvas.clearKeys();
            // A different member has a different skill list, so the skills page goes back to its
            // first row.
            if (tab == 3) {
                row = 0;
            }
        } else if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            GameCanvas.clearKeys();
            if (!open) {
                open = true;
                row = 0;
            } else {
                choose();
            }
        }
    }

    private int members() {
        int n = 0;
        // Counts members up to the first negative id in partyIds; later slots are ignored.
        while (n < data.partyIds.length && data.partyIds[n] >= 0) {
            n++;
        }
        return n;
    }

    private int hero() {
        return data.partyIds[member];
    }

    /** The ids the page lists: bag items, worn then carried equipment, the member's skills or the tasks taken. */
    private int[] rows() {
        // Scratch room for up to five worn pieces plus one row per equipment id; the used part is
        // copied out below.
        int[] ids = new int[data.equipCounts.length + 5];
        int n = 0;
        if (tab == 1) {
            for (int id = 0; id < data.bagItems.length; id++) {
                if (data.bagItems[id].amount > 0) {
                    ids[n++] = id;
                }
            }
        } else if (tab == 2) {
            for (int s = 0; s < 5; s++) {
                if (data.heroStates[hero()][GameData.EQUIP + s] >= 0) {
                    ids[n++] = data.heroStates[hero()][GameData.EQUIP + s];
                }
            }
            wornRows = n;
            for (int id = 0; id < data.equipCounts.length; id++) {
                if (data.equipCounts[id] > 0) {
                    ids[n++] = id;
                }
            }
        } else if (tab == 3) {
            // Each hero owns five consecutive skill ids: hero 2 lists ids 10 to 14.
            for (int id = hero() * 5; id < hero() * 5 + 5; id++) {
                ids[n++] = id;
            }
        } else if (tab == 4 && canvas.tasks != null) {
            for (int i = 0; i < canvas.tasks.length; i++) {
                // Only tasks whose state is past 0 (offered) are listed.
                if (!canvas.tasks[i].locked) {
                    ids[n++] = i;
                }
            }
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        return result;
    }

    /** Fire on a row: a potion heals the member (or the whole party), a piece is put on the member. */
    private void choose() {
        int[] ids = rows();
        // An empty page or a stale row leaves nothing to use.
        if (row >= ids.length) {
            return;
        }
        int id = ids[row];
        if (tab == 1) {
            Potion p = data.bagItems[id];
            // Items with no recovery, such as story items, do nothing here and are not used up.
            if (p.recoverHealthPercent == 0 && p.recoverManaPercent == 0) {
                return;
            }
            // Ids 2, 8 and 12 work on the whole party ("全体").
            boolean all = id == 2 || id == 8 || id == 12;
            for (int m = 0; m < members(); m++) {
                if (all || m == member) {
                    int h = data.partyIds[m];
                    // Healing is a share of the maximum: with maxHp 200 and 45 percent, HP rises
                    // by 90.
                    data.heroStates[h][GameData.HP] += data.maxHp(h) * p.recoverHealthPercent / 100;
                    data.heroStates[h][GameData.MP] += data.maxMp(h) * p.recoverManaPercent / 100;
                    data.updateStats(h);
                }
            }
            data.addItem(id, -1);
            // Using the last one of an id removes its row, so a cursor past the new end moves back
            // one.
            if (row >= rows().length && row > 0) {
                row--;
            }
        } else if (tab == 2) {
            // the piece leaves the bag; the one it replaces goes back
            int worn = data.heroStates[hero()][GameData.EQUIP + GameData.slot(id)];
            if (worn >= 0) {
                // The piece taken off goes back to the bag before the new piece is taken out and
                // put on.
                data.addEquip(worn, 0, 1);
            }
            data.addEquip(id, 0, -1);
            data.equip(hero(), GameData.slot(id), id, 0);
        }
    }

    public void draw(Graphics g) {
        int h = hero();
        int[] st = data.heroStates[h];
        GameCanvas.drawImageTiled48(g, canvas.backgroundImages[0], 8, 6, 304, 210);
        GameCanvas.drawFrame(g, canvas.frameImages, 8, 6, 304, 210);
        for (int i = 0; i < tabs.length; i++) {
            text(g, tabs[i], 44, 20 + i * 34, i == tab, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawLine(78, 14, 78, 206);
        text(g, "< " + ItemCatalog.heroNames[h] + " >", 194, 14, false, Graphics.TOP | Graphics.HCENTER);
        if (tab == 0) {
            String[] lines = {"等级  " + st[GameData.LEVEL], "生命  " + st[GameData.HP] + "/" + data.maxHp(h),
                "法术  " + st[GameData.MP] + "/" + data.maxMp(h), "经验  " + st[GameData.EXP],
                "攻击  " + data.attack(h), "防御  " + data.defense(h), "金钱  " + data.money};
            for (int i = 0; i < lines.length; i++) {
                text(g, lines[i], 100, 40 + i * 24, false, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (tab == 1) {
                text(g, "生命" + st[GameData.HP] + "/" + data.maxHp(h) + " 法术" + st[GameData.MP] + "/" + data.maxMp(h), 194, 36, false, Graphics.TOP | Graphics.HCENTER);
            } else if (tab == 2) {
                text(g, "攻击 " + data.attack(h) + "  防御 " + data.defense(h), 194, 36, false, Graphics.TOP | Graphics.HCENTER);
            }
            int[] ids = rows();
            // The list may have shrunk since row was set, for example after another member was
            // chosen, so row is clamped, and set to 0 on an empty list.
            if (row >= ids.length) {
                row = Math.max(0, ids.length - 1);
            }
            // Row 7 gives top 3, so rows 3 to 7 fill the five slots with the chosen row at the
            // bottom.
            int top = Math.max(0, row - ROWS + 1);
            for (int i = top; i < ids.length && i < top + ROWS; i++) {
                int y = 58 + (i - top) * 22;
                int id = ids[i];
                Image icon = null;
                String label;
                String value;
                if (tab == 1) {
                    icon = canvas.potionIcons[id % canvas.potionIcons.length];
                    label = ItemCatalog.describePotion(data.bagItems[id]);
                    value = "x" + data.bagItems[id].amount;
                } else if (tab == 2) {
                    // Each equipment icon serves three consecutive ids.
                    icon = canvas.equipIcons[id / 3];
                    label = new Equipment(id).name;
                    value = i < wornRows ? "已装备" : "x" + data.equipCounts[id];
                } else if (tab == 3) {
                    icon = canvas.skillIcons[id % canvas.skillIcons.length];
                    label = ItemCatalog.skillNames[id];
                    value = data.skills[id].level + "级";
                } else {
                    label = canvas.tasks[id].text;
                    value = canvas.tasks[id].done ? "完成" : canvas.getTaskStatus(id);
                }
                if (icon != null) {
                    g.drawImage(icon, 88, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                // The label is clipped to 136 pixels so long names stop before the value column;
                // the clip is reset at once for the value.
                g.setClip(108, y, 136, 22);
                text(g, label, 108, y, open && i == row, Graphics.TOP | Graphics.LEFT);
                ImageLoader.resetClip(g);
                text(g, value == null ? "" : value, 302, y, open && i == row, Graphics.TOP | Graphics.RIGHT);
            }
            if (ids.length == 0) {
                text(g, "无", 194, 60, false, Graphics.TOP | Graphics.HCENTER);
            } else if (open && tab != 4) {
                int id = ids[row];
                String about = tab == 1 ? ItemCatalog.describePotion(data.bagItems[id])
                        : tab == 2 ? ItemCatalog.describeEquipment(new Equipment(id)) : ItemCatalog.describeSkill(data.skills[id]);
                String[] lines = ImageLoader.splitLines(about, 212);
                for (int i = 0; i < lines.length && i < 2; i++) {
                    text(g, lines[i], 88, 172 + i * 20, false, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        ImageLoader.drawShadowedString(g, "确定", 4, GameCanvas.screenHeight - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
        ImageLoader.drawShadowedString(g, "返回", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void text(Graphics g, String s, int x, int y, boolean selected, int anchor) {
        if (selected) {
            // A selected entry is drawn black with a coloured outline instead of plain white.
            ImageLoader.drawOutlinedString(g, s, x, y, 0, 7535032, anchor);
        } else {
            g.setColor(0xffffff);
            g.drawString(s, x, y, anchor);
        }
    }
}
