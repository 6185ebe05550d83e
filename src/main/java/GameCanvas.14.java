import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean paused = false;
    private int tick = 0;
    private int frameCounter;
    private static int loadStep = 0;
    private int frame;
    private static int selectedIndex = -1;
    private static int actionCounter = 0;
    static boolean actionPressed = false;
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
    private int dialogMode;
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
    private ItemScreen cardScreen;
    private StatusScreen loadScreen;
    public static int subState = 0;
    private MenuScreen menuScreen;
    public Image[] backgroundImages;
    public Image[] frameImages;
    public Image portraitImage;
    private Image iconImage;
    private RewardList hero;
    private int levelIndex;
    private int buyCount;
    int collectedCount;
    private boolean[] collected;
    private int[][] eventTable;
    private boolean eventRunning;
    private boolean waitingInput;
    private boolean animStarted;
    private int lastAnimType;
    private boolean replaying;
    private boolean autoPlay;
    private int stepCount;
    private boolean cameraFocused;
    private int focusTileX;
    private int focusTileY;
    private String[] helpLines;
    private String message;
    private int messageTimer;
    private boolean messageShown;
    public int currentMap;
    private int battleStep;
    private int storyOffset;
    Task[] tasks;
    private int[][] taskProgress;
    private String[] eventLog;
    private int chapterLocked;
    static int currentChapter = 0;
    private static final String[] chapterTitles;
    private static int[] chapterStars;
    private static final int[] chapterStarCost;
    public boolean isTouchEnabled;

    // Hands out the current reward on key press and moves on to the next one.
    private void updateRewards() {
        if (actionPressed) {
            clearKeys();
            // Column 0 of a rewards row indexes rewardTable. That table's column 0 is the kind: 0
            // money, 1 item or skill, 2 equipment, 3 points. Column 1 of the rewards row is the
            // amount.
            if (GameData.rewardTable[hero.rewards[buyCount][0]][0] == 0) {
                if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 0) {
                    // Money is paid in units. Table value 0 gives 50 per unit and value 1 gives
                    // 100 per unit, so 3 units of value 1 add 300.
                    gameData.money += hero.rewards[buyCount][1] * 50;
                } else if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 1) {
                    gameData.money += hero.rewards[buyCount][1] * 100;
                }
            } else if (GameData.rewardTable[hero.rewards[buyCount][0]][0] == 1) {
                // Item ids 16 to 19 raise skillLevels 0 to 3 by one, capped at 7. Any other id is
                // added as an item.
                if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 16) {
                    if (gameData.role.skillLevels[0] < 7) {
                        gameData.role.skillLevels[0]++;
                    }
                } else if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 17) {
                    if (gameData.role.skillLevels[1] < 7) {
                        gameData.role.skillLevels[1]++;
                    }
                } else if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 18) {
                    if (gameData.role.skillLevels[2] < 7) {
                        gameData.role.skillLevels[2]++;
                    }
                } else if (GameData.rewardTable[hero.rewards[buyCount][0]][1] == 19) {
                    if (gameData.role.skillLevels[3] < 7) {
                        gameData.role.skillLevels[3]++;
                    }
                } else {
                    gameData.role.addItem(GameData.rewardTable[hero.rewards[buyCount][0]][1], hero.rewards[buyCount][1]);
                }
            } else if (GameData.rewardTable[hero.rewards[buyCount][0]][0] == 2) {
                gameData.role.addEquipment(GameData.rewardTable[hero.rewards[buyCount][0]][1], 0, hero.rewards[buyCount][1]);
                // Equipment ids 18 to 35 map to collected slots 0 to 17. Each slot counts toward
                // collectedCount only the first time.
                for (int i = 0; i < 18; i++) {
                    if (i + 18 == GameData.rewardTable[hero.rewards[buyCount][0]][1] && !collected[i]) {
                        collectedCount++;
                        collected[i] = true;
                    }
                }
            } else if (GameData.rewardTable[hero.rewards[buyCount][0]][0] == 3) {
                gameData.points += hero.rewards[buyCount][1];
            }
            buyCount++;
            // After the last slot has been handed out, the screen returns to sub-state 11.
            if (buyCount > hero.slots.length - 1) {
                changeSubState(11);
            }
        }
    }

    private void endWait() {
        waitingInput = false;
        // The eventTable step advances only while a eventTable runs. A wait ended outside a eventTable changes
        // nothing else.
        if (autoPlay) {
            stepCount++;
            actionCounter = 0;
        }
    }

    private void endTip() {
        messageShown = false;
        // The step advances only while a eventTable runs, and the tip timer is cleared for the next
        // tip.
        if (autoPlay) {
            stepCount++;
            messageTimer = 0;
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
                // A non-blocking start advances the eventTable right away. A blocking start leaves
                // stepCount unchanged here.
                if (!blocking && autoPlay) {
                    stepCount++;
                }
            }
        }
    }

    private void stopScript() {
        autoPlay = false;
        stepCount = 0;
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
                // "~a,b,c,d|"; for example "<2>~1,2,3,4|~5,6,7,8|" yields eventTable
                // {{1,2,3,4},{5,6,7,8}}.
                bs[0] -= 10;
                if (new String(bs).equals(">")) {
                    readingCount = 0;
                    readingRows = 1;
                    try {
                        rowCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e1) {}
                    // The row count is known only at '>', so the eventTable array is created here.
                    // Every row has exactly four columns.
                    eventTable = new int[rowCount][4];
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
                        eventTable[row][column] = Integer.parseInt(buffer.toString());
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
                            eventTable[row][column++] = Integer.parseInt(buffer.toString());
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
        autoPlay = true;
        replaying = false;
        stepCount = 0;
        clearKeys();
    }

    private void runScript(int[][] commands) {
        scriptFromFile = false;
        hideDialog();
        dialogShown = false;
        // replaying must be set before the eventTable starts so that finishScript leaves currentMap
        // alone. stopScript does not touch it.
        replaying = true;
        stopScript();
        eventTable = new int[commands.length][4];
        for (int i = 0; i < eventTable.length; i++) {
            for (int c = 0; c < eventTable[i].length; c++) {
                // Only the first four entries of each command are copied, so every command needs
                // at least four.
                eventTable[i][c] = commands[i][c];
            }
        }
        autoPlay = true;
        stepCount = 0;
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
            autoPlay = false;
            paused = false;
            stepCount = 0;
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
            autoPlay = false;
            paused = false;
            stepCount = 0;
            // A replayed eventTable (runScript) never advances currentMap. Only a eventTable loaded
            // with loadCartoon does.
            if (!replaying) {
                currentMap++;
            }
            // Reaching progress 3 equips the starting gear in all five slots of character 0 and
            // recomputes its stats.
            if (currentMap == 3) {
                gameData.equip(0, 0, 36, 0);
                gameData.equip(0, 1, 0, 0);
                gameData.equip(0, 2, 9, 0);
                gameData.equip(0, 3, 18, 0);
                gameData.equip(0, 4, 27, 0);
                gameData.updateStats(0);
                System.out.println("\u7ed9\u521d\u59cb\u5316\u88c5\u5907");
            }
            // Reaching progress 54 moves straight to map 46.
            if (currentMap == 54) {
                waitingInput = false;
                fadeState = 1;
                enterMap(46, 5, 9);
            }
            playSound(7);
        } else if (result == 2) {
            waitingInput = false;
            autoPlay = false;
            paused = false;
            stepCount = 0;
            // This checks currentMap before the increment below, so it fires when the eventTable
            // finishes at progress 3.
            if (currentMap == 3) {
                gameData.setAttribute(0, 50, 0);
                gameData.setFlag(0, true);
                gameData.updateStats(0);
                gameData.role.skillLevels[0] = 7;
            }
            resumeGame();
            pendingSave = true;
            if (!replaying) {
                currentMap++;
                savePoint = currentMap;
            }
            showSaveHint = true;
        } else if (result == 3) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].typeId == 88) {
                    sprites[i].visible = false;
                }
            }
            dialogShown = false;
            autoPlay = false;
            paused = false;
            stepCount = 0;
            if (!replaying) {
                if (currentMap == 0) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    // currentMap is raised before the call, so the next cartoon is loaded, e.g.
                    // progress 0 loads cartoon 1 and enters map 0. Returning here skips the
                    // replaying reset at the end, which loadCartoon has already done.
                    loadCartoon(currentMap);
                    enterMap(0, 8, 6);
                    return;
                }
                if (currentMap == 1) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(1, 8, 6);
                    return;
                }
                if (currentMap == 2) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(7, 8, 6);
                    return;
                }
                if (currentMap == 4) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(2, 8, 6);
                    return;
                }
                if (currentMap == 5) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(2, 8, 6);
                    return;
                }
                if (currentMap == 9) {
                    currentMap++;
                    waitingInput = false;
                    // Progress 9 loads its cartoon without changing the map.
                    fadeState = 1;
                    loadCartoon(currentMap);
                    return;
                }
                if (currentMap == 11) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(12, 8, 6);
                    return;
                }
                if (currentMap == 12) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(8, 8, 6);
                    return;
                }
                if (currentMap == 13) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(12, 8, 6);
                    return;
                }
                if (currentMap == 16) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(7, 8, 6);
                    return;
                }
                if (currentMap == 21) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(17, 8, 6);
                    return;
                }
                if (currentMap == 27) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(24, 8, 6);
                    return;
                }
                if (currentMap == 28) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(58, 8, 6);
                    return;
                }
                if (currentMap == 34) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(25, 8, 6);
                    return;
                }
                if (currentMap == 35) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(25, 8, 6);
                    return;
                }
                if (currentMap == 42) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(28, 8, 6);
                    return;
                }
                if (currentMap == 43) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(58, 8, 6);
                    return;
                }
                if (currentMap == 44) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(28, 8, 6);
                    return;
                }
                if (currentMap == 45) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(28, 8, 6);
                    return;
                }
                if (currentMap == 52) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(48, 8, 6);
                    return;
                }
                if (currentMap == 64) {
                    currentMap++;
                    waitingInput = false;
                    fadeState = 1;
                    loadCartoon(currentMap);
                    enterMap(58, 8, 6);
                    return;
                }
                // At 65 currentMap is not raised. The game switches to story screen 16 with
                // story text 10 instead of loading a cartoon.
                if (currentMap == 65) {
                    waitingInput = false;
                    fadeState = 1;
                    battleStep = 10;
                    changeSubState(16);
                    storyOffset = 0;
                    return;
                }
            }
        } else if (result == 4) {
            // Column 3 of the current command selects the task update: 0 adds one to the progress,
            // 2 sets it to the task's target. Column 2 is the task index. stepCount must still
            // point at the calling command, so this runs before stepCount is reset below.
            if (eventTable[stepCount][3] == 0) {
                taskProgress[eventTable[stepCount][2]][0]++;
                updateTask(eventTable[stepCount][2], taskProgress[eventTable[stepCount][2]][0]);
            } else if (eventTable[stepCount][3] == 2) {
                taskProgress[eventTable[stepCount][2]][0] = tasks[eventTable[stepCount][2]].target;
                updateTask(eventTable[stepCount][2], taskProgress[eventTable[stepCount][2]][0]);
            }
            refreshTasks();
            // Only two task updates request a save: mode 0 on task 1 (save point 0) and mode 1 on
            // task 2 (save point 1).
            if (eventTable[stepCount][3] == 0 && eventTable[stepCount][2] == 1) {
                pendingSave = true;
                showSaveHint = true;
                savePoint = 0;
            }
            if (eventTable[stepCount][3] == 1 && eventTable[stepCount][2] == 2) {
                pendingSave = true;
                showSaveHint = true;
                savePoint = 1;
            }
            waitingInput = false;
            dialogShown = false;
            autoPlay = false;
            paused = false;
            stepCount = 0;
            resumeGame();
        } else if (result == 5) {
            resumeGame();
            waitingInput = false;
            dialogShown = false;
            autoPlay = false;
            paused = false;
            stepCount = 0;
        }
        // Cleared here so that the next eventTable counts as a story eventTable unless runScript sets it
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
            paused = true;
            return;
        }
    }

    public final void changeSubState(int state) {
        // Every sub-state starts with its timer at zero, including states that have no setup
        // below.
        actionCounter = 0;
        switch (state) {
            case 11:
                if (menuScreen != null) {
                    menuScreen = null;
                }
                paused = false;
                break;
            case 12:
                menuScreen = new MenuScreen(this);
                break;
            case 13:
                {
                    initMenu();
                    dialogMode = 0;
                    frameCounter = 0;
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
                helpLines = null;
                if (message != null) {
                    // Tip text is wrapped to the screen width minus 96, which is 224 at the
                    // default 320. The raw text is then dropped, so it must be set again before
                    // each entry.
                    helpLines = Util.wrapText(message, screenWidth - 96);
                }
                message = null;
                paused = false;
                break;
            case 15:
                buyCount = 0;
                hero = null;
                hero = new RewardList(levelIndex);
                break;
            case 16:
                storyPage = 0;
                storyLines = null;
                // Story text is wrapped to the screen width minus 20, which is 300 at the default
                // width.
                storyLines = Util.wrapText(Util.readText("/say/story" + battleStep + ".say", 0),
                        screenWidth - 20);
                paused = false;
                break;
            case 17:
                paused = false;
                break;
            case 18:
                helpLines = null;
                if (message != null) {
                    helpLines = Util.wrapText(message, screenWidth - 96);
                }
                message = null;
                break;
            case 19:
                paused = false;
                message = null;
                // Message type 11 shows a different prompt until the game is isTouchEnabled. Every
                // other type uses its entry in chapterTitles.
                if (currentChapter == 11) {
                    if (!isTouchEnabled) {
                        message = "\u5173\u5361\u6fc0\u6d3b\u524d\uff0c\u590d\u6d3b\u529f\u80fd\u514d\u8d39\u4f53\u9a8c\uff0c\u786e\u5b9a\u590d\u6d3b\uff1f\uff1f\uff1f";
                    } else {
                        message = chapterTitles[currentChapter];
                    }
                    System.out.println(isTouchEnabled + " SMSbegin");
                } else {
                    message = chapterTitles[currentChapter];
                }
                eventLog = null;
                eventLog = Util.wrapText(message, screenWidth - 30);
                // chapterLocked becomes 1 once the count for this type has reached its limit, and 0
                // otherwise.
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    chapterLocked = 1;
                    break;
                }
                chapterLocked = 0;
                break;
            case 30:
                subState = 0;
                // The status screen reuses frameImages, which hold images only after sub-state 14
                // has been entered.
                loadScreen = new StatusScreen(this, frameImages, portraitImage, player.stats);
                break;
            case 31:
                cardScreen = new ItemScreen(this, frameImages, iconImage);
                break;
            default:
                break;
        }
        // The new sub-state is stored only after its setup has run.
        selectedIndex = state;
    }

    private void moveSprite(int typeId, int posX, int posY) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].typeId == typeId) {
                sprites[i].posX = posX;
                sprites[i].posY = posY;
            }
        }
        // The eventTable advances once per call, however many sprites were moved.
        if (autoPlay) {
            stepCount++;
        }
    }
}
