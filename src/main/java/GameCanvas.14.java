import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean inputLocked = false;
    private int tick = 0;
    private int menuCursor;
    private static int loadStep = 0;
    private int frame;
    private static int subState = -1;
    private static int stateTimer = 0;
    static boolean firePressed = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    private int spriteCount;
    private static int counter = 0;
    private static String[] messages = new String[100];
    private Sprite player;
    private Sprite[] sprites;
    private Item[] items;
    private boolean scriptFromFile;
    private static int stage;
    private int menuScroll;
    private int menuTop;
    static int mode = 0;
    private int selection;
    private String[] storyLines;
    int mapId;
    private int cameraX;
    private int storyPage;
    private int fadeState;
    private int cameraY;
    private boolean dialogShown;
    private int tileSize;
    GameData gameData;
    private boolean showSaveHint;
    private boolean pendingSave;
    static boolean soundOn = false;
    private int savePoint;
    private ItemScreen itemScreen;
    private StatusScreen statusScreen;
    public static int statusPage = 0;
    private MenuScreen menuScreen;
    public Image[] backgroundImages;
    public Image[] frameImages;
    public Image portraitImage;
    private Image iconImage;
    private RewardList rewardList;
    private int rewardListId;
    private int rewardIndex;
    int collectedCount;
    private boolean[] collected;
    private int[][] script;
    private boolean eventRunning;
    private boolean waitingInput;
    private boolean animStarted;
    private int lastAnimType;
    private boolean replaying;
    private boolean scriptRunning;
    private int scriptStep;
    private boolean cameraFocused;
    private int focusTileX;
    private int focusTileY;
    private String[] tipLines;
    private String tipText;
    private int tipTimer;
    private boolean tipShown;
    public int storyProgress;
    private int storyId;
    private int storyOffset;
    Task[] tasks;
    private int[][] taskProgress;
    private String[] smsLines;
    private int smsState;
    static int smsType = 0;
    private static final String[] SMS_TEXTS;
    private static int[] smsCounts;
    private static final int[] SMS_LIMITS;
    public boolean activated;

    // Hands out the current reward on key press and moves on to the next one.
    private void updateRewards() {
        if (firePressed) {
            clearKeys();
            // Column 0 of a rewards row indexes rewardTable. That table's column 0 is the kind: 0
            // money, 1 item or skill, 2 equipment, 3 points. Column 1 of the rewards row is the
            // amount.
            if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][0] == 0) {
                if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 0) {
                    // Money is paid in units. Table value 0 gives 50 per unit and value 1 gives
                    // 100 per unit, so 3 units of value 1 add 300.
                    gameData.money += rewardList.rewards[rewardIndex][1] * 50;
                } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 1) {
                    gameData.money += rewardList.rewards[rewardIndex][1] * 100;
                }
            } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][0] == 1) {
                // Item ids 16 to 19 raise skillLevels 0 to 3 by one, capped at 7. Any other id is
                // added as an item.
                if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 16) {
                    if (gameData.role.skillLevels[0] < 7) {
                        gameData.role.skillLevels[0]++;
                    }
                } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 17) {
                    if (gameData.role.skillLevels[1] < 7) {
                        gameData.role.skillLevels[1]++;
                    }
                } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 18) {
                    if (gameData.role.skillLevels[2] < 7) {
                        gameData.role.skillLevels[2]++;
                    }
                } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] == 19) {
                    if (gameData.role.skillLevels[3] < 7) {
                        gameData.role.skillLevels[3]++;
                    }
                } else {
                    gameData.role.addItem(GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1], rewardList.rewards[rewardIndex][1]);
                }
            } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][0] == 2) {
                gameData.role.addEquipment(GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1], 0, rewardList.rewards[rewardIndex][1]);
                // Equipment ids 18 to 35 map to collected slots 0 to 17. Each slot counts toward
                // collectedCount only the first time.
                for (int i = 0; i < 18; i++) {
                    if (i + 18 == GameData.rewardTable[rewardList.rewards[rewardIndex][0]][1] && !collected[i]) {
                        collectedCount++;
                        collected[i] = true;
                    }
                }
            } else if (GameData.rewardTable[rewardList.rewards[rewardIndex][0]][0] == 3) {
                gameData.points += rewardList.rewards[rewardIndex][1];
            }
            rewardIndex++;
            // After the last slot has been handed out, the screen returns to sub-state 11.
            if (rewardIndex > rewardList.slots.length - 1) {
                changeSubState(11);
            }
        }
    }

    private void endWait() {
        waitingInput = false;
        // The script step advances only while a script runs. A wait ended outside a script changes
        // nothing else.
        if (scriptRunning) {
            scriptStep++;
            stateTimer = 0;
        }
    }

    private void endTip() {
        tipShown = false;
        // The step advances only while a script runs, and the tip timer is cleared for the next
        // tip.
        if (scriptRunning) {
            scriptStep++;
            tipTimer = 0;
        }
    }

    private void playSpriteAnimation(int typeId, int animation, boolean blocking) {
        if (!animStarted) {
            animStarted = true;
        }
        for (int i = 0; i < spriteCount; i++) {
            // Every sprite of this type that is not already animating is started, not just the
            // first one.
            if (sprites[i] != null && sprites[i].typeId == typeId && !sprites[i].animating) {
                sprites[i].animating = true;
                this.lastAnimType = typeId;
                sprites[i].blocking = blocking;
                sprites[i].playAnimation(animation);
                // A non-blocking start advances the script right away. A blocking start leaves
                // scriptStep unchanged here.
                if (!blocking && scriptRunning) {
                    scriptStep++;
                }
            }
        }
    }

    private void stopScript() {
        scriptRunning = false;
        scriptStep = 0;
    }

    private void loadCartoon(int cartoonId) {
        scriptFromFile = true;
        hideDialog();
        dialogShown = false;
        // Any movement in progress is cancelled, so the cartoon starts with every sprite standing
        // still.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].speedX = 0;
                sprites[i].speedY = 0;
                sprites[i].moving = false;
                sprites[i].distanceX = 0;
                sprites[i].distanceY = 0;
                sprites[i].autoMove = false;
                sprites[i].arrived = false;
            }
        }
        stopScript();
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] bs = new byte[1];
            int readingCount = 0;
            int readingValue = 0;
            int readingRows = 0;
            InputStream resourceAsStream;
            int available = (resourceAsStream = getClass()
                    .getResourceAsStream("/cartoon/cartoon" + cartoonId + ".cartoon")).available();
            int row = 0;
            int column = 0;
            int rowCount = 0;
            // Each byte is shifted by 10; "<count>" gives the row count, rows are "~a,b,c,d|".
            for (int n = 0; n < available; n++) {
                resourceAsStream.read(bs);
                // Each byte in the file is stored 10 higher than the character it stands for, so
                // it is shifted back before any comparison. The text is "<count>" then rows
                // "~a,b,c,d|"; for example "<2>~1,2,3,4|~5,6,7,8|" yields script
                // {{1,2,3,4},{5,6,7,8}}.
                bs[0] -= 10;
                if (new String(bs).equals(">")) {
                    readingCount = 0;
                    readingRows = 1;
                    try {
                        rowCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e1) {}
                    // The row count is known only at '>', so the script array is created here.
                    // Every row has exactly four columns.
                    script = new int[rowCount][4];
                    buffer = new StringBuffer();
                    // Replacing bs with a zero byte consumes the '>' so the checks below neither
                    // append it to the buffer nor match it again.
                    bs = new byte[1];
                }
                if (readingCount != 0) {
                    buffer.append(new String(bs));
                    bs = new byte[1];
                }
                if (new String(bs).equals("<")) {
                    readingCount = 1;
                    buffer = new StringBuffer();
                    bs = new byte[1];
                }
                if (readingRows != 0) {
                    // '|' stores the pending value as the row's last column and clears
                    // readingValue, so any bytes before the next '~' are ignored.
                    if (new String(bs).equals("|")) {
                        readingValue = 0;
                        script[row][column] = Integer.parseInt(buffer.toString());
                        buffer = new StringBuffer();
                        column = 0;
                        // Reading stops once rowCount rows are filled, even if the file holds more
                        // bytes.
                        if (row >= rowCount - 1) {
                            break;
                        }
                        row++;
                    }
                    if (readingValue != 0) {
                        if (new String(bs).equals(",")) {
                            script[row][column++] = Integer.parseInt(buffer.toString());
                            buffer = new StringBuffer();
                        } else {
                            buffer.append(new String(bs));
                        }
                    }
                    // This check comes after the value handling so the '~' itself never lands in
                    // the buffer.
                    if (new String(bs).equals("~")) {
                        readingValue = 1;
                        column = 0;
                        buffer = new StringBuffer();
                    }
                    bs = new byte[1];
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        scriptRunning = true;
        replaying = false;
        scriptStep = 0;
        clearKeys();
    }

    private void runScript(int[][] commands) {
        scriptFromFile = false;
        hideDialog();
        dialogShown = false;
        // replaying must be set before the script starts so that finishScript leaves storyProgress
        // alone. stopScript does not touch it.
        replaying = true;
        stopScript();
        script = new int[commands.length][4];
        for (int i = 0; i < script.length; i++) {
            for (int c = 0; c < script[i].length; c++) {
                // Only the first four entries of each command are copied, so every command needs
                // at least four.
                script[i][c] = commands[i][c];
            }
        }
        scriptRunning = true;
        scriptStep = 0;
        clearKeys();
    }

    private void finishScript(int result) {
        eventRunning = false;
        restoreView();
        for (int i = 0; i < spriteCount; i++) {
            // Sprites of type 88 are hidden whatever the result.
            if (sprites[i] != null && sprites[i].typeId == 88) {
                sprites[i].visible = false;
            }
        }
        if (result == 0) {
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null) {
                    // Result 0 restores every sprite's default visibility.
                    sprites[i].visible = sprites[i].defaultVisible;
                }
            }
        } else if (result == 1) {
            resumeGame();
            waitingInput = false;
            dialogShown = false;
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
            // A replayed script (runScript) never advances storyProgress. Only a script loaded
            // with loadCartoon does.
            if (!replaying) {
                storyProgress++;
            }
            // Reaching progress 3 equips the starting gear in all five slots of character 0 and
            // recomputes its stats.
            if (storyProgress == 3) {
                gameData.equip(0, 0, 36, 0);
                gameData.equip(0, 1, 0, 0);
                gameData.equip(0, 2, 9, 0);
                gameData.equip(0, 3, 18, 0);
                gameData.equip(0, 4, 27, 0);
                gameData.updateStats(0);
                System.out.println("\u7ed9\u521d\u59cb\u5316\u88c5\u5907");
            }
            // Reaching progress 54 moves straight to map 46.
            if (storyProgress == 54) {
                waitingInput = false;
                fadeState = 1;
                enterMap(46, 5, 9);
            }
            playSound(7);
        } else if (result == 2) {
            waitingInput = false;
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
            // This checks storyProgress before the increment below, so it fires when the script
            // finishes at progress 3.
            if (storyProgress == 3) {
                gameData.setAttribute(0, 50, 0);
                gameData.setFlag(0, true);
                gameData.updateStats(0);
                gameData.role.skillLevels[0] = 7;
            }
            resumeGame();
            pendingSave = true;
            if (!replaying) {
                storyProgress++;
                savePoint = storyProgress;
            }
            showSaveHint = true;
        } else if (result == 3) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].typeId == 88) {
                    sprites[i].visible = false;
                }
            }
            dialogShown = false;
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
            if (!replaying) {
                if (storyProgress == 0) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    // storyProgress is raised before the call, so the next cartoon is loaded, e.g.
                    // progress 0 loads cartoon 1 and enters map 0. Returning here skips the
                    // replaying reset at the end, which loadCartoon has already done.
                    loadCartoon(storyProgress);
                    enterMap(0, 8, 6);
                    return;
                }
                if (storyProgress == 1) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(1, 8, 6);
                    return;
                }
                if (storyProgress == 2) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(7, 8, 6);
                    return;
                }
                if (storyProgress == 4) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(2, 8, 6);
                    return;
                }
                if (storyProgress == 5) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(2, 8, 6);
                    return;
                }
                if (storyProgress == 9) {
                    storyProgress++;
                    waitingInput = false;
                    // Progress 9 loads its cartoon without changing the map.
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    return;
                }
                if (storyProgress == 11) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(12, 8, 6);
                    return;
                }
                if (storyProgress == 12) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(8, 8, 6);
                    return;
                }
                if (storyProgress == 13) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(12, 8, 6);
                    return;
                }
                if (storyProgress == 16) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(7, 8, 6);
                    return;
                }
                if (storyProgress == 21) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(17, 8, 6);
                    return;
                }
                if (storyProgress == 27) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(24, 8, 6);
                    return;
                }
                if (storyProgress == 28) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(58, 8, 6);
                    return;
                }
                if (storyProgress == 34) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(25, 8, 6);
                    return;
                }
                if (storyProgress == 35) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(25, 8, 6);
                    return;
                }
                if (storyProgress == 42) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(28, 8, 6);
                    return;
                }
                if (storyProgress == 43) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(58, 8, 6);
                    return;
                }
                if (storyProgress == 44) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(28, 8, 6);
                    return;
                }
                if (storyProgress == 45) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(28, 8, 6);
                    return;
                }
                if (storyProgress == 52) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(48, 8, 6);
                    return;
                }
                if (storyProgress == 64) {
                    storyProgress++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(storyProgress);
                    enterMap(58, 8, 6);
                    return;
                }
                // At 65 storyProgress is not raised. The game switches to story screen 16 with
                // story text 10 instead of loading a cartoon.
                if (storyProgress == 65) {
                    waitingInput = false;
                    fadeState = 1;
                    storyId = 10;
                    changeSubState(16);
                    storyOffset = 0;
                    return;
                }
            }
        } else if (result == 4) {
            // Column 3 of the current command selects the task update: 0 adds one to the progress,
            // 2 sets it to the task's target. Column 2 is the task index. scriptStep must still
            // point at the calling command, so this runs before scriptStep is reset below.
            if (script[scriptStep][3] == 0) {
                taskProgress[script[scriptStep][2]][0]++;
                updateTask(script[scriptStep][2], taskProgress[script[scriptStep][2]][0]);
            } else if (script[scriptStep][3] == 2) {
                taskProgress[script[scriptStep][2]][0] = tasks[script[scriptStep][2]].target;
                updateTask(script[scriptStep][2], taskProgress[script[scriptStep][2]][0]);
            }
            refreshTasks();
            // Only two task updates request a save: mode 0 on task 1 (save point 0) and mode 1 on
            // task 2 (save point 1).
            if (script[scriptStep][3] == 0 && script[scriptStep][2] == 1) {
                pendingSave = true;
                showSaveHint = true;
                savePoint = 0;
            }
            if (script[scriptStep][3] == 1 && script[scriptStep][2] == 2) {
                pendingSave = true;
                showSaveHint = true;
                savePoint = 1;
            }
            waitingInput = false;
            dialogShown = false;
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
            resumeGame();
        } else if (result == 5) {
            resumeGame();
            waitingInput = false;
            dialogShown = false;
            scriptRunning = false;
            inputLocked = false;
            scriptStep = 0;
        }
        // Cleared here so that the next script counts as a story script unless runScript sets it
        // again.
        replaying = false;
    }

    private void releaseCamera() {
        cameraFocused = false;
        focusTileX = 0;
        focusTileY = 0;
        // Camera speed 4 is the normal follow speed. focusCamera raises it to 16.
        player.cameraSpeedX = 4;
        player.cameraSpeedY = 4;
    }

    private void focusCamera(int typeId) {
        // Focusing acts only once until releaseCamera runs. Calling it again while focused does
        // nothing.
        if (!cameraFocused) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].typeId == typeId) {
                    // Sprite position is converted to tile coordinates by integer division, e.g.
                    // posX 100 with tileSize 16 gives tile 6. Only the first sprite of the type is
                    // used. If none matches, the tiles keep their previous values.
                    focusTileX = sprites[i].posX / tileSize;
                    focusTileY = sprites[i].posY / tileSize;
                    break;
                }
            }
            cameraFocused = true;
            player.cameraSpeedX = 16;
            player.cameraSpeedY = 16;
            // Player input stays locked while the camera is focused.
            inputLocked = true;
            return;
        }
    }

    public final void changeSubState(int state) {
        // Every sub-state starts with its timer at zero, including states that have no setup
        // below.
        stateTimer = 0;
        switch (state) {
            case 11:
                if (menuScreen != null) {
                    menuScreen = null;
                }
                inputLocked = false;
                break;
            case 12:
                menuScreen = new MenuScreen(this);
                break;
            case 13:
                {
                    initMenu();
                    menuScroll = 0;
                    menuCursor = 0;
                    break;
                }
            case 14:
                // Frame and background images are loaded only on first entry and then kept.
                if (frameImages == null) {
                    frameImages = new Image[3];
                    for (int i = 0; i < frameImages.length; i++) {
                        frameImages[i] = Util.loadImage("/ui/dk" + i + ".png");
                    }
                }
                if (backgroundImages == null) {
                    backgroundImages = new Image[3];
                    for (int i = 0; i < backgroundImages.length; i++) {
                        backgroundImages[i] = Util.loadImage("/ui/bj" + i + ".png");
                    }
                }
                tipLines = null;
                if (tipText != null) {
                    // Tip text is wrapped to the screen width minus 96, which is 224 at the
                    // default 320. The raw text is then dropped, so it must be set again before
                    // each entry.
                    tipLines = Util.wrapText(tipText, screenWidth - 96);
                }
                tipText = null;
                inputLocked = false;
                break;
            case 15:
                rewardIndex = 0;
                rewardList = null;
                rewardList = new RewardList(rewardListId);
                break;
            case 16:
                storyPage = 0;
                storyLines = null;
                // Story text is wrapped to the screen width minus 20, which is 300 at the default
                // width.
                storyLines = Util.wrapText(Util.readText("/say/story" + storyId + ".say", 0),
                        screenWidth - 20);
                inputLocked = false;
                break;
            case 17:
                inputLocked = false;
                break;
            case 18:
                tipLines = null;
                if (tipText != null) {
                    tipLines = Util.wrapText(tipText, screenWidth - 96);
                }
                tipText = null;
                break;
            case 19:
                inputLocked = false;
                tipText = null;
                // Message type 11 shows a different prompt until the game is activated. Every
                // other type uses its entry in SMS_TEXTS.
                if (smsType == 11) {
                    if (!activated) {
                        tipText = "\u5173\u5361\u6fc0\u6d3b\u524d\uff0c\u590d\u6d3b\u529f\u80fd\u514d\u8d39\u4f53\u9a8c\uff0c\u786e\u5b9a\u590d\u6d3b\uff1f\uff1f\uff1f";
                    } else {
                        tipText = SMS_TEXTS[smsType];
                    }
                    System.out.println(activated + " SMSbegin");
                } else {
                    tipText = SMS_TEXTS[smsType];
                }
                smsLines = null;
                smsLines = Util.wrapText(tipText, screenWidth - 30);
                // smsState becomes 1 once the count for this type has reached its limit, and 0
                // otherwise.
                if (smsCounts[smsType] >= SMS_LIMITS[smsType]) {
                    smsState = 1;
                    break;
                }
                smsState = 0;
                break;
            case 30:
                statusPage = 0;
                // The status screen reuses frameImages, which hold images only after sub-state 14
                // has been entered.
                statusScreen = new StatusScreen(this, frameImages, portraitImage, player.stats);
                break;
            case 31:
                itemScreen = new ItemScreen(this, frameImages, iconImage);
                break;
            default:
                break;
        }
        // The new sub-state is stored only after its setup has run.
        subState = state;
    }

    private void moveSprite(int typeId, int posX, int posY) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].typeId == typeId) {
                sprites[i].posX = posX;
                sprites[i].posY = posY;
            }
        }
        // The script advances once per call, however many sprites were moved.
        if (scriptRunning) {
            scriptStep++;
        }
    }
}
