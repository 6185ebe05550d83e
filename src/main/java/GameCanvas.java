import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas delivers paint and key callbacks on the display event thread. When run() executes on
 * gameThread, fields used by both, including the static flags below, are reached from two threads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean titleShown = false;
    /**
     * Both sizes are public and static, so any class can read or overwrite them. The 320 by 240
     * defaults last only until something assigns new values.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean paused = false;
    private String[] labels = null;
    private String[] creditsText = null;
    private int lineOffset = 0;
    private int counter = 0;
    private boolean soundEnabled;
    private int frameCounter;
    public int mapId;
    private int cursorPos;
    private static int frameCounter2 = 0;
    private int lineIndex;
    private String[] messages;
    private int cursor;
    /**
     * Starts at -1, so it differs from 0 and from every other non-negative value until the first
     * assignment.
     */
    static int currentState = -1;
    /**
     * Starts at -1 for the same reason as currentState: no non-negative selection matches it
     * before one is stored.
     */
    private static int selectedIndex = -1;
    private static int pendingOption = 0;
    private iApp midlet;
    private Thread gameThread;
    static boolean confirmPressed = false;
    static boolean autoPlay2 = false;
    static boolean actionPressed = false;
    static boolean auxPressed = false;
    static boolean dirDownHeld = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    private static boolean anyKeyPressed = false;
    private static boolean inBossFight = false;
    static boolean dialogOpen = false;
    static boolean debugMode = false;
    private static boolean autoMove = false;
    private int originX;
    private static int cameraY2;
    private static int cartoonIndex = 0;
    /**
     * This array is fixed at 100 slots, so an index of 100 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] sceneNames = new String[100];
    /**
     * The cache is static and also has 100 slots. Images kept here stay reachable, and keep their
     * memory, after this canvas is discarded.
     */
    private static Image[] cachedImages = new Image[100];
    private Sprite player;
    private Sprite[] sprites;
    private Effect[] effects;
    private Item[] items;
    public static Font font;
    public static int charWidth = 0;
    static int difficulty = 0;
    private Image[] menuIcons;
    private Menu commandBuilder;
    private String lastCommand;
    private static Image[] battleImages = null;
    private static Image background = null;
    private Image backgroundImage3;
    private static Image[] menuImages = null;
    private Image backgroundImage4;
    private Image overlayImage;
    private Image frameImage;
    private Image fhImage;
    private Sprite battleCursor;
    Image canvasImage;
    private boolean dimScreen;
    private static int fadeTimer;
    private int dialogMode;
    private int comboCount;
    static int fadeAlpha = 0;
    private int moveSpeed;
    private String[] storyLines;
    private String[] commandsB;
    int credits;
    private int bootStage;
    private int fadeTimer2;
    private Image[] cgImages;
    /**
     * Three entries, so any index into this table must lie in 0..2.
     */
    private static final String[] difficultyNames = {"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
    private int curDirection;
    private String[] menuOptions;
    private static boolean soundMuted = false;
    private static boolean dialogConfirmed = false;
    private boolean blocked;
    private boolean chasing;
    private int chaseLimitX;
    private int bagIndex;
    private int chaseRange;
    private boolean inBattle;
    private int battleTurn;
    private boolean canSave;
    private String lastMessage;
    private Vector dialogs;
    private Vector dialogQueue;
    private int pageSize;
    private boolean confirmPending;
    private int cameraX;
    private boolean hasMoreSubPages;
    private int cameraY;
    private int cursorX;
    private boolean keysEnabled;
    /**
     * A byte wraps from 127 to -128 when it goes past its top. A value counted up here turns
     * negative instead of growing.
     */
    private byte pulseValue;
    private boolean helpShown;
    private int cursorY;
    private int focusIndex;
    private boolean isBoss;
    private int chaseLimitY;
    private boolean isDead;
    private int scrollX;
    private int scrollY;
    private Image itemImage;
    private int layerCount;
    private boolean autoFight;
    private Image arrowImage;
    private Image backBuffer;
    private Graphics mainGraphics;
    private Graphics bufferGraphics;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int mp;
    /**
     * Tile values are Java bytes, so any value stored above 127 reads back negative. Mask it with
     * 0xFF before using it as an unsigned array index.
     */
    private byte[][][] layerTiles;
    /**
     * The same byte range applies here: stored values wrap into -128..127.
     */
    private byte[][][] collisionLayers;
    private int[][] collisionGrid;
    private int tileSize;
    private boolean bossAlive;
    private int chosenSlot;
    private int dashTimer;
    private int lastScrollX;
    private int bulletCount;
    /**
     * This field is static, so one Player is shared by every instance. A Player keeps device audio
     * resources until close() is called, so close the old one before replacing this reference.
     */
    private static Player bgmPlayer;
    /**
     * Starts at -1, a value no array index can take, so the first comparison against any valid
     * index always shows a change.
     */
    private static int currentBgm = -1;
    private int volume;
    private boolean isAttacking;
    private boolean isDead2;
    private boolean gameStarted;
    private int[] damageTable;
    GameData gameData;
    private Battle battle;
    private boolean canMove;
    private boolean canAttack;
    private boolean canSkip;
    private boolean canUseItem;
    int defaultLevel;
    private int criticalChance;
    private int[][] mapTiles;
    private boolean isAttacking2;
    static boolean bossFight = false;
    private int attackRange;
    private int[][] hitMap;
    private CardScreen cardScreen;
    private LoadScreen loadScreen;
    public static int subState = 0;
    public Image sameImage;
    public Image[] charImages;
    private Panel panel;
    public Image cursorImage;
    public Image[] backgroundImages;
    public Image[] attackImages;
    public Image[] frameImages;
    public SpriteSheet[] monsters;
    public Image[] bossImages;
    public Image[] portraitImages;
    public Image buttonNormal;
    public Image buttonPressed;
    public Image levelImage;
    public Image coinImage;
    public Image badgeImage;
    public Image blueTagImage;
    public Image heartIcon;
    public Image arrowImage2;
    public Image arrowSmallImage;
    public Image backgroundImage2;
    public Image[] npcImages;
    public Image[] armorImages;
    public Image doorImage;
    public Image chestImage;
    public Image[] skillCardImages;
    public Image[] bridgeImages;
    public Image[] questBannerImages;
    public Image[] monsterImages;
    public Image[] bossImages2;
    public Image[] equipIcons;
    public Image[] dialogImages;
    public Image formulaIcon;
    public Image[] cloudImages;
    public Image logoSmall;
    public Image menuBg;
    private Image dialogImage;
    boolean[] visited;
    public Image cursorPointer;
    private int enemyCount;
    private int hintIndex;
    boolean loadingDone;
    private Bag hero;
    private int levelIndex;
    private int buyCount;
    private boolean[][] collisionMap;
    int coins;
    private boolean[] flagsTable;
    private int[][] eventTable;
    private int animFrame;
    private boolean isMusicOn;
    private boolean inScene;
    private boolean dialogActive;
    private int bulletTimer;
    private int recoverAmount;
    private boolean isInvincible;
    private int rageLevel;
    private boolean hasShield;
    private int activeType;
    private boolean choiceYes;
    private boolean dialogActive2;
    private boolean hasAmulet;
    private boolean autoPlay;
    private int stepCount;
    private boolean cursorActive;
    private int cursorCellX;
    private int cursorCellY;
    /**
     * This field is final but has no initializer, so every constructor must assign it exactly once
     * or the class does not compile.
     */
    private final String[] hintTexts;
    private String[] helpLines;
    private String message;
    private int messageTimer;
    private boolean messageShown;
    public int currentMap;
    private int[] actionQueue;
    private SpriteSheet effectSprite;
    private int effectSize;
    private boolean bubbleVisible;
    private SpriteSheet flashSprite;
    private int battleStep;
    private int fadeLevel;
    private int deathCount2;
    private int animTimer;
    private String[] choiceLabels;
    private String choiceText;
    /**
     * Holds 61 names, so valid indexes run from 0 to 60. Lookups are by position, so inserting or
     * removing an entry moves every later name onto a different index.
     */
    private static final String[] mapNameTable = {"\u5c71\u6d1e", "\u67f3\u4e91\u5bb6", "\u67f3\u4e91\u5bb6\u5916\u9662",
            "\u67f3\u4e91\u5bb6\u91ce\u59162", "\u91ce\u5916\u5c71\u6d1e", "\u6c38\u548c\u53bf\u90ca\u59161",
            "\u6c38\u548c\u53bf\u90ca\u59162", "\u6c38\u548c\u53bf", "\u53bf\u8859\u5927\u5385", "\u79e6\u6717\u5bb6",
            "\u6c38\u548c\u53bf\u5ba2\u6808", "\u6c38\u548c\u53bf\u6742\u8d27\u5e97", "\u6c38\u548c\u53bf\u5927\u72621",
            "\u6c38\u548c\u53bf\u5927\u72622", "\u6c38\u548c\u53bf\u5927\u72623", "\u6c38\u548c\u53bf\u91ce\u59161",
            "\u6c38\u548c\u53bf\u91ce\u59162", "\u6c38\u548c\u53bf\u91ce\u59163", "\u6c38\u548c\u53bf\u91ce\u59164",
            "\u6c38\u548c\u53bf\u5c71\u6d1e1", "\u6c38\u548c\u53bf\u5c71\u6d1e2", "\u626c\u5dde\u8fd1\u90ca1",
            "\u626c\u5dde\u8fd1\u90ca2", "\u85cf\u6708\u5c71\u5e84\u5916\u56f4", "\u85cf\u6708\u5c71\u5e84\u5927\u5385",
            "\u85cf\u6708\u5c71\u5e84\u5bc6\u72621", "\u85cf\u6708\u5c71\u5e84\u5bc6\u72622",
            "\u85cf\u6708\u5c71\u5e84\u5bc6\u72623", "\u85cf\u6708\u5c71\u5e84\u5185\u5ba4", "\u626c\u5dde\u57ce\u5916",
            "\u626c\u5dde\u57ce", "\u626c\u5dde\u57ce2", "\u4e49\u4e91\u9556\u5c40",
            "\u626c\u5dde\u57ce\u6b66\u5668\u5e97", "\u626c\u5dde\u57ce\u6742\u8d27", "\u626c\u5dde\u57ce\u5ba2\u6808",
            "\u6b66\u5f53\u5c71\u4e0b1", "\u6b66\u5f53\u5c71\u4e0b2", "\u6b66\u5f53\u5c71\u4e0b3",
            "\u6b66\u5f53\u5c71\u5e7f\u573a", "\u6b66\u5f53\u5c71\u5927\u5385", "\u5929\u5c71", "\u5929\u5c71\u6d1e1",
            "\u5929\u5c71\u6d1e2", "\u76ca\u5dde\u8fd1\u90ca1", "\u76ca\u5dde\u8fd1\u90ca2",
            "\u76ca\u5dde\u8fd1\u90ca3", "\u76ca\u5dde\u8fd1\u90ca4", "\u76ca\u5dde\u8fd1\u90ca5", "\u76ca\u5dde\u57ce",
            "\u76ca\u5dde\u5e9c", "\u76ca\u5dde\u6742\u8d27\u5e97", "\u76ca\u5dde\u5ba2\u6808", "\u5343\u4fa0\u5c711",
            "\u5343\u4fa0\u5c712", "\u5343\u4fa0\u5c71\u6d1e1", "\u5343\u4fa0\u5c71\u6d1e2",
            "\u5343\u4fa0\u5c71\u6d1e3", "\u85cf\u6708\u5c71\u5e84\u5916\u9662", "\u6c38\u548c\u53bf2",
            "\u67f3\u4e91\u5bb6\u91ce\u59161"};
    LevelSpec[] gameMaps;
    private int[][] actorState;
    public int[][] pricePairs;
    public static boolean debugMode2 = false;
    public static boolean failed = false;
    private boolean isOnline;
    private String[] eventLog;
    private int chapterLocked;
    static int currentChapter = 0;
    public int gameMode;
    private int deathCount;
    private Clock clock;
    private String address;
    private String lastLoadPath;
    /**
     * Twelve entries, the same count as chapterStars and chapterStarCost below. If one index is
     * shared across the three arrays, changing one length without the others leaves indexes that
     * work in one array and throw ArrayIndexOutOfBoundsException in another.
     */
    private static final String[] chapterTitles = {"\u60f3\u8981\u81ea\u7531\u81ea\u5728\u4e0d\u53d7\u654c\u4eba\u5e72\u6270\u5417\uff1f\u8d2d\u4e70\u7b4b\u6597\u4e91\uff0c\u8de8\u969c\u788d\uff0c\u4e0d\u9047\u654c\u3002\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe12\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39)",
            "\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u7ecf\u9a8c\u592a\u5c11\uff0c\u5347\u7ea7\u4e0d\u591f\u5feb\uff1f\u5728\u6b64\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c\u3002\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe12\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39)",
            "\u5f00\u542f\u591a\u500d\u91d1\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09",
            "\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\uff0c\u5df2\u53d1\u9001",
            "\u884c\u8d70\u6c5f\u6e56\u94b1\u8fd8\u662f\u5fc5\u8981\u7684\u3002\u5728\u6b64\u8d2d\u4e705000\u94b1\u3002\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe12\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39) \u8d2d\u4e70\u540e\u8bf7\u5373\u65f6\u5b58\u6863\u3002",
            "\u83b7\u5f975\u70b9\u6280\u80fd\u70b9\uff0c\u4fee\u70bc\u6280\u80fd\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u53f9\u82f1\u96c4\uff0c\u98ce\u4e91\u53d8\u5e7b\uff0c\u51e0\u591a\u98ce\u96e8\u51e0\u591a\u6101\u3002\u67f3\u4e91\u80fd\u5426\u7528\u81ea\u5df1\u7684\u9b54\u624b\u6539\u53d8\u5bbf\u547d\uff1f\u6b32\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u8bf7\u5f00\u542f\u5168\u90e8\u7ae0\u8282\u3002\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe12\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39)",
            "\u5f97\u5230\u6b8b\u5251\u7684\u6d88\u606f\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u4e0b\u5c71\u53bb\u6551\u6155\u5bb9\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\uff0c\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
            "\u4f7f\u7528\u201c\u706d\u6740\u672f\u201d\u6d88\u706d\u5168\u90e8\u654c\u4eba\uff1f\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u654c\u4eba\u4f7f\u7528\u3002\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe12\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39)",
            "\u5728\u6b64\u590d\u6d3b\u6240\u6709\u961f\u5458\u518d\u6b21\u6311\u6218\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09"};
    /**
     * This array is static and not final. Its twelve counters start at zero, are shared by every
     * GameCanvas instance and last as long as the class stays loaded.
     */
    private static int[] chapterStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The final keyword fixes only the array reference. Each cost of 1 can still be overwritten
     * element by element.
     */
    private static final int[] chapterStarCost = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public boolean isTouchEnabled;
    boolean isKeyboardEnabled;

    static {
        // purchase confirmation prompts; built here but never stored
        String[] buyPrompts = {"\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u60f3\u8981\u81ea\u7531\u81ea\u5728\u4e0d\u53d7\u654c\u4eba\u5e72\u6270\u5417\uff1f\u8d2d\u4e70\u5fa1\u5251\u98de\u884c\uff0c\u8de8\u969c\u788d\uff0c\u4e0d\u9047\u654c\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u7ecf\u9a8c\u592a\u5c11\uff0c\u5347\u7ea7\u4e0d\u591f\u5feb\uff1f\u5728\u6b64\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u884c\u8d70\u6c5f\u6e56\u94b1\u8fd8\u662f\u5fc5\u8981\u7684\u3002\u5728\u6b64\u8d2d\u4e705000\u94b1\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u83b7\u5f975\u70b9\u6280\u80fd\u70b9\uff0c\u4fee\u70bc\u6280\u80fd\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u53f9\u82f1\u96c4\uff0c\u98ce\u4e91\u53d8\u5e7b\uff0c\u51e0\u591a\u98ce\u96e8\u51e0\u591a\u6101\u3002\u68a6\u5929\u6daf\u80fd\u5426\u518d\u6b21\u4e0e\u9c81\u667a\u6df1\u91cd\u9022\uff0c\u6545\u4e8b\u53c8\u5c06\u4f55\u53bb\u4f55\u4ece\uff1f",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f97\u5230\u6b8b\u5251\u7684\u6d88\u606f\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u4e0b\u5c71\u53bb\u6551\u6155\u5bb9\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u662f\u5426\u4f7f\u7528\u201c\u592a\u5e73\u8981\u672f\u201d\u7981\u5fcc\u4e4b\u6cd5\u79d2\u6740\u654c\u4eba\uff1f\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u654c\u4eba\u4f7f\u7528\u3002",
                "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5728\u6b64\u590d\u6d3b\u6240\u6709\u961f\u5458\u518d\u6b21\u6311\u6218\u3002"};
    }

}
