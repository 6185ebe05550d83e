import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Default size. All layout in paint() is computed from these two values.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean paused = false;

    private String[] labels = null;

    private static int fTimer = 0;
    private Image backgroundImage3;
    private Image backgroundImage4;
    private Image overlayImage;
    private boolean dimScreen;
    private int cursorPos;
    static int currentState = -1; // Trạng thái canvas hiện tại (mỗi case tương ứng một màn)
    private static int selectedIndex = -1;
    private static int actionCounter = 0; // Dùng cho hiệu ứng nhấp nháy
    static boolean confirmPressed = false;
    static boolean autoPlay2 = false;
    static boolean actionPressed = false;
    static boolean auxPressed = false;
    static boolean dirDownHeld = false;
    static boolean upPressed = false;

    private int dialogMode;

    private static Image[] menuImages = null;
    private Image[] menuIcons;
    private boolean hasMoreSubPages;

    private Scene scene;
    private Actor[] actors;
    private boolean soundEnabled;

    private Bag hero;
    private String[] choiceLabels;
    private int animTimer;
    private CardScreen cardScreen;
    private LoadScreen loadScreen;

    private boolean gameStarted;

    private int buyCount;
    private MenuScreen menuScreen;
    private String[] creditsText = null;
    public Image backgroundImage2;
    private boolean dialogActive;
    private int animStep;
    private Battle battle;

    public Image[] backgroundImages;
    public Image[] frameImages;
    public SpriteSheet[] monsters;
    public int currentMap;
    private int[] actionQueue;
    private SpriteSheet effectSprite;
    private int effectSize;
    private boolean bubbleVisible;
    private SpriteSheet flashSprite;
    private boolean canMove;
    private int criticalChance;
    private static boolean autoBattle = false;
    private int animTimer, pageSize;
    private int scrollX;
    private int scrollY;
    /**
     * Oscillates between 0 and 6 in steps of 2 while the main menu is shown.
     */
    private byte pulseValue;

    private int[] damageTable;
    private int lineIndex;
    private String[] messages;
    private int cursor;
    private final String[] hintTexts;

    private String[] helpLines;

    public static Font font;

    public static int subState = 0;
    private boolean choiceMade;
    private boolean autoPlay;
    private int stepCount;

    private int fadeTimer;
    /**
     * Static and shared by the fade effects and the dim-dialog background.
     */
    static int fadeAlpha = 0;
    private boolean keysEnabled;

    /**
     * This draws the frame for currentState and the overlay chosen by selectedIndex. It also
     * advances effects, counters and some state changes, so it is not a pure draw.
     */
    protected final void paint(Graphics gfx) {
        gfx.setFont(font);
        // The pause screen replaces the whole frame and returns before the state switch, so no
        // soft keys or dimming are drawn. actionCounter wraps from 999 to 0, and the hint is
        // visible when actionCounter % 15 is 0..10, which is 11 of every 15 frames.
        if (autoBattle) {
            if (++actionCounter > 999) {
                actionCounter = 0;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.setColor(0xffffff);
            gfx.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, (screenHeight >> 1) - 44, 17);
            // 提示文字闪烁
            if (actionCounter % 15 <= 10) {
                gfx.drawString("\u6309\u786e\u5b9a\u62165\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 30, 17);
            }
            return;
        }
        switch (currentState) {
            case 0:
                // Only the pause branch above increments actionCounter, so this color choice keeps
                // whatever value the counter last had.
                if (actionCounter <= 20) {
                    gfx.setColor(16748544);
                } else {
                    gfx.setColor(0xffffff);
                }
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 centres the image both ways on the screen.
                gfx.drawImage(backgroundImage3, screenWidth >> 1, screenHeight >> 1, 3); // VCENTER | HCENTER
                break;
            case 1:
                String string = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
                String string2 = "(\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545)";
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(0xFFFFFF);
                gfx.drawString(string, screenWidth >> 1, (screenHeight >> 1) - 11, 17);
                gfx.drawString(string2, screenWidth >> 1, (screenHeight >> 1) + 11, 17);
                gfx.setColor(0xFFFFFF);
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two labels to
                // the lower corners.
                gfx.drawString("\u662f", 0, screenHeight, 36); // BOTTOM | LEFT
                gfx.drawString("\u5426", screenWidth, screenHeight, 40); // BOTTOM | RIGHT
                break;
            case 45:
            case 47:
            case 43:
            case 2:
            case 7:
                drawStory(gfx);
                break;
            case 44:
                drawMenuBar(gfx);
                break;
            case 3:
                // 菜单箭头来回摆动
                if (keysEnabled) {
                    // keysEnabled serves here as the swing direction. Starting from 0, pulseValue
                    // moves 0→2→4→6 and back to 0, so it stays within 0..6.
                    pulseValue += 2;
                    if (pulseValue >= 6) {
                        keysEnabled = false;
                    }
                } else {
                    pulseValue -= 2;
                    if (pulseValue <= 0) {
                        keysEnabled = true;
                    }
                }
                if (selectedIndex == 0) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(menuImages[0], 0, 0, 0);
                }
                // 主菜单界面
                if (selectedIndex == 4) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(menuImages[0], 0, 0, 0);
                    gfx.drawImage(menuImages[1], (screenWidth) / 2, 20, 0x11);
                    // Left x is width/2 − 80 + pulseValue and right x is width/2 + 58 −
                    // pulseValue. At width 320 that gives 80..86 and 218..212, so the two arrows
                    // move in opposite directions.
                    gfx.drawImage(menuImages[3], (screenWidth) / 2 - 40 - 23 - 2 - 10 + pulseValue - 5, 192,
                            0);
                    ImageLoader.drawTransformed(gfx, menuImages[3], (byte) 2,
                            (screenWidth) / 2 + 40 + 3 + 10 - pulseValue + 5, 192);
                    if (cursorPos == 5) {
                        gfx.setColor(0xffffff);
                        // The text is centred by assuming the width of five wide characters: x =
                        // width/2 − 5·charWidth/2.
                        ImageLoader.drawShadowedString(gfx, "QQ\u6e38\u620f\u4e2d\u5fc3", screenWidth / 2 - 5 * font.charWidth('\u554a') / 2, 190, 0, -1, 0);
                    } else if (cursorPos == 6) {
                        // cursorPos 6 passes 5, the same value the else branch passes for
                        // cursorPos 5.
                        drawClippedImage(gfx, menuImages[2],
                                (screenWidth) / 2 - menuImages[2].getWidth() / 2, 190, 5);
                    } else {
                        drawClippedImage(gfx, menuImages[2],
                                (screenWidth) / 2 - menuImages[2].getWidth() / 2, 190, cursorPos);
                    }
                }
                if (selectedIndex == 1) {
                    drawListScreen(gfx);
                }
                if (selectedIndex == 2) {
                    // 绘制背景，底色
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);

                    // The background is drawn first and the frame on top of it, so the frame
                    // border is not covered.
                    drawImageMirrored(gfx, backgroundImages[0], 0, 0, screenWidth, screenHeight);
                    drawFrame(gfx, frameImages, 0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    ImageLoader.drawOutlinedString(gfx, "\u5173\u4e8e", screenWidth >> 1, 10, 1525021, 7535032, 0x11);
                    gfx.setColor(0x000000);
                    // 按页绘制文字
                    int startIndex = 0;
                    if (creditsText != null) {
                        if (cameraY < creditsText.length / pageSize) {
                            for (int i = startIndex + cameraY * pageSize;
                                 i < startIndex + cameraY * pageSize + pageSize; i++) {
                                ImageLoader.drawOutlinedString(gfx, creditsText[i],
                                        screenWidth >> 1, 32 + (i - cameraY * pageSize) * 22,
                                        15303187, 7535032, 0x11);
                            }
                        } else {
                            // 最后一页不满一页
                            for (int i = startIndex + cameraY * pageSize;
                                 i < startIndex + cameraY * pageSize + creditsText.length % pageSize;
                                 i++) {
                                ImageLoader.drawOutlinedString(gfx, creditsText[i],
                                        screenWidth >> 1, 32 + (i - cameraY * pageSize) * 22,
                                        15303187, 7535032, 0x11);
                            }
                        }
                    }
                    //绘制操作提示
                    if (hasMoreSubPages) {
                        ImageLoader.drawOutlinedString(gfx, "\u7ffb\u9875", 20, screenHeight - 25, 1525021, 7535032,
                                0);
                    }
                }
                if (selectedIndex == 3) {
                    // 绘制背景，底色
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    drawImageMirrored(gfx, backgroundImages[0], 0, 0, screenWidth, screenHeight);
                    drawFrame(gfx, frameImages, 0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    ImageLoader.drawOutlinedString(gfx, "\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, 10, 1525021, 7535032, 0x11);
                    gfx.setColor(0xffffff);
                    if (soundEnabled) {
                        gfx.drawString(GameData2.settingNames[0] + "\u5f00", screenWidth / 2, 60, 0x11);
                    } else {
                        gfx.drawString(GameData2.settingNames[0] + "\u5173", screenWidth / 2, 60, 0x11);
                    }
                }
                if (selectedIndex == 16) {
                    drawMenuOverlay(gfx);
                }
                if (selectedIndex == 14) {
                    ImageLoader.resetClip(gfx);
                    // The box height grows with the help text: 3 lines give 3·22 + 10 = 76 px.
                    drawFrameBox(gfx, 20, (screenHeight >> 1) - 32, screenWidth - 40,
                            helpLines.length * 22 + 10);
                }
                if (selectedIndex == 5) {
                    ImageLoader.resetClip(gfx);
                    gfx.setColor(0x0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    gfx.drawString("\u662f\u5426\u9000\u51fa\uff1f", screenWidth / 2, screenHeight / 2 - 40, 0x11);
                    gfx.drawString("\u662f", 1, screenHeight - 1, 0x4 | 0x20);
                    gfx.drawString("\u5426", screenWidth - 1, screenHeight - 1, 0x8 | 0x20);
                }
                break;
            case 8:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                ImageLoader.resetClip(gfx);

                // Any exception while drawing the scene is printed and the rest of this state's
                // drawing is skipped for that frame. The soft key icons after the switch are still
                // drawn.
                try {
                    drawScene(gfx);
                    ImageLoader.resetClip(gfx);
                    // 左右软键图标
                    gfx.drawImage(menuIcons[0], 0, screenHeight, 0x4 | 0x20);

                    gfx.drawImage(menuIcons[1], screenWidth, screenHeight, 0x8 | 0x20);
                    if (!autoPlay) {
                        drawItemList(gfx);
                    }
                    if (selectedIndex == 14) {
                        ImageLoader.resetClip(gfx);
                        drawFrameBox(gfx, 20, (screenHeight >> 1) - 32, screenWidth - 40,
                                helpLines.length * 22 + 10);

                    }
                    if (selectedIndex == 12 && menuScreen != null) {
                        menuScreen.draw(gfx);
                    }
                    if (selectedIndex == 31) {
                        // The card and load screens are drawn only while subState is 0.
                        if (subState == 0) {
                            cardScreen.draw(gfx);
                        }
                    }
                    if (selectedIndex == 103) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0xffffff);
                        gfx.drawString("\u662f\u5426\u9000\u51fa?", screenWidth / 2, screenHeight / 2 - 30 - 30,
                                0x11);
                        gfx.drawString("\u6e29\u99a8\u63d0\u793a:\u8bf7\u53ca\u65f6\u5b58\u6863\uff01", screenWidth / 2, screenHeight / 2 - 30,
                                0x11);
                        gfx.drawString("(\u9632\u6b62\u6e38\u620f\u6570\u636e\u4e22\u5931)", screenWidth / 2, screenHeight / 2,
                                0x11);
                        //绘制“是”、“否”按钮
                        gfx.drawString("\u662f", 3, screenHeight - 30, 0);
                        gfx.drawString("\u5426", screenWidth - 20, screenHeight - 30, 0);
                        // Input flags are acted on here during drawing, so the reaction happens
                        // only when a repaint runs. The autoPlay2 check runs second, so if both
                        // flags are set its selectedIndex assignment is the last to run.
                        if (confirmPressed) {
                            GameCanvas.playClickSound();
                            changeState(2);
                        }
                        if (autoPlay2) {
                            GameCanvas.playClickSound();
                            selectedIndex = 13;
                        }
                    }
                    if (selectedIndex == 30) {
                        if (subState == 0) {
                            loadScreen.draw(gfx);
                        }
                    }
                    if (selectedIndex == 15) {
                        // buyCount must be a valid index into hero.texts.
                        String message = hero.texts[buyCount];

                        int lineHeight = 35;
                        ImageLoader.resetClip(gfx);
                        drawImageMirrored(gfx, backgroundImages[0], 5, (screenHeight >> 1) - 15,
                                screenWidth - 10, lineHeight);
                        drawFrame(gfx, frameImages, 5, (screenHeight >> 1) - 15,
                                screenWidth - 10, lineHeight);
                        gfx.setColor(0xffffff);
                        gfx.drawString(message, screenWidth >> 1, (screenHeight >> 1) - 15 + 7,
                                0x11);
                    }
                    if (selectedIndex == 13) {
                        int msgHeight = 40;
                        int dc;
                        // fadeAlpha is static and shared with the fade effects below. Forcing it
                        // to 140 on every frame of this dialog also overwrites the value a running
                        // fade-in or fade-out reads later in the same frame.
                        fadeAlpha = 140;
                        drawBar(gfx, 0, 0, 0, screenWidth, screenHeight);
                        gfx.setColor(0xffffff);
                        gfx.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                        switch (dialogMode) {
                            case 0:
                                drawHud(gfx);
                                break;
                            case 1:
                                // Every dialog is width − 40 wide and centred, so at 320×240 it
                                // starts at x 20 and is 280 wide. The heights are 54 for mode 1 (y
                                // 93), 100 for modes 2 and 3 (y 70) and 40 for modes 10 and 11 (y
                                // 100).
                                dc = screenWidth - 40;
                                int dwd = 54;
                                int dsx = (screenWidth / 2 - dc / 2);
                                int dsy = (screenHeight / 2 - dwd / 2);
                                drawImageMirrored(gfx, backgroundImages[0], dsx, dsy, dc, dwd);
                                // The clip set in modes 1 and 2 stays in force for the text and
                                // for later drawing until the next resetClip.
                                gfx.setClip(dsx, dsy, dc, dwd);
                                drawFrame(gfx, frameImages, dsx, dsy, dc, dwd);
                                gfx.setColor(0xffffff);
                                if (soundEnabled) {
                                    gfx.drawString("\u97f3\u4e50\u5f00\u542f", screenWidth / 2, dsy + 12 - 1, 0x11);
                                } else {
                                    gfx.drawString("\u97f3\u4e50\u5173\u95ed", screenWidth / 2, dsy + 12 - 1, 0x11);
                                }
                                break;
                            case 2:
                                // 绘制 确定取消对话框
                                dc = screenWidth - 40;
                                int dhi = 100;
                                int dsx_ = (screenWidth / 2 - dc / 2);
                                int dsy_ = (screenHeight / 2 - dhi / 2);
                                drawImageMirrored(gfx, backgroundImages[0], dsx_, dsy_, dc, dhi);
                                gfx.setClip(dsx_, dsy_, dc, dhi);
                                drawFrame(gfx, frameImages, dsx_, dsy_, dc, dhi);
                                gfx.setColor(0xffffff);
                                if (gameStarted) {
                                    gfx.drawString("\u8986\u76d6\u5b58\u6863\uff1f", screenWidth / 2, dsy_ + 12 - 1, 0x11);
                                } else {
                                    gfx.drawString("\u662f\u5426\u5b58\u6863\uff1f", screenWidth / 2, dsy_ + 12 - 1, 0x11);
                                }
                                // Anchors 0x4|0x20 and 0x8|0x20 are LEFT|BOTTOM and RIGHT|BOTTOM,
                                // so the two labels sit 15 px inside the box's lower corners.
                                gfx.drawString("\u662f", dsx_ + 15, dsy_ + dhi - 15, 0x4 | 0x20);
                                gfx.drawString("\u5426", dsx_ + dc - 15, dsy_ + dhi - 15, 0x8 | 0x20);
                                break;
                            case 3:
                                // 绘制 确定取消对话框
                                dc = screenWidth - 40;
                                // 100 fits in a byte, so the cast keeps the value.
                                int dhh = (byte) 100;
                                int dsx__ = (screenWidth / 2 - dc / 2);
                                int dsy__ = (screenHeight / 2 - dhh / 2);
                                drawImageMirrored(gfx, backgroundImages[0], dsx__, dsy__, dc, dhh);
                                drawFrame(gfx, frameImages, dsx__, dsy__, dc, dhh);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u662f\u5426\u8bfb\u6863\uff1f", screenWidth / 2, dsy__ + 12 - 1,
                                        0x11);
                                gfx.drawString("\u662f", dsx__ + 15, dsy__ + dhh - 15, 0x4 | 0x20);
                                gfx.drawString("\u5426", dsx__ + dc - 15, dsy__ + dhh - 15, 0x8 | 0x20);
                                break;
                            case 10:
                                // 消息提示
                                dc = screenWidth - 40;
                                int dsx2 = (screenWidth / 2 - dc / 2);
                                int dsy2 = (screenHeight / 2 - msgHeight / 2);
                                drawImageMirrored(gfx, backgroundImages[0], dsx2, dsy2, dc, msgHeight);
                                drawFrame(gfx, frameImages, dsx2, dsy2, dc, msgHeight);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u5b58\u6863\u6210\u529f", screenWidth / 2, dsy2 + 12 - 1, 0x11);
                                break;
                            case 11:
                                // 消息提示
                                dc = screenWidth - 40;
                                int dsx_3 = (screenWidth / 2 - dc / 2);
                                int dsy_3 = (screenHeight / 2 - msgHeight / 2);
                                drawImageMirrored(gfx, backgroundImages[0], dsx_3, dsy_3, dc, msgHeight);
                                drawFrame(gfx, frameImages, dsx_3, dsy_3, dc, msgHeight);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u6ca1\u6709\u5b58\u6863\uff01",
                                        screenWidth / 2, dsy_3 + 12 - 1, 0x11);
                                break;
                            case 5:
                                drawListScreen(gfx);
                                ImageLoader.drawShadowedString(gfx, "\u8fd4\u56de", screenWidth - 10, screenHeight - 5, 0,
                                        -1, 40);
                                break;
                        }
                    }

                    if (selectedIndex == 17) {
                        drawMessageBox(gfx, backgroundImages[0], choiceLabels.length, animTimer, null, choiceLabels);
                    }
                    if (selectedIndex == 19) {
                        drawCard(gfx);
                    }
                    if (selectedIndex == 16) {
                        drawMenuOverlay(gfx);
                    }
                    // 播放动作队列中第一项的效果
                    if (choiceMade) {
                        int action = actionQueue[0];
                        ImageLoader.resetClip(gfx);
                        // Sprite effects map to effectSprite actions as 8→9, 11→8, 12→10, 14→3,
                        // 15→0, 16→1, 19→2, 20→4, 21→5, 22→7, 23→6 and 24→11. They need
                        // effectSprite to be non-null, which cases 6 and the dialogActive branch
                        // do not guarantee, since both set it to null.
                        switch (action) {
                            case 1:
                                gfx.setColor(0x000000);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                break;
                            case 2:
                                gfx.setColor(0xffffff);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                break;
                            case 3:
                                // 画面左右抖动
                                if (animStep % 2 == 0) {
                                    scrollX -= 2;
                                    scrollY += 2;
                                } else {
                                    scrollX += 2;
                                    scrollY -= 2;
                                }

                                animStep++;
                                if (animStep > 11) {
                                    cancelMove();
                                }
                                break;
                            case 4:
                                // Starting from 0, this grows 0→5→10→15→20 and ends after 4
                                // frames. Action 9 shrinks it back at the same rate.
                                effectSize += 5;
                                if (effectSize >= 20) {
                                    cancelMove();
                                }
                                break;
                            case 5:
                                // 黑白闪烁
                                gfx.setColor(0xffffff);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                // Black is drawn over white on even steps, so starting from 0 the
                                // screen alternates for 11 frames (0..10).
                                if (animStep % 2 == 0) {
                                    gfx.setColor(0x000000);
                                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                animStep++;
                                if (animStep > 10) {
                                    cancelMove();
                                }
                                break;
                            case 6:
                                System.out.println("drawCE\u53c8\u8fdb\u5165\u5927\u5934\u7684\u4e86\u5417\uff1f\uff1f");
                                gfx.setColor(0x000000);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                effectSprite.draw(gfx, screenWidth >> 1, (screenHeight >> 1) + 20);
                                effectSprite.nextFrame();
                                animStep++;
                                if (animStep > 11) {
                                    cancelMove();
                                    // The sprite is dropped after this 12-frame effect, so any
                                    // later sprite effect needs effectSprite assigned again.
                                    effectSprite = null;
                                }
                                break;
                            case 7:
                                // 闪电动画未加载则先加载
                                if (flashSprite == null) {
                                    flashSprite = new SpriteSheet("/spr/flash.sprite",
                                            "/spr/flash.png");
                                    flashSprite.setAction(0);
                                }
                                flashSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                flashSprite.nextFrame();
                                if (flashSprite.finished) {
                                    cancelMove();
                                    flashSprite = null;
                                }
                                break;
                            case 8:
                                // bubbleVisible is a one-shot flag: the sprite action is chosen
                                // only on the first frame, and later frames just advance it until
                                // finished.
                                if (bubbleVisible) {
                                    effectSprite.setAction(9);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 9:
                                effectSize -= 5;
                                if (effectSize <= 0) {
                                    cancelMove();
                                }
                                break;
                            case 10:
                                // fadeout
                                drawBar(gfx, 0, 0, 0, screenWidth, screenHeight);
                                // Decreasing from 255 by 10 takes 26 frames and ends at -5.
                                // drawBar runs before the update, so each frame shows the previous
                                // value.
                                fadeAlpha -= 10;
                                if (fadeAlpha <= 0) {
                                    cancelMove();
                                }
                                break;
                            case 11:
                                if (bubbleVisible) {
                                    effectSprite.setAction(8);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 12:
                                if (bubbleVisible) {
                                    effectSprite.setAction(10);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 13:
                                // fadein
                                drawBar(gfx, 0, 0, 0, screenWidth, screenHeight);
                                // Increasing from 0 by 10 takes 26 frames and ends at 260, with
                                // the drawn value again one step behind.
                                fadeAlpha += 10;
                                if (fadeAlpha >= 255) {
                                    cancelMove();
                                }
                                break;
                            case 14:
                                if (bubbleVisible) {
                                    effectSprite.setAction(3);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 15:
                                if (bubbleVisible) {
                                    effectSprite.setAction(0);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 16:
                                if (bubbleVisible) {
                                    effectSprite.setAction(1);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 17:
                                effectSize = 30;
                                byte i2 = 0;
                                // Java evaluates arguments left to right, so each i[i2 += 1] reads
                                // the next element: the call receives i[0] and then i[1] through
                                // i[7] in array order. Reordering or splitting these arguments
                                // would change which value lands in which parameter.
                                int[] i = {3, 0, 0, 240, 320, 0, 3, 20};
                                if (!EffectLib.drawTransition(gfx,
                                        true, true, i[0],
                                        i[i2 += 1], i[i2 += 1], i[i2 += 1], i[i2 += 1],
                                        i[i2 += 1], i[i2 += 1], i[i2 += 1])) {
                                    cancelMove();
                                }
                                break;
                            case 18:
                                byte i3 = 0;
                                // Same argument pattern as action 17, so i0[1]..i0[7] are passed
                                // in array order. Only the third argument (false) differs, and
                                // this case leaves effectSize unchanged.
                                int[] i0 = {3, 0, 0, 240, 320, 0, 3, 20};
                                if (!EffectLib.drawTransition(gfx,
                                        true, false, i0[0],
                                        i0[i3 += 1], i0[i3 += 1],
                                        i0[i3 += 1], i0[i3 += 1], i0[i3 += 1],
                                        i0[i3 += 1], i0[i3 += 1])) {
                                    cancelMove();
                                }
                                break;
                            case 19:
                                if (bubbleVisible) {
                                    effectSprite.setAction(2);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 20:
                                if (bubbleVisible) {
                                    effectSprite.setAction(4);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 21:
                                if (bubbleVisible) {
                                    effectSprite.setAction(5);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 22:
                                System.out.println("drawCE\u64d2\u62ff");
                                if (bubbleVisible) {
                                    effectSprite.setAction(7);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 23:
                                if (bubbleVisible) {
                                    effectSprite.setAction(6);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                            case 24:
                                if (bubbleVisible) {
                                    effectSprite.setAction(11);
                                    bubbleVisible = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    cancelMove();
                                }
                                break;
                        }
                    }
                    ImageLoader.resetClip(gfx);
                    byte i_ = 2;
                    // criticalChance counts frames while canMove is true. Black covers white on
                    // even counts, and the state changes only when the count is exactly 11. It is
                    // cleared to 0 on any frame where canMove is false.
                    if (canMove) {
                        criticalChance++;
                        // 黑白闪烁，第11帧后切换状态
                        gfx.setColor(0xffffff);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        if (criticalChance % i_ == 0) {
                            gfx.setColor(0x000000);
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        if (criticalChance == 11) {
                            changeState(45);
                        }
                    } else {
                        criticalChance = 0;
                    }
                    if (autoPlay) {
                        ImageLoader.resetClip(gfx);
                        gfx.setColor(0x000000);
                    }
                    //绘制主屏幕底部的操作提示界面
                    if (selectedIndex == 10) {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        // The panel is 65 px tall at the bottom, so y is 175 at height 240.
                        int y = screenHeight - 65;
                        // cursor values 1..4 index monsters and hintTexts as cursor − 1, and 127
                        // means no hint bubble. Cursors 2 and 4 draw the monster at the right
                        // edge. Cursors 1 and 3 draw it at x 0, and only when currentMap is not 0.
                        if (cursor == 2) {
                            monsters[cursor - 1].draw(gfx, screenWidth, y);
                        } else {
                            if ((cursor == 1 || cursor == 3) && currentMap != 0) {
                                monsters[cursor - 1].draw(gfx, 0, y);
                            }
                            if (cursor == 4) {
                                monsters[cursor - 1].draw(gfx, screenWidth, y);
                            }
                        }

                        ImageLoader.resetClip(gfx);
                        drawImageMirrored(gfx, backgroundImages[0], 0, y, screenWidth, 65);
                        drawFrame(gfx, frameImages, 0, y, screenWidth, 65);
                        if (cursor != 127) {
                            // For cursors 1 and 3 the bubble is right-aligned, with box x = width
                            // − textWidth − 40. With textWidth 100 at width 320, the box spans
                            // 180..320 and the text starts at 198. Other cursors put the box at x
                            // 0 and the text at 20.
                            if (cursor != 1 && cursor != 3) {
                                drawImageMirrored(gfx, backgroundImages[0], 0, y - 32,
                                        font.stringWidth(hintTexts[cursor - 1]) + 40, 32);
                                drawFrame(gfx, frameImages, 0, y - 32,
                                        font.stringWidth(hintTexts[cursor - 1]) + 40, 32);
                                ImageLoader.drawOutlinedString(gfx, hintTexts[cursor - 1], 20, y - 32 + 8, 16771228, 0, 0);
                            } else {
                                drawImageMirrored(gfx, backgroundImages[0], 0 + screenWidth - font.stringWidth(hintTexts[cursor - 1]) - 30 - 10, y - 32, font.stringWidth(hintTexts[cursor - 1]) + 40, 32);
                                drawFrame(gfx, frameImages, 0 + screenWidth - (font.stringWidth(hintTexts[cursor - 1]) + 30) - 10, y - 32, font.stringWidth(hintTexts[cursor - 1]) + 40, 32);
                                ImageLoader.drawOutlinedString(gfx, hintTexts[cursor - 1], -10 + screenWidth - (font.stringWidth(hintTexts[cursor - 1]) + 12), y - 32 + 8, 16771228, 0, 0);
                            }
                        }

                        //显示提示信息
                        if (lineIndex < messages.length - 1) {
                            drawMarkedText(gfx,
                                    messages[lineIndex],
                                    20,
                                    y + 10,
                                    -1,
                                    0xff0000,
                                    damageTable[0]);
                            drawMarkedText(gfx,
                                    messages[lineIndex + 1],
                                    20,
                                    y + 10 + 22,
                                    -1,
                                    0xff0000,
                                    damageTable[1]);
                        } else if (lineIndex == messages.length - 1) {
                            drawMarkedText(gfx,
                                    messages[lineIndex],
                                    20,
                                    y + 10,
                                    -1,
                                    0xff0000,
                                    damageTable[0]);
                        }
                        // paused is cleared on every frame this panel is drawn.
                        paused = false;
                    }
                    if (dialogActive) {
                        ImageLoader.resetClip(gfx);
                        gfx.setColor(0x000000);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        // fadeTimer keeps counting while dialogActive holds. From the 21st frame
                        // on, every frame sets paused, clears effectSprite and increments
                        // stepCount again, so stepCount counts frames past 20.
                        fadeTimer++;
                        if (fadeTimer > 20) {
                            paused = true;
                            effectSprite = null;
                            stepCount++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 46:
                battle.draw(gfx);
                if (selectedIndex == 19) {
                    drawCard(gfx);
                }
                break;
            default:
                break;
        }
        // 软键图标
        ImageLoader.resetClip(gfx);
        // Soft key icons are skipped while selectedIndex is 12. Both sit 4 px above the bottom
        // edge, 15 px in from their side.
        if (selectedIndex != 12) {
            if (backgroundImage4 != null) {
                //绘制左软键
                gfx.drawImage(backgroundImage4, 15, screenHeight - backgroundImage4.getHeight() - 4, 0);
            }

            if (overlayImage != null) {
                //绘制右软键
                gfx.drawImage(overlayImage,
                        screenWidth - overlayImage.getWidth() - 15,
                        screenHeight - overlayImage.getHeight() - 4, 0);
            }
        }
        // The black cover skips states 7, 2, 43 and 45. State 47 is drawn by drawStory too, but it
        // is still covered.
        if (dimScreen) {
            if (currentState != 7 && currentState != 2
                    && currentState != 43 && currentState != 45) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
    }
}
