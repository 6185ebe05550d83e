import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean paused = false;
    private int lineOffset = 0;
    private int counter = 0;
    public int mapId;
    private static int frameCounter = 0;
    private int animFrame;
    private static int selectedIndex = -1;
    private Thread gameThread;
    static boolean actionPressed = false;
    static boolean menuPressed = false;
    static boolean auxPressed = false;
    static boolean dirDownHeld = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    private int spriteCount;
    private static int cameraY2;
    private Sprite player;
    private Sprite[] sprites;
    private Effect[] effects;
    private SceneItem[] sceneItems;
    private static Image[] battleImages = null;
    private Sprite battleCursor;
    Image backgroundImage;
    private int battleTurn;
    static int bossFight = 0;
    private int cameraX;
    private int cameraY;
    private int curDirection;
    private boolean chasing;
    private int chaseLimitX;
    private int bagIndex;
    private int chaseRange;
    private boolean inBattle;
    private int menuIndex;
    private boolean canSave;
    private String mapName;
    private Vector dialogs;
    private Vector dialogQueue;
    private int scrollOffset;
    private int scrollLimit;
    private int pageIndex;
    private boolean helpShown;
    private int itemIndex;
    private int dialogLine;
    private int dialogPage;
    private int waitTimer;
    private int fadeLevel;
    private int shakeTimer;
    private int flashTimer;
    private static int lastKey = -1;
    private int keyRepeat;
    GameData gameData;
    int loadProgress;
    static boolean soundOn = false;
    public static int gameMode = 0;
    public Image backgroundImage2;
    private boolean[][] collisionMap;
    private boolean hasAmulet;
    private boolean autoPlay;
    private int stepCount;
    private String message;
    public int currentMap;
    private SpriteSheet effectSprite;
    private int effectSize;
    private int battleStep;

    /**
     * stepCount advances only on a call where no sprite is moving.
     */
    private void checkIdle() {
        boolean flag = false;
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].moving) {
                flag = true;
            }
        if (!flag) {
            stepCount++;
        }
    }

    /**
     * Slot 0 is read as the player sprite.
     */
    private void savePlayerPos() {
        GameData.roleInit[0] = sprites[0].posX;
        GameData.roleInit[1] = sprites[0].posY;
        GameData.roleInit[2] = sprites[0].actionId;
    }

    // clear
    private void clearMoveState() {
        chasing = false;
        chaseLimitX = 0;
        bagIndex = 0;
        chaseRange = 0;
    }

    /**
     * i selects one key flag from 0..3; other values set none. The player's current position is
     * kept as the start.
     */
    private void startMove(int i, int j) {
        chaseLimitX = player.posX;
        bagIndex = player.posY;
        chaseRange = j;
        paused = true;
        chasing = true;
        if (i == 0)
            auxPressed = true;
        if (i == 1)
            dirDownHeld = true;
        if (i == 2)
            upPressed = true;
        if (i == 3)
            downPressed = true;
    }

    /**
     * Only sprites of the group that are not already moving take the command. Their start position
     * is recorded so the distance is measured from there. Under autoPlay, stepCount gains one per
     * sprite started.
     */
    private void moveGroup(int group, int moveV, int moveU, boolean flag) {
        inBattle = false;
        canSave = false;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if ((sprites[i].groupId == group) && !sprites[i].moving) {
                sprites[i].fixedMove = false;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                paused = true;
                sprites[i].smoothMove = flag;
                sprites[i].moveDistance = moveV;
                sprites[i].moveSpeed = moveU;
                sprites[i].moving = true;
                if (autoPlay)
                    stepCount++;
            }
        }
    }

    /**
     * Unlike moveGroup, the movement is always smooth and marks inBattle and canSave.
     * centerOnEntityType runs once for each sprite started.
     */
    private void moveBattleGroup(int group, int moveV, int moveU) {
        inBattle = true;
        canSave = true;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if ((sprites[i].groupId == group) && !sprites[i].moving) {
                sprites[i].fixedMove = false;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                centerOnEntityType(group);
                sprites[i].moveDistance = moveV;
                sprites[i].moveSpeed = moveU;
                sprites[i].smoothMove = true;
                paused = true;
                sprites[i].moving = true;
                if (autoPlay)
                    stepCount++;
            }
        }
    }

    /**
     * Same as moveGroup but with fixedMove set, and smoothMove always off.
     */
    private void moveGroupFixed(int group, int moveV, int moveU, boolean flag) {
        inBattle = false;
        canSave = false;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if (sprites[i].groupId == group && !sprites[i].moving) {
                sprites[i].fixedMove = true;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                sprites[i].smoothMove = false;
                sprites[i].moveDistance = moveV;
                sprites[i].moveSpeed = moveU;
                paused = true;
                sprites[i].moving = true;
                if (autoPlay)
                    stepCount++;
            }
        }
    }

    /**
     * Mode 1 hides and mode 0 shows; other modes change nothing. Under autoPlay, stepCount rises
     * once per call even if no sprite matched.
     */
    private void setGroupVisible(int group, int mode) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if (sprites[i].groupId == group) {
                if (mode == 1) {
                    sprites[i].visible = false;
                }
                if (mode == 0) {
                    sprites[i].visible = true;
                }
            }
        }
        if (autoPlay)
            stepCount++;
    }

    private void updateSpriteFacing(Sprite sprite, int direction) {
        // The step is reset to 4 pixels on both axes on every call.
        sprite.stepX = 4; sprite.stepY = 4;
        // The vertical test uses a point 30 pixels above screenY.
        int spriteX = sprite.screenX, spriteY = sprite.screenY - 30;
        int screenMidX = screenWidth >> 1, screenMidY = screenHeight >> 1;

        // The view may only scroll when the sprite has passed the screen centre in that direction
        boolean beyondBoundary = false;
        if (direction == 3) beyondBoundary = spriteX < screenMidX;
        else if (direction == 2) beyondBoundary = spriteX > screenMidX;
        else if (direction == 1) beyondBoundary = spriteY < screenMidY;
        else if (direction == 0) beyondBoundary = spriteY > screenMidY;
        // After negation this is true when the sprite is at or past the centre toward its
        // direction. For example, with direction 2, spriteX 170 and width 320, 170 > 160 gives
        // true.
        beyondBoundary = !beyondBoundary;

        if (beyondBoundary) {
            // When clampScroll allows it, the sprite shifts instead of walking. Otherwise it
            // walks, kept inside the screen.
            if (clampScroll(direction, sprite.stepX, sprite.stepY))
                sprite.shift(direction);
            else
                sprite.walk(direction, 0, 0, screenWidth, screenHeight);
        }  else
            sprite.walk(direction, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The message is stored before the substate change so sub-state 14 sees it.
     */
    private void setMessage(String message_t) {
        message = message_t;
        changeSubState(14);
    }

    private void loadSceneObjects(boolean reset) {
        System.out.println(GameData.roleInit[2] + "  ROLE.r_init[2]");
        // The player is added before any scene record, right after spriteCount was reset to 0.
        addPlayerSprite(1, GameData.roleInit[2], GameData.roleInit[0], GameData.roleInit[1], reset);
        // Converts pixels to 16-pixel tiles. For example, 200 becomes 12, and the remainder is
        // dropped.
        this.lineOffset = GameData.roleInit[0] / 16;
        counter = GameData.roleInit[1] / 16;
        // Counts only type 2 records, in file order. It is the second index into collisionMap.
        int spriteCounter = 0;
        // Scene records store coordinates as two 7-bit bytes: (high << 7) + low
        for (int i = 0; i < dialogs.size(); i++) {
            String string = (String) dialogs.elementAt(i);
            SpriteSheet spriteSheet = null;
            int props[] = (int[]) (int[]) dialogQueue.elementAt(i);
            if (props[0] == 0) {
                // Two 7-bit bytes give 0..16383. For example, high 3 and low 20 give (3 << 7) + 20
                // = 404.
                int j2 = (props[1] << 7) + props[2];
                int i3 = (props[3] << 7) + props[4];
                spriteSheet = new SpriteSheet((new StringBuffer()).append("/scene/").append(string).append(".sprite").toString(), (new StringBuffer()).append("/scene/").append(string).append(".png").toString());
                Sprite sprite = new Sprite(spriteSheet);
                sprite.posX = j2;
                sprite.posY = i3;
                sprite.setAction(props[5]);
                sprite.visible = true;
                sprite.index = spriteCount;
                sprites[spriteCount++] = sprite;
            }
            if (props[0] == 1) {
                int effectType = props[5];
                int xPos = (props[1] << 7) + props[2];
                int yPos = (props[3] << 7) + props[4];

                spriteSheet = new SpriteSheet((new StringBuffer()).append("/scene/").append(string).append(".sprite").toString(), (new StringBuffer()).append("/scene/").append(string).append(".png").toString());
                Effect eff = new Effect(spriteSheet, effectType);
                eff.x = xPos;
                eff.y = yPos;
                eff.setAction(effectType);
                eff.visible = true;
                effects[cameraY2++] = eff;
            }
            if (props[0] == 2) {
                System.out.println(mapId + "  num " + spriteCounter);
                // collisionMap is allocated as [61][5] in loadLevel. This needs mapId below 61 and
                // at most five type 2 records per map.
                if (collisionMap[mapId][spriteCounter]) {
                    int i1 = (props[1] << 7) + props[2];
                    int l2 = (props[3] << 7) + props[4];
                    addSceneSprite(string, i1, l2, 1, props[6]);
                } else {
                    int j1 = (props[1] << 7) + props[2];
                    int i2 = (props[3] << 7) + props[4];
                    addSceneSprite(string, j1, i2, 0, props[6]);
                }
                spriteCounter++;
            }
            if (props[0] == 3) {
                // The high byte is shifted here and the low byte added at assignment. The path
                // coordinates below are split the same way.
                int i3 = props[1] << 7;
                int yPosition = props[2];
                int yPos = (props[3] << 7) + props[4];
                int k2 = props[5];
                int i4 = props[7];
                int j4 = props[8] << 7;
                int k4 = props[9];
                int l4 = props[10] << 7;
                int move = props[11];
                spriteSheet = new SpriteSheet((new StringBuffer()).append("/scene/").append(string).append(".sprite").toString(), (new StringBuffer()).append("/scene/").append(string).append(".png").toString());
                Sprite sprite1 = new Sprite(spriteSheet);
                sprite1.groupId = 64;
                sprite1.posX = i3 + yPosition;
                sprite1.posY = yPos;
                sprite1.pathMode = i4;
                sprite1.pathX = j4 + k4;
                sprite1.pathY = l4 + move;
                sprite1.setAction(k2);
                sprite1.visible = true;
                sprite1.triggerId = props[6];
                sprite1.index = spriteCount;
                sprites[spriteCount++] = sprite1;
            }
            // In type 4 records, group 63 goes to addNpc. Groups 0 and 1 create nothing. Any other
            // value becomes a sprite with that group.
            if (props[0] == 4)
                if (props[6] == 63) {
                    int i5 = (props[1] << 7) + props[2];
                    int j5 = (props[3] << 7) + props[4];
                    addNpc(string, i5, j5, props[5], props[6], props[7]);
                } else if (props[6] != 1 && props[6] != 0) {
                    int k5 = (props[1] << 7) + props[2];
                    int l5 = (props[3] << 7) + props[4];
                    spriteSheet = new SpriteSheet((new StringBuffer()).append("/npc/").append(string).append(".sprite").toString(), (new StringBuffer()).append("/npc/").append(string).append(".png").toString());
                    Sprite sprite2 = new Sprite(props[6], spriteSheet);
                    sprite2.posX = k5;
                    sprite2.posY = l5;
                    sprite2.homeX = k5;
                    sprite2.homeY = l5;
                    sprite2.setAction(props[5]);
                    // Groups 88 and 56 are shown only when props[7] equals currentMap, and are
                    // never talkable. Other groups are shown and talkable only when props[7] is 0.
                    if (sprite2.groupId == 88)
                        if (props[7] == currentMap) {
                            sprite2.visible = true;
                            sprite2.talkable = false;
                        } else {
                            sprite2.visible = false;
                            sprite2.talkable = false;
                        }
                    else if (sprite2.groupId == 56)
                        if (props[7] == currentMap) {
                            sprite2.visible = true;
                            sprite2.talkable = false;
                        } else {
                            sprite2.visible = false;
                            sprite2.talkable = false;
                        }
                    else if (props[7] == 0) {
                        sprite2.visible = true;
                        sprite2.talkable = true;
                    } else {
                        sprite2.visible = false;
                        sprite2.talkable = false;
                    }
                    sprite2.index = spriteCount;
                    sprites[spriteCount++] = sprite2;
                }
        }
    }

    private void loadLevel() {
        try {
            // paused stays true for the whole load and is cleared only at the end. If any step
            // throws, it stays true and changeState(8) is not reached.
            paused = true;
            bossFight = 0;
            battleTurn = 0;
            selectedIndex = 11;
            // Slots are nulled because every group method skips null entries. Leftovers from the
            // previous map would otherwise still respond.
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            spriteCount = 0;
            for (int j = 0; j < effects.length; j++) {
                effects[j] = null;
            }
            cameraY2 = 0;
            // The effect sheet is loaded once and kept across maps.
            if (effectSprite == null) {
                effectSprite = new SpriteSheet((new StringBuffer()).append("/spr/").append("texiao").append(".sprite").toString(), (new StringBuffer()).append("/spr/").append("texiao").append(".png").toString());
            }
            refreshFrame();
            // This block runs once per set of helpShown and clears the flag first.
            if (helpShown) {
                helpShown = false;
                currentMap = 1;
                battleStep = 0;
                // Holds one flag per map and per type 2 record, read when scene objects are
                // loaded.
                collisionMap = new boolean[61][5];
                for (int k = 0; k < collisionMap.length; k++) {
                    for (int i2 = 0; i2 < collisionMap[k].length; i2++)
                        collisionMap[k][i2] = false;

                }

                resetChoice();
                canSave = false;
                moveGroup(0, 224, 224, Sprite.defaultMode);
                loadCartoon(currentMap);
                gameData = new GameData();
                initPageLayout();
            }
            battleImages = new Image[3];
            if (battleImages[0] == null) {
                battleImages[0] = ImageLoader.loadImage("/ui/b0.png");
            }
            if (battleImages[1] == null) {
                battleImages[1] = ImageLoader.loadImage("/ui/b1.png");
            }
            if (battleImages[2] == null) {
                battleImages[2] = ImageLoader.loadImage("/ui/bn.png");
            }
            refreshFrame();
            String s = "/map/";
            backgroundImage = ImageLoader.loadImage("/ui/st2.png");
            mapName = null;
            refreshFrame();
            dialogs = new Vector();
            dialogQueue = new Vector();
            readSceneFile((new StringBuffer()).append(s).append("map").append(mapId).append(".scene").toString());
            loadImages();
            refreshFrame();
            loadMap((new StringBuffer()).append(s).append(mapName).append(".map").toString());
            refreshFrame();
            battleCursor = null;
            // battleCursor exists only on map 70, and the branch below depends on that.
            if (mapId == 70) {
                SpriteSheet spriteSheet = new SpriteSheet("/battle/shouzhi.sprite", "/battle/shouzhi.png");
                battleCursor = new Sprite(spriteSheet, -1, 0, 0);
            }
            if (hasAmulet) {
                loadSceneObjects(false);
            } else {
                loadSceneObjects(autoPlay);
            }
            refreshFrame();
            int j1 = lineOffset;
            int k1 = counter;
            int l1 = j1;
            player = new Sprite(0);
            if (autoPlay) {
                drawAt(l1, k1);
            } else {
                walkTilesPadded(l1, k1);
            }
            // Off map 70 the player object takes slot 0's position. On map 70 the cursor takes the
            // player's position instead.
            if (mapId != 70) {
                player.posX = sprites[0].posX;
                player.posY = sprites[0].posY;
            } else {
                battleCursor.posX = player.posX;
                battleCursor.posY = player.posY;
            }
            player.facing = curDirection;
            // Folds 4..7 onto 0..3, so 6 becomes 2. Values above 7 stay above 3.
            if (player.facing > 3)
                player.facing -= 4;
            refreshFrame();
            effectSize = 0;
            mapName = null;
            refreshFrame();
            resetCursor();
            refreshFrame();
            spawnUnits();
            refreshFrame();
            paused = false;
            changeState(8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Scene file: a map name, then "<" records of a 5-byte object name and 12 bytes of properties
    private void readSceneFile(String filename) {
        // Class.getResourceAsStream returns null for a missing file, so the read throws into the
        // catch and no records are added.
        StringBuffer stringBuffer = null;
        byte abyte0[] = new byte[1];
        byte abyte1[] = new byte[5];
        byte abyte2[] = new byte[12];
        int ai[] = new int[12];
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
            boolean flag = true;
            // available() is taken as the whole file length. k counts bytes consumed, so the +5
            // and +12 below keep it in step with the block reads.
            int i = inputStream.available();
            stringBuffer = new StringBuffer();
            for (int k = 0; k < i; k++) {
                inputStream.read(abyte0);
                if ((new String(abyte0)).equals("<")) {
                    // Text before the first "<" becomes the map name. A "*" in that text throws
                    // away what was gathered so far. After the first record, bytes between records
                    // are dropped.
                    if (flag)
                        mapName = stringBuffer.toString();
                    inputStream.read(abyte1);
                    k += 5;
                    dialogs.addElement(new String(abyte1));
                    flag = false;
                    stringBuffer = new StringBuffer();
                    inputStream.read(abyte2);
                    for (int j1 = 0; j1 < abyte2.length; j1++)
                        ai[j1] = abyte2[j1];

                    k += 12;
                    dialogQueue.addElement(ai);
                    // Fresh arrays for each record are required because the Vectors keep
                    // references to them. Reusing one array would make every record share the last
                    // one's data.
                    abyte1 = new byte[5];
                    abyte2 = new byte[12];
                    ai = new int[12];
                }
                if (flag)
                    if ((new String(abyte0)).equals("*"))
                        stringBuffer = new StringBuffer();
                    else
                        stringBuffer.append(new String(abyte0));
            }

            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void enterMap(int targetMap, int calX, int calY) {
        changeState(7);
        mapId = targetMap;
        // Converts tiles to pixels, so tile 3 becomes 48. loadSceneObjects divides back by 16.
        GameData.roleInit[0] = calX << 4;
        GameData.roleInit[1] = calY << 4;
    }

    private static void drawClippedImage(Graphics g, Image img, int x, int y, int frame) {
        // Frames are 96x27 and stacked vertically. Frame 2 draws the image 54 pixels up, showing
        // rows 54..80.
        g.setClip(x, y, 96, 27);
        g.drawImage(img, x, y - (frame * 27), 0);
        // The clip is reset so later drawing is not confined to this frame.
        ImageLoader.resetClip(g);
    }
}
