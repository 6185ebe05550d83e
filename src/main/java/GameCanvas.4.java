import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /*
     * Screen size
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;

    private String[] textLines = null;
    /**
     * Current map id*
     */
    public int mapId;
    private static int subState = 0;
    private int subStep;
    private iApp midlet;
    private int spriteCount;
    private static int cameraY2;
    /**
     * Player*
     */
    private Sprite player;
    private Sprite[] sprites;
    private Effect[] effects;
    public static Font font;
    private Sprite extraSprite;
    private String[] storyLines;
    private String[] commandTexts;
    private boolean canSave;
    private int playerScreenX;
    private int playerScreenY;
    private int scrollX;
    private int scrollY;
    private Image itemImage;
    private int layerCount;
    private Image arrowImage;
    private Image backBuffer;
    private Graphics mainGraphics;
    private Graphics bufferGraphics;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private byte[][][] layerTiles;
    private byte[][][] collisionLayers;
    private int tileSize;
    private boolean bossAlive;
    private int chosenSlot;
    private int dashTimer;
    private int lastScrollX;
    private int bulletCount;
    public static int frameCounter2 = 0;
    public Image[] frameImages;
    public Image bubbleImage;
    private boolean inScene;
    private int bulletTimer;
    private int recoverAmount;
    private boolean hasShield;
    private int activeType;
    private boolean autoPlay;
    private final String[] hintTexts;
    LevelSpec[] gameMaps;

    private void drawScene(Graphics g) {

        if (bossAlive) {
            // Full redraw of every layer into the tile buffer
            for (int i = 0; i < layerCount; i++) {
                int layerIndex = i;
                Image tileSetImage = itemImage;
                // startRow holds the first visible map column and startColumn the first visible
                // row. The layer arrays are indexed [layer][column][row]. One more cell than
                // chosenSlot and dashTimer is drawn on each axis, so a tile that is only partly
                // scrolled into view still has content.
                int startRow = -scrollX / tileSize;
                int startColumn = -scrollY / tileSize;
                int endRow = startRow + chosenSlot + 1;
                int endColumn = startColumn + dashTimer + 1;
                int tilesPerRow = itemImage.getWidth() / tileSize;
                for (int row = startColumn; row < endColumn; row++) {
                    int drawYOffset = (row - startColumn) * tileSize;
                    if (row < 0 || row >= mapRows) {
                        continue;
                    }
                    for (int col = startRow; col < endRow; col++) {
                        if (col < 0 || col >= mapCols) {
                            continue;
                        }
                        int drawColumnOffset = (col - startRow) * tileSize;

                        // A negative id marks an empty cell. Because the ids are bytes, a tileset
                        // can hold only ids 0 to 127.
                        byte tileId = layerTiles[layerIndex][col][row];
                        byte transformType = collisionLayers[layerIndex][col][row];

                        if (tileId >= 0) {
                            int clipX = drawColumnOffset;
                            int clipY = drawYOffset;

                            // The clip limits drawing to one cell. The whole tileset is drawn at
                            // an offset so that only the wanted tile falls inside the clip.
                            mainGraphics.setClip(clipX, clipY, tileWidth, tileHeight);

                            // This is the tile's source position in the tileset, counted row by
                            // row. Example: a sheet 128 px wide with tileSize 16 has 8 tiles per
                            // row, so tileId 19 sits at (48, 32).
                            int drawX = tileId % tilesPerRow * tileSize;
                            int drawY = tileId / tilesPerRow * tileSize;

                            // For types 1 and 3 the source y is measured from the sheet's bottom
                            // edge, and for types 2 and 3 the source x is measured from its right
                            // edge. These offsets must stay in step with how drawTransformed
                            // places the sheet for each type.
                            if (transformType == 1) {
                                ImageLoader.drawTransformed(mainGraphics, tileSetImage, (byte) 1, clipX - drawX,
                                        clipY - (tileSetImage.getHeight() - drawY - tileSize));
                            } else if (transformType == 2) {
                                ImageLoader.drawTransformed(mainGraphics, tileSetImage, (byte) 2,
                                        clipX - (tileSetImage.getWidth() - drawX - tileSize), clipY - drawY);
                            } else if (transformType == 3) {
                                ImageLoader.drawTransformed(mainGraphics, tileSetImage, (byte) 3,
                                        clipX - (tileSetImage.getWidth() - drawX - tileSize),
                                        clipY - (tileSetImage.getHeight() - drawY - tileSize));
                            } else {
                                mainGraphics.drawImage(tileSetImage, clipX - drawX, clipY - drawY, 0);
                            }
                        }
                    }
                }
                // This records the buffer's tile origin so the incremental path can detect
                // one-tile moves.
                lastScrollX = startRow;
                bulletCount = startColumn;
            }
            // Later frames use the incremental path until bossAlive is set again.
            bossAlive = false;
        } else {
            // Shift the tile buffer by one tile and draw only the newly exposed column or row
            int screenColCount = 0;
            int startX = 0;
            int screenRowCount = 0;
            int startY = 0;
            byte tileId = 0;
            byte tileType = 0;
            int tilesPerRow = 0;
            int loopEndX = 0;
            int loopEndY = 0;

            int loopStartX = -scrollX / tileSize;
            int loopStartY = -scrollY / tileSize;
            screenColCount = chosenSlot + 1;
            screenRowCount = dashTimer + 1;
            loopEndY = loopStartY + screenRowCount - 1;
            loopEndX = loopStartX + screenColCount - 1;

            int drawX;
            int drawY;
            byte transformType;
            tilesPerRow = itemImage.getWidth() / tileSize;

            mainGraphics.setClip(0, 0, arrowImage.getWidth(), arrowImage.getHeight());
            // Incremental path. It assumes the first visible column or row moved by exactly one
            // tile since the last frame. A larger jump shifts the buffer by only one tile but
            // still records the new origin, so such a jump must go through the full redraw by
            // setting bossAlive. The else-if chain handles one axis per frame, so after a diagonal
            // step the row change is picked up on a following frame.
            if (lastScrollX < loopStartX) {
                // The camera moved right by one column. Each band of arrowImage is copied through
                // backBuffer one tile to the left, and then only the new rightmost column,
                // loopEndX, is drawn. The copy goes through backBuffer instead of drawing
                // arrowImage onto itself.
                int dx = 0;
                int row = dashTimer;
                while (row >= 0) {
                    dx = row * tileWidth;
                    // Clearing backBuffer keeps pixels of the previous band from showing through.
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(arrowImage, -tileWidth, -dx, 0);
                    mainGraphics.drawImage(backBuffer, 0, dx, 0);
                    --row;
                }
                for (int i = 0; i < layerCount; i++) {
                    // The layer is skipped when the newly exposed column lies outside the map.
                    if (loopEndX < 0 || loopEndX >= mapCols) {
                        continue;
                    }
                    for (int col = loopStartY; col < loopStartY + screenRowCount; col++) {
                        if (col < 0 || col >= mapRows) {
                            continue;
                        }
                        // In this branch drawY holds the cell's screen x and drawX its screen y.
                        drawX = (col - loopStartY) * tileSize;
                        drawY = (loopEndX - loopStartX) * tileSize;
                        tileId = layerTiles[i][loopEndX][col];
                        tileType = collisionLayers[i][loopEndX][col];
                        if (tileId >= 0) {
                            mainGraphics.setClip(drawY, drawX, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = drawY - startX;
                                drawX = drawX - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = drawX - startY;
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = drawX - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 3, drawY, drawX);
                            } else {
                                mainGraphics.drawImage(itemImage, drawY - startX, drawX - startY, 0);
                            }
                        }
                    }
                }
                lastScrollX = loopStartX;
            } else if (lastScrollX > loopStartX) {
                // The camera moved left by one column. The bands are shifted right by one tile,
                // and column loopStartX is drawn at x 0.
                int dx = 0;
                int row = dashTimer;
                while (row >= 0) {
                    dx = row * tileSize;
                    bufferGraphics.drawImage(arrowImage, 0, -dx, 0);
                    mainGraphics.drawImage(backBuffer, tileWidth, dx, 0);
                    --row;
                }
                for (int i = 0; i < layerCount; i++) {
                    if (loopStartX < 0 || loopStartX >= mapCols) {
                        continue;
                    }
                    for (int col = loopStartY; col < loopStartY + screenRowCount; col++) {
                        if (col < 0 || col >= mapRows) {
                            continue;
                        }
                        dx = (col - loopStartY) * tileSize;
                        tileId = layerTiles[i][loopStartX][col];
                        tileType = collisionLayers[i][loopStartX][col];
                        if (tileId >= 0) {
                            mainGraphics.setClip(0, dx, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;
                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = 0 - startX;
                                drawX = dx - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = 0 - (itemImage.getWidth() - startX - tileSize);
                                drawX = dx - startY;
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = 0 - (itemImage.getWidth() - startX - tileSize);
                                drawX = dx - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 3, drawY, drawX);
                            } else {
                                mainGraphics.drawImage(itemImage, 0 - startX, dx - startY, 0);
                            }
                        }
                    }
                }
                lastScrollX = loopStartX;
            } else if (bulletCount < loopStartY) {
                // The camera moved down by one row. Band i is copied to band i-1, which moves the
                // buffer up one tile, and row loopEndY is drawn along the bottom.
                int dy = 0;
                for (int i = 1; i <= dashTimer; i++) {
                    dy = i * tileHeight;
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(arrowImage, 0, -dy, 0);
                    mainGraphics.drawImage(backBuffer, 0, dy - tileHeight, 0);
                }
                for (int i = 0; i < layerCount; i++) {
                    if (loopEndY < 0 || loopEndY >= mapRows) {
                        continue;
                    }
                    for (int col = loopStartX; col < loopStartX + screenColCount; col++) {
                        if (col < 0 || col >= mapCols) {
                            continue;
                        }
                        drawX = (loopEndY - loopStartY) * tileSize;
                        drawY = (col - loopStartX) * tileSize;
                        tileId = layerTiles[i][col][loopEndY];
                        tileType = collisionLayers[i][col][loopEndY];
                        if (tileId >= 0) {
                            mainGraphics.setClip(drawY, drawX, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = drawY - startX;
                                drawX = drawX - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = drawX - startY;
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = drawX - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 3, drawY, drawX);
                            } else {
                                mainGraphics.drawImage(itemImage, drawY - startX, drawX - startY, 0);
                            }
                        }
                    }
                }
                bulletCount = loopStartY;
            } else if (bulletCount > loopStartY) {
                // The camera moved up by one row. The bands move down one tile, and row loopStartY
                // is drawn at y 0.
                int dy = 0;
                int row = dashTimer;
                while (row >= 0) {
                    dy = row * tileSize;
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(arrowImage, 0, -dy, 0);
                    mainGraphics.drawImage(backBuffer, 0, dy + tileSize, 0);
                    --row;
                }
                for (int i = 0; i < layerCount; i++) {
                    if (loopStartY < 0 || loopStartY >= mapRows) {
                        continue;
                    }
                    for (int col = loopStartX; col < loopStartX + screenColCount; col++) {
                        if (col < 0 || col >= mapCols) {
                            continue;
                        }
                        drawY = (col - loopStartX) * tileSize;
                        tileId = layerTiles[i][col][loopStartY];
                        tileType = collisionLayers[i][col][loopStartY];
                        if (tileId >= 0) {
                            mainGraphics.setClip(drawY, 0, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawX = 0 - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 1, drawY - startX, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = 0 - startY;
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (itemImage.getWidth() - startX - tileSize);
                                drawX = 0 - (itemImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mainGraphics, itemImage, (byte) 3, drawY, drawX);
                            } else {
                                mainGraphics.drawImage(itemImage, drawY - startX, 0 - startY, 0);
                            }
                        }
                    }
                }
                bulletCount = loopStartY;
            }
        }

        // The buffer is drawn at the part of the scroll that is less than one tile. Example:
        // scrollX -37 with tileSize 16 gives first column 2 and x = -37 + 32 = -5.
        g.drawImage(arrowImage, scrollX + -scrollX / tileSize * tileSize, scrollY + -scrollY / tileSize * tileSize, 0);
        // The clip on g is reset before any effects or sprites are drawn.
        ImageLoader.resetClip(g);
        for (int i2 = 0; i2 < cameraY2; i2++) {
            if (effects[i2] != null) {
                Effect e = effects[i2];
                // posX and posY give the effect's centre and size its full extent. An effect is
                // culled only when it lies wholly off screen. Map 70 draws every effect.
                boolean visible = mapId == 70 || !(e.posX + e.size / 2 <= -scrollX || e.posY + e.size / 2 <= -scrollY || e.posX - e.size / 2 >= -scrollX + screenWidth || e.posY - e.size / 2 >= -scrollY + screenHeight);
                if (visible && effects[i2].visible) {
                    Effect e2 = effects[i2];
                    int ox = scrollX;
                    int oy = scrollY;
                    if (e2.visible) {
                        e2.sprite.draw(g, e2.posX + ox, e2.posY + oy);
                    }
                }
            }
        }
        // Collect on-screen sprites and sort them by their y position
        int count = 0;
        // Only sprites 0 to spriteCount-1 are considered, so spriteCount must not exceed
        // sprites.length.
        int[] indices = new int[spriteCount];
        int[] orders = new int[spriteCount];
        int i = 0;
        while (i < orders.length) {
            if (isOnScreen(sprites[i])) {
                orders[count] = sprites[i].posY;
                indices[count] = i;
                count++;
            }
            i++;
        }
        // This sorts by posY in ascending order, so sprites lower on screen are drawn later and
        // overlap those above them. The sort is quadratic in the number of on-screen sprites.
        for (int a = 0; a < count; a++) {
            for (int b = a + 1; b < count; b++) {
                if (orders[a] > orders[b]) {
                    int t = orders[a];
                    orders[a] = orders[b];
                    orders[b] = t;
                    int h = indices[a];
                    indices[a] = indices[b];
                    indices[b] = h;
                }
            }
        }
        for (int j = 0; j < count; j++) {
            if (sprites[indices[j]] == null || !sprites[indices[j]].active || (autoPlay && sprites[indices[j]].spriteId == 63)) {
                continue;
            }
            // When canSave is set, sprite 0 is skipped here and drawn after the loop instead, on
            // top of all the others.
            if (indices[j] == 0) {
                if (!canSave) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                }
            } else {
                if (sprites[indices[j]].spriteId != 88) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                } else if (!autoPlay) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                }
            }

            // Visible ids from 1 to 63, other than the listed ones, get a label and the hint
            // banner. Any other id, or an invisible sprite, falls through to the task-marker
            // branch below.
            if (sprites[indices[j]].spriteId != 63 && sprites[indices[j]].spriteId != 64 && sprites[indices[j]].spriteId != 56 && sprites[indices[j]].spriteId != 1 && sprites[indices[j]].spriteId != 3 && sprites[indices[j]].spriteId != 4 && sprites[indices[j]].spriteId != 2 && sprites[indices[j]].spriteId != 65 && sprites[indices[j]].spriteId != 127 && sprites[indices[j]].spriteId >= 1 && sprites[indices[j]].spriteId <= 63 && sprites[indices[j]].visible) {
                // hintIndex is 1-based into hintTexts, and 0 means no hint is shown.
                if (player.hintIndex != 0) {
                    int si = findTaskIndex(sprites[indices[j]].spriteId);
                    if (si == -1 || !sprites[indices[j]].active || !gameMaps[si].cleared) {
                        sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                        // The 90 px frame is centred horizontally: a screen width of 320 gives x
                        // 115.
                        ImageLoader.drawFrame(g, frameImages, 16639936, screenWidth - 90 >> 1, 0, 90, 30);
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on
                        // screenWidth / 2.
                        ImageLoader.drawOutlinedString(g, hintTexts[player.hintIndex - 1], screenWidth >> 1, 6, 5265275, 16777215, 17);
                    }
                }
            } else {
                // A sprite that is neither talking nor waiting, and whose map from findTaskIndex
                // is not cleared, gets marker animation 9 for a boss map and 8 otherwise.
                if (!sprites[indices[j]].talking && !sprites[indices[j]].waiting) {
                    int idx = findTaskIndex(sprites[indices[j]].spriteId);
                    if (idx != -1) {
                        boolean can = sprites[indices[j]].active;
                        if (can && !gameMaps[idx].cleared) {
                            if (gameMaps[idx].isBoss) {
                                sprites[indices[j]].setAnimation(9);
                            } else {
                                sprites[indices[j]].setAnimation(8);
                            }
                            sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                        }
                    }
                }
            }
            if (sprites[indices[j]].spriteId == 65 && sprites[indices[j]].visible) {
                sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 15);
            }
            if (sprites[indices[j]].talking || sprites[indices[j]].waiting) {
                sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
            }
        }
        if (canSave) {
            sprites[0].draw(g, scrollX, scrollY);
            if (hasShield && activeType == sprites[0].spriteId) {
                // This label sits 16 px higher than the usual 35 px offset.
                sprites[0].drawLabel(g, sprites[0].posX + scrollX, sprites[0].posY + scrollY - 35 - 16);
            }
        }
        // Scene mode blanks the whole frame after everything else is drawn. It then repaints only
        // the sprites whose id equals bulletTimer or recoverAmount, when that value is above 0,
        // plus the labels of talking sprites.
        if (inScene) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int j = 0; j < count; j++) {
                if (sprites[indices[j]] != null && sprites[indices[j]].active) {
                    if (bulletTimer > 0 && sprites[indices[j]].spriteId == bulletTimer) {
                        sprites[indices[j]].draw(g, scrollX, scrollY);
                    }
                    if (recoverAmount > 0 && sprites[indices[j]].spriteId == recoverAmount) {
                        sprites[indices[j]].draw(g, scrollX, scrollY);
                    }
                    if (sprites[indices[j]].talking) {
                        sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                    }
                }
            }
        }
    }
}
