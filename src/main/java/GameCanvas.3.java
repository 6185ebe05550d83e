import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // 屏幕与状态
    public static int screenWidth = 320;   // Screen width
    public static int screenHeight = 240;  // Screen height
    private String[] labels = null;  // Page content lines
    private boolean soundEnabled;
    private int frameCounter;
    public int mapId;
    private static int frameCounter2 =  0;
    private static int selectedIndex  = -1;
    private static int actionCounter      = 0;
    static boolean confirmPressed     = false;
    static boolean debugMode        = false;
    private Item[] items;
    public static Font font;
    private static int fadeTimer;
    private int comboCount;
    static int fadeAlpha = 0;
    private String[] commandsB;
    private String[] menuOptions;
    private int pageSize;
    private boolean confirmPending;
    private int cameraX;
    private int cursorX;
    private int mapCols;
    private int mapRows;
    private int tileSize;
    GameData gameData;
    public Image[] backgroundImages;
    public Image[] frameImages;    // Frame image array
    public Image arrowImage2; // Arrow image
    private String[] helpLines;

    private void buildStageData() {
        // Every stage is loaded and then initialised before finishLoading runs once for all of
        // them.
        for (int i = 0; i < gameData.stageTable.length; i++) {
            gameData.loadStage(gameData.stageTable[i][0]);
            gameData.initStage(gameData.stageTable[i][0]);
        }
        gameData.finishLoading();
        StageData stage;
        (stage = gameData.stageData).equipRewards = null;
        if (stage.entries != null) {
            // Each entry row needs indices 0 and 2, and each reward row needs 0 and 1.
            stage.equipRewards = new EquipReward[stage.entries.length];
            for (int i = 0; i < stage.equipRewards.length; i++) {
                stage.equipRewards[i] = new EquipReward(stage.entries[i][0], stage.entries[i][2]);
            }
        }
        StageData rewardStage;
        (rewardStage = gameData.stageData).countRewards = null;
        if (rewardStage.rewardRows != null) {
            for (int i = 0; i < rewardStage.rewardCounts.length; i++) {
                rewardStage.rewardCounts[i] = 0;
            }
            rewardStage.countRewards = new CountReward[rewardStage.rewardRows.length];
            for (int i = 0; i < rewardStage.countRewards.length; i++) {
                rewardStage.countRewards[i] = new CountReward(rewardStage.rewardRows[i][0], rewardStage.rewardRows[i][1]);
                // Two passes size each bucket exactly. This pass only counts: types 0 to 4 share
                // slot 0, then 7, 6 and 5 take slots 1 to 3. Any other type is counted nowhere and
                // never placed. rewardCounts needs at least four entries.
                if (rewardStage.countRewards[i].type == 0 || rewardStage.countRewards[i].type == 1 || rewardStage.countRewards[i].type == 2 || rewardStage.countRewards[i].type == 3 ||
                        rewardStage.countRewards[i].type == 4) {
                    rewardStage.rewardCounts[0]++;
                } else if (rewardStage.countRewards[i].type == 7) {
                    rewardStage.rewardCounts[1]++;
                } else if (rewardStage.countRewards[i].type == 6) {
                    rewardStage.rewardCounts[2]++;
                } else if (rewardStage.countRewards[i].type == 5) {
                    rewardStage.rewardCounts[3]++;
                }
            }
            if (rewardStage.rewardCounts[0] != 0) {
                rewardStage.basicRewards = new CountReward[rewardStage.rewardCounts[0]];
            }
            if (rewardStage.rewardCounts[1] != 0) {
                rewardStage.typeSevenRewards = new CountReward[rewardStage.rewardCounts[1]];
            }
            if (rewardStage.rewardCounts[2] != 0) {
                rewardStage.typeSixRewards = new CountReward[rewardStage.rewardCounts[2]];
            }
            if (rewardStage.rewardCounts[3] != 0) {
                rewardStage.typeFiveRewards = new CountReward[rewardStage.rewardCounts[3]];
            }
            // Counts are zeroed again so they can act as write cursors below. After the fill they
            // hold each bucket's final size again.
            for (int i = 0; i < rewardStage.rewardCounts.length; i++) {
                rewardStage.rewardCounts[i] = 0;
            }
            for (int i = 0; i < rewardStage.countRewards.length; i++) {
                if (rewardStage.countRewards[i].type == 0 || rewardStage.countRewards[i].type == 1 || rewardStage.countRewards[i].type == 2 || rewardStage.countRewards[i].type == 3 ||
                        rewardStage.countRewards[i].type == 4) {
                    rewardStage.basicRewards[rewardStage.rewardCounts[0]++] = rewardStage.countRewards[i];
                } else if (rewardStage.countRewards[i].type == 7) {
                    rewardStage.typeSevenRewards[rewardStage.rewardCounts[1]++] = rewardStage.countRewards[i];
                } else if (rewardStage.countRewards[i].type == 6) {
                    rewardStage.typeSixRewards[rewardStage.rewardCounts[2]++] = rewardStage.countRewards[i];
                } else if (rewardStage.countRewards[i].type == 5) {
                    rewardStage.typeFiveRewards[rewardStage.rewardCounts[3]++] = rewardStage.countRewards[i];
                }
            }
        }
    }

    private void clearUnits() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        // Resetting the slot cursor makes the next spawnUnits fill items from slot 0.
        fadeTimer = 0;
    }


    private void spawnUnits() {
        // Only maps 3 and 4 spawn items. fadeTimer is the next free slot, so items must have room
        // for fadeTimer + 3 entries.
        if (mapId == 3 || mapId == 4) {
            for (int i = 0; i < 3; i++) {
                int itemId = ImageLoader.randomInt(4, 5);
                int itemX = ImageLoader.randomInt(0, mapCols * tileSize);
                // Starting from slot 0, the three rows fall at 1/6, 1/2 and 5/6 of the map height.
                int itemY = fadeTimer * mapRows * tileSize / 3 + mapRows * tileSize / 6;
                int itemType = ImageLoader.randomInt(1, 2);
                items[fadeTimer++] = new Item(itemId, itemType, null);
            }
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int w, int h) {
        int w2 = w;
        int h2 = h;
        // Width is clamped to [16, screenWidth]. Height is clamped the same way to [16,
        // screenHeight].
        if (w2 < 16) {
            w2 = 16;
        } else if (w2 > screenWidth) {
            w2 = screenWidth;
        }
        if (h2 <= 16) {
            h2 = 16;
        } else if (h2 > screenHeight) {
            h2 = screenHeight;
        }
        for (int j = 0; j < w2 / 16; j++) {
            for (int k = 0; k < h2 / 16; k++) {
                graphics.drawImage(image, x + j * 16, y + k * 16, 0);
            }
        }
        // The leftover width gets one extra full tile shifted left so its right edge lands on x +
        // w2. With w2 = 40, tiles sit at 0 and 16, and the extra one at 24 covers 24 to 40.
        if (w2 % 16 != 0) {
            for (int k = 0; k < h2 / 16; k++) {
                graphics.drawImage(image, x + 16 * (w2 / 16) - (16 - w2 % 16), y + k * 16, 0);
            }
        }
        if (h2 % 16 != 0) {
            for (int j = 0; j < w2 / 16; j++) {
                graphics.drawImage(image, x + j * 16, y + 16 * (h2 / 16) - (16 - h2 % 16), 0);
            }
        }
        ImageLoader.resetClip(graphics);
    }

    public static void drawFrame(Graphics graphics, Image[] images, int x, int y, int w, int h) {
        // The box is clipped to the requested area. Its size is then clamped to at least 32 and at
        // most the screen.
        graphics.setClip(x, y, w, h);
        int w2 = w;
        int h2 = h;
        if (w2 < 32) {
            w2 = 32;
        } else if (w2 > screenWidth) {
            w2 = screenWidth;
        }
        if (h2 <= 32) {
            h2 = 32;
        } else if (h2 > screenHeight) {
            h2 = screenHeight;
        }
        for (int i = 1; i < w2 / 16; i++) {
            graphics.drawImage(images[1], x + i * 16, y, 0);
            if (h2 == 16) {
                ImageLoader.drawTransformed(graphics, images[1], (byte) 1, x + i * 16, y + 8);
            } else {
                ImageLoader.drawTransformed(graphics, images[1], (byte) 1, x + i * 16, y + h2 - 16);
            }
        }
        for (int i = 1; i < h2 / 16; i++) {
            graphics.drawImage(images[2], x, y + (i << 4), 20);
            ImageLoader.drawTransformed(graphics, images[2], (byte) 2, x + w2 - 16, y + (i << 4));
        }
        // Corners are drawn after the edges so they cover the edge tiles' ends.
        graphics.drawImage(images[0], x, y, 20);
        ImageLoader.drawTransformed(graphics, images[0], (byte) 2, x + w2 - 16, y);
        if (h2 == 16) {
            ImageLoader.drawTransformed(graphics, images[0], (byte) 1, x, y + 8);
            ImageLoader.drawTransformed(graphics, images[0], (byte) 3, x + w2 - 16, y + 8);
        } else {
            ImageLoader.drawTransformed(graphics, images[0], (byte) 1, x, y + h2 - 16);
            ImageLoader.drawTransformed(graphics, images[0], (byte) 3, x + w2 - 16, y + h2 - 16);
        }
        ImageLoader.resetClip(graphics);
    }

    public static void drawImageMirrored(Graphics graphics, Image image, int x, int y, int w, int h) {
        int w2 = w;
        int h2 = h;
        // The clip uses the requested size, so the 48-pixel minimum below is cut back to w by h.
        graphics.setClip(x, y, w, h);
        if (w2 < 48) {
            w2 = 48;
        } else if (w2 > screenWidth) {
            w2 = screenWidth;
        }
        if (h2 <= 48) {
            h2 = 48;
        } else if (h2 > screenHeight) {
            h2 = screenHeight;
        }
        for (int i = 0; i < w2 / 48; i++) {
            for (int j = 0; j < h2 / 48; j++) {
                graphics.drawImage(image, x + i * 48, y + j * 48, 0);
            }
        }
        if (w2 % 48 != 0) {
            for (int j = 0; j < h2 / 48; j++) {
                graphics.drawImage(image, x + 48 * (w2 / 48) - (48 - w2 % 48), y + j * 48, 0);
            }
        }
        if (h2 % 48 != 0) {
            // The extra iteration also fills the bottom-right corner left by the two partial
            // strips.
            for (int i = 0; i < w2 / 48 + 1; i++) {
                graphics.drawImage(image, x + i * 48, y + 48 * (h2 / 48) - (48 - h2 % 48), 0);
            }
        }
        ImageLoader.resetClip(graphics);
    }

    public static void drawPanel(Graphics graphics, int value, int level, int x, int y, int width, int height) {
        graphics.setColor(8276000);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(16777215);
        // Fills slot value out of level, each slot being (height - 4) / level tall inside a
        // 2-pixel border. With height 44 and level 4, slot 2 starts at y + 22 and is 10 pixels
        // tall. level must be non-zero.
        graphics.fillRect(x + 2, y + 2 + (height - 4) * value / level, width - 4, (height - 4) / level);
    }

    public final void drawBubble(Graphics graphics, Image image, int x, int y, int count) {
        int width = image.getWidth();
        int height = image.getHeight() + 2;
        int boxWidth = count - 5;
        int top = y - 2;
        graphics.drawImage(image, x - this.comboCount, top - this.comboCount, 0);
        ImageLoader.drawTransformed(graphics, image, (byte)1, x - this.comboCount, top + height + this.comboCount);
        ImageLoader.drawTransformed(graphics, image, (byte)2, x + boxWidth - width + this.comboCount, top - this.comboCount);
        ImageLoader.drawTransformed(graphics, image, (byte)7, x + boxWidth - width + this.comboCount, top + height + this.comboCount);
        // comboCount cycles 0 to 4 once per call, pushing the four corners outward to animate the
        // bubble.
        if(this.comboCount > 3) {
            this.comboCount = 0;
        }
        else {
            ++this.comboCount;
        }
    }

    private void drawHud(Graphics graphics) {
        int spacing = 0;
        if (menuOptions != null) {
            // Options share 198 pixels. With 4 options each row is 49 pixels apart, and the first
            // row is at (240 - 208) / 2 + 5 = 21 on a 240-high screen. The loop below still needs
            // menuOptions to be non-null.
            spacing = 198 / menuOptions.length;
        }
        drawImageRegion(graphics, backgroundImages[0], 0, 0, screenWidth, screenHeight);
        drawFrame(graphics, frameImages, 0, 0, screenWidth, screenHeight);
        for (int i = 0; i < menuOptions.length; i++) {
            // frameCounter is the highlighted option index.
            if (frameCounter == i) {
                ImageLoader.drawOutlinedString(graphics, menuOptions[i], screenWidth >> 1, (screenHeight - 208 >> 1) + 5 + spacing * i, 0, 7535032, 17);
            } else {
                graphics.setColor(-1);
                graphics.drawString(menuOptions[i], screenWidth >> 1, (screenHeight - 208 >> 1) + 5 + spacing * i, 17);
            }
        }
    }

    private void drawFrameBox(Graphics graphics, int x, int y, int w, int h) {
        // actionCounter steps the box open at 30%, 60% and then 90% of w, centred after a 20-pixel
        // margin. With w = 280 the first box is 84 wide at x = 118. Help text appears only at full
        // width.
        if (actionCounter < 1) {
            drawImageMirrored(graphics, backgroundImages[0], 20 + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
            return;
        }
        if (actionCounter < 2) {
            drawImageMirrored(graphics, backgroundImages[0], 20 + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
            return;
        }
        if (actionCounter < 3) {
            drawImageMirrored(graphics, backgroundImages[0], 20 + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
            return;
        }
        drawImageMirrored(graphics, backgroundImages[0], 20, y, w, h);
        drawFrame(graphics, frameImages, 20, y, w, h);
        graphics.setColor(-1);
        for (int i = 0; i < helpLines.length; i++) {
            graphics.drawString(helpLines[i], screenWidth / 2, y + 6 + i * 22, 17);
        }
    }


    private void drawListScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageMirrored(graphics, backgroundImages[0], 0, 0, screenWidth, screenHeight);
        drawFrame(graphics, frameImages, 0, 0, screenWidth, screenHeight);
        graphics.setColor(-1);
        ImageLoader.drawOutlinedString(graphics, GameData2.names[cameraX], screenWidth >> 1, 10, 1525021, 7535032, 17);
        // Each arrow sits 10 pixels beyond a full title width from the centre, not half a width.
        ImageLoader.drawTransformed(graphics, arrowImage2, (byte) 4, (screenWidth >> 1) - 10 - font.stringWidth(GameData2.names[cameraX]), 12);
        ImageLoader.drawTransformed(graphics, arrowImage2, (byte) 7, (screenWidth >> 1) + 10 + font.stringWidth(GameData2.names[cameraX]), 12);
        if (labels != null) {
            // Labels are split into pages of pageSize, and cursorX is the page index. A page index
            // below length / pageSize is full; otherwise only the remainder is drawn. With 7
            // labels and pageSize 3, page 2 shows only label 6. If the length divides evenly and
            // cursorX reaches length / pageSize, nothing is drawn. pageSize must be non-zero.
            if (cursorX < labels.length / pageSize) {
                for (int i = 0 + cursorX * pageSize; i < 0 + cursorX * pageSize + pageSize; i++) {
                    ImageLoader.drawOutlinedString(graphics, labels[i], 30, 32 + (i - cursorX * pageSize) * 22, 15303187, 7535032, 0);
                }
            } else {
                for (int i = 0 + cursorX * pageSize; i < 0 + cursorX * pageSize + labels.length % pageSize; i++) {
                    ImageLoader.drawOutlinedString(graphics, labels[i], 30, 32 + (i - cursorX * pageSize) * 22, 15303187, 7535032, 0);
                }
            }
        }

        if (confirmPending) {
            ImageLoader.drawOutlinedString(graphics, "更多", 20, screenHeight - 25, 1525021, 7535032, 0);
        }
    }


    public static final void drawBar(Graphics graphics, int x, int y, int top, int barWidth, int rows) {
        int width = barWidth;
        int color = 0;
        int[] pixels = new int[width << 2];
        for(int i = 0; i < width; ++i) {
            // Shift binds tighter than OR, so this is color | ((255 - fadeAlpha) << 24). A
            // fadeAlpha of 0 gives opaque black and 255 gives fully transparent.
            int argb = color | 128 - (-127 + GameCanvas.fadeAlpha) << 24;
            pixels[i] = argb;
            pixels[i] = argb;
            pixels[i] = argb;
            pixels[i] = argb;
        }

        for(int row = top; row < top + rows; ++row) {
            // Each call draws a single row of height 1, because the remaining row count is always
            // at least 1.
            graphics.drawRGB(pixels, 0, barWidth, 0, row, barWidth, top + rows - (row - top) > 1 ? 1 : top + rows - (row - top), true);
        }
    }

    private void drawStory(Graphics graphics) {
        // 游戏背景
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (commandsB != null) {
            graphics.setColor(0xffffff);
            graphics.drawString("游戏提示：", 20, 40, 0);
            for (int i = 0; i < commandsB.length; i++) {

                graphics.drawString(commandsB[i], 20, 70 + i * 30, 0);

            }
        }

        graphics.setColor(0xc7161e);
        graphics.drawRect(0, screenHeight - 40 - 1, screenWidth, 2);
        graphics.setColor(0xffea15);
        // frameCounter2 runs 0 to 10 across the bar. At 5 the bar is half the screen width, 160
        // pixels at 320 wide.
        graphics.fillRect(0, screenHeight - 40, screenWidth * frameCounter2 / 10, 1);
    }

}
