import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
    private String[] helpTextLines = null;
    private String[] creditsText = null;
    private int startTileX = 0;
    private int startTileY = 0;
    private boolean soundEnabled;
    private int menuOptionIndex;
    public int mapId;
    private int cursorPos;
    private static int loadingStep = 0;
    private int lineIndex;
    private String[] messages;
    private int speakerId;
    /**
     * Starts at -1, so it differs from 0 and from every other non-negative value until the first
     * assignment.
     */
    static int currentState = -1;
    /**
     * Starts at -1 for the same reason as currentState: no non-negative selection matches it
     * before one is stored.
     */
    private static int currentSubState = -1;
    private static int pendingOption = 0;
    private iApp midlet;
    private Thread gameThread;
    static boolean confirmPressed = false;
    static boolean cancelPressed = false;
    static boolean actionPressed = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    private static boolean anyKeyPressed = false;
    private static boolean skipPressed = false;
    static boolean key1Pressed = false;
    static boolean key3Pressed = false;
    private static boolean autoMove = false;
    private int originX;
    private static int effectCount;
    private static int cachedImageCount = 0;
    /**
     * This array is fixed at 100 slots, so an index of 100 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] cachedImagePaths = new String[100];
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
    private Image[] softKeyIcons;
    private Menu commandBuilder;
    private String lastCommand;
    private static Image[] battleImages = null;
    private static Image background = null;
    private Image splashImage;
    private static Image[] menuImages = null;
    private Image backgroundImage4;
    private Image overlayImage;
    private Image frameImage;
    private Image fhImage;
    private Sprite worldMapPointer;
    Image canvasImage;
    private boolean dimScreen;
    private static int fadeTimer;
    private int dialogMode;
    private int cornerOffset;
    static int fadeAlpha = 0;
    private int moveSpeed;
    private String[] storyLines;
    private String[] loadingTipLines;
    int credits;
    private int endingIndex;
    private int storyScroll;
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
    private boolean autoWalking;
    private int walkStartX;
    private int walkStartY;
    private int walkSteps;
    private boolean inBattle;
    private int stepsTaken;
    private boolean canSave;
    private String lastMessage;
    private Vector sceneRecordNames;
    private Vector sceneRecordProps;
    private int pageSize;
    private boolean helpHasMorePages;
    private int helpTopic;
    private boolean hasMoreSubPages;
    private int creditsPage;
    private int helpPage;
    private boolean pulseRising;
    /**
     * A byte wraps from 127 to -128 when it goes past its top. A value counted up here turns
     * negative instead of growing.
     */
    private byte pulseValue;
    private boolean newGamePending;
    private int cursorY;
    private int focusIndex;
    private boolean isBoss;
    private int chaseLimitY;
    private boolean isDead;
    private int scrollX;
    private int scrollY;
    private Image tilesetImage;
    private int layerCount;
    private boolean autoFight;
    private Image mapBuffer;
    private Image backBuffer;
    private Graphics mapBufferGraphics;
    private Graphics bufferGraphics;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int layerNameCount;
    /**
     * Tile values are Java bytes, so any value stored above 127 reads back negative. Mask it with
     * 0xFF before using it as an unsigned array index.
     */
    private byte[][][] layerTiles;
    /**
     * The same byte range applies here: stored values wrap into -128..127.
     */
    private byte[][][] tileTransforms;
    private int[][] collisionGrid;
    private int tileSize;
    private boolean fullRedraw;
    private int viewCols;
    private int viewRows;
    private int bufferTileCol;
    private int bufferTileRow;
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
    private boolean noTaskRoutes;
    private boolean noEventRoutes;
    private boolean saveExists;
    private int[] revealedChars;
    GameData gameData;
    private Battle battle;
    private boolean battleStarting;
    private boolean canAttack;
    private boolean canSkip;
    private boolean canUseItem;
    int defaultLevel;
    private int battleFlashFrames;
    private int[][] caughtChasers;
    private boolean inStoryBattle;
    static boolean bossFight = false;
    private int storyBattleId;
    private int[][] hitMap;
    private ItemScreen pawnshopScreen;
    private StatusScreen shopScreen;
    public static int subState = 0;
    public Image sameImage;
    public Image[] charImages;
    public Image cursorImage;
    public Image[] backgroundImages;
    public Image[] attackImages;
    public Image[] frameImages;
    public SpriteSheet[] portraitSheets;
    public Image[] bossImages;
    public Image[] portraitImages;
    public Image buttonNormal;
    public Image buttonPressed;
    public Image levelImage;
    public Image coinImage;
    public Image badgeImage;
    public Image blueTagImage;
    public Image heartIcon;
    public Image helpArrowImage;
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
    public Image[] potionIcons;
    public Image formulaIcon;
    public Image[] skillIcons;
    public Image logoSmall;
    public Image menuBg;
    private Image dialogImage;
    boolean[] visited;
    public Image cursorPointer;
    private int enemyCount;
    private int captionScroll;
    boolean loadingDone;
    private RewardList chestRewards;
    private int rewardListId;
    private int rewardIndex;
    private boolean[][] chestsOpened;
    int coins;
    private boolean[] flagsTable;
    private int[][] eventTable;
    private int animFrame;
    private boolean waitingForKey;
    private boolean inScene;
    private boolean blackScreen;
    private int sceneFirstType;
    private int sceneSecondType;
    private boolean scriptWaiting;
    private int waitFrames;
    private boolean spriteAnimPlaying;
    private int animatingType;
    private boolean choiceYes;
    private boolean dialogShown;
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
    private final String[] speakerNames;
    private String[] messageLines;
    private String message;
    private int messageTimer;
    private boolean messageShown;
    public int currentMap;
    private int[] actionQueue;
    private SpriteSheet effectSprite;
    private int effectSize;
    private boolean effectFirstFrame;
    private SpriteSheet flashSprite;
    private int storyNumber;
    private int fadeLevel;
    private int choiceStage;
    private int choiceIndex;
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
    LevelSpec[] tasks;
    private int[][] taskProgress;
    public int[][] pricePairs;
    public static boolean debugMode2 = false;
    public static boolean failed = false;
    private boolean isOnline;
    private String[] eventLog;
    private int chapterLocked;
    static int currentChapter = 0;
    public int gameMode;
    int deathCount;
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



    private static int fTimer = 0;
    private static int actionCounter = 0; // Dùng cho hiệu ứng nhấp nháy

    private MenuScreen menuScreen;
    private int animStep;
    private static boolean suspended = false;
    private boolean effectPlaying;

    public GameCanvas(iApp midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        charWidth = font.charWidth('\u554a');
        // Speaker names by kind - 1: the four heroes, then the people of the maps.
        speakerNames = new String[65];
        for (int i = 0; i < speakerNames.length; i++) {
            speakerNames[i] = i < 4 ? ItemCatalog.heroNames[i] : "\u8def\u4eba";
        }
        speakerNames[5] = "\u67f3\u6bcd";
        speakerNames[9] = "\u6751\u957f";
        speakerNames[48] = "\u94c1\u5320";
        speakerNames[49] = "\u88c1\u7f1d";
        speakerNames[50] = "\u836f\u5e08";
        speakerNames[51] = "\u5e97\u5c0f\u4e8c";
        speakerNames[52] = "\u8001\u677f";
        speakerNames[64] = "\u5b9d\u7bb1";
        tileSize = 16;
        volume = 100;
        pageSize = (screenHeight - 60) / 22;
        sprites = new Sprite[64];
        effects = new Effect[16];
        items = new Item[3];
        actionQueue = new int[3];
        taskProgress = new int[TaskScripts.tasks.length][3];
        visited = new boolean[4];
        collected = new boolean[18];
        loadState();
        // The splash is entered, and its image loaded, before the canvas is shown.
        changeState(0);
        gameThread = new Thread(this);
    }

    /**
     * The game loop: one tick every 80 ms runs the update of the current state and sub-state,
     * then paints. The boot goes splash (state 0), music prompt (1), title loading (2), title (3).
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                if (++actionCounter > 999) {
                    actionCounter = 0;
                }
                animFrame++;
                switch (currentState) {
                case 0:
                    if (actionCounter > 30) {
                        changeState(1);
                    }
                    break;
                case 1:
                    if (confirmPressed || cancelPressed) {
                        soundEnabled = confirmPressed;
                        clearKeys();
                        changeState(2);
                    }
                    break;
                case 2:
                    menuImages = new Image[4];
                    for (int i = 0; i < menuImages.length; i++) {
                        menuImages[i] = ImageLoader.loadImage("/ui/menu" + i + ".png");
                        refreshFrame();
                    }
                    loadImages();
                    creditsText = GameData2.credits;
                    changeState(3);
                    break;
                case 3:
                    updateTitle();
                    break;
                case 7:
                    loadLevel();
                    break;
                case 8:
                    updateSubState();
                    break;
                case 43:
                    loadEndingScreen();
                    break;
                case 44:
                    updateEnding();
                    break;
                case 45:
                    startBattle();
                    // No enemy table for this map or story key: no fight, back to the map.
                    if (currentState == 45) {
                        inStoryBattle = false;
                        changeState(7);
                    }
                    break;
                case 46:
                    if (currentSubState == 19) {
                        updateDialog();
                    } else if (battle != null) {
                        battle.update();
                        if (battle.over) {
                            finishBattle();
                        }
                    }
                    break;
                }
            }
            if (gameThread == null) {
                break;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** The tick of state 8: the update of the sub-state, with free play and dialogs running the script. */
    private void updateSubState() {
        switch (currentSubState) {
        case 10:
            advanceText();
            updateGame();
            break;
        case 11:
            updateGame();
            break;
        case 12:
            menuScreen.update();
            break;
        case 13:
            updateSystemMenu();
            break;
        case 14:
            updateMessageBox();
            break;
        case 15:
            updateRewards();
            break;
        case 16:
            updateStoryScroll();
            break;
        case 17:
            updateChoiceBox();
            break;
        case 19:
            updateDialog();
            break;
        case 30:
            shopScreen.update();
            break;
        case 31:
            pawnshopScreen.update();
            break;
        }
    }

    // The system menu of sub-state 13: dialogMode 0 is the option list, the others its dialogs.
    private void updateSystemMenu() {
        switch (dialogMode) {
        case 0:
            if (upPressed) {
                clearKeys();
                menuOptionIndex = menuOptionIndex > 0 ? menuOptionIndex - 1 : menuOptions.length - 1;
            } else if (downPressed) {
                clearKeys();
                menuOptionIndex = menuOptionIndex < menuOptions.length - 1 ? menuOptionIndex + 1 : 0;
            } else if (cancelPressed) {
                clearKeys();
                changeSubState(11);
            } else if (actionPressed || confirmPressed) {
                clearKeys();
                switch (menuOptionIndex) {
                case 0:
                    changeSubState(11);
                    break;
                case 1:
                    dialogMode = 1;
                    break;
                case 2:
                    checkSaveRecord();
                    dialogMode = 2;
                    break;
                case 3:
                    checkSaveRecord();
                    dialogMode = saveExists ? 3 : 11;
                    actionCounter = 0;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // The offers of products 2, 3, 4 and 6; their card returns to this menu.
                    currentChapter = menuOptionIndex == 7 ? 6 : menuOptionIndex - 2;
                    changeSubState(19);
                    break;
                case 8:
                    helpTopic = 0;
                    helpTextLines = ImageLoader.splitLines(GameData2.helpPages[helpTopic], screenWidth - 60);
                    layoutHelpPages();
                    dialogMode = 5;
                    break;
                case 9:
                    changeSubState(103);
                    break;
                }
            }
            break;
        case 1:
            if (actionPressed || confirmPressed) {
                clearKeys();
                if (soundEnabled) {
                    playMusic(111);
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                    playMusic(1);
                }
            } else if (cancelPressed) {
                clearKeys();
                dialogMode = 0;
            }
            break;
        case 2:
        case 3:
            if (confirmPressed || actionPressed) {
                clearKeys();
                if (dialogMode == 2) {
                    if (saveGame()) {
                        saveExists = true;
                        dialogMode = 10;
                        actionCounter = 0;
                    } else {
                        setMessage("存档失败");
                    }
                } else {
                    startTileX = startTileY = 0;
                    resetGameState();
                    loadGame();
                    buildStageData();
                    rebuildTasks();
                    changeState(7);
                }
            } else if (cancelPressed) {
                clearKeys();
                dialogMode = 0;
            }
            break;
        case 5:
            if (helpHasMorePages && confirmPressed) {
                clearKeys();
                helpPage = helpPage < (helpTextLines.length - 1) / pageSize ? helpPage + 1 : 0;
            } else if (leftPressed || rightPressed) {
                helpTopic = (helpTopic + (leftPressed ? GameData2.helpPages.length - 1 : 1)) % GameData2.helpPages.length;
                clearKeys();
                helpTextLines = ImageLoader.splitLines(GameData2.helpPages[helpTopic], screenWidth - 60);
                layoutHelpPages();
            } else if (cancelPressed) {
                clearKeys();
                dialogMode = 0;
            }
            break;
        case 10:
        case 11:
            // The notes close by themselves, or at a key.
            if (actionCounter > 20 || confirmPressed || actionPressed || cancelPressed) {
                clearKeys();
                dialogMode = 0;
            }
            break;
        }
    }

    // The two-option choice box of sub-state 17: up and down move, fire or the left soft key choose.
    private void updateChoiceBox() {
        if (upPressed) {
            clearKeys();
            choiceIndex = (choiceIndex + choiceLabels.length - 1) % choiceLabels.length;
        } else if (downPressed) {
            clearKeys();
            choiceIndex = (choiceIndex + 1) % choiceLabels.length;
        } else if (actionPressed || confirmPressed) {
            clearKeys();
            choiceText = choiceLabels[choiceIndex];
            if (choiceStage == 3) {
                // The inn: staying goes on to the keeper's second line, looking around leaves.
                if (choiceIndex == 0) {
                    showDialog(52, 1, 0);
                } else {
                    changeSubState(11);
                }
            } else {
                if (autoPlay) {
                    stepCount++;
                }
                changeSubState(11);
            }
        }
    }

    // The ending screen of state 44: the text scrolls up, 0 skips, then the title.
    private void updateEnding() {
        storyScroll++;
        if (skipPressed || storyScroll > storyLines.length * 22 + 280 - 145) {
            clearKeys();
            changeState(2);
        }
    }

    /**
     * This draws the frame for currentState and the overlay chosen by currentSubState. It also
     * advances effects, counters and some state changes, so it is not a pure draw.
     */
    protected final void paint(Graphics gfx) {
        gfx.setFont(font);
        // The pause screen replaces the whole frame and returns before the state switch, so no
        // soft keys or dimming are drawn. actionCounter wraps from 999 to 0, and the hint is
        // visible when actionCounter % 15 is 0..10, which is 11 of every 15 frames.
        if (suspended) {
            if (++actionCounter > 999) {
                actionCounter = 0;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.setColor(0xffffff);
            gfx.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, (screenHeight >> 1) - 44, Graphics.TOP | Graphics.HCENTER);
            // 提示文字闪烁
            if (actionCounter % 15 <= 10) {
                gfx.drawString("\u6309\u786e\u5b9a\u62165\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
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
                gfx.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 1:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(0xFFFFFF);
                gfx.drawString("\u5f00\u542f\u97f3\u4e50\u5417\uff1f", screenWidth >> 1, (screenHeight >> 1) - 11, Graphics.TOP | Graphics.HCENTER);
                gfx.drawString("(\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545)", screenWidth >> 1, (screenHeight >> 1) + 11, Graphics.TOP | Graphics.HCENTER);
                gfx.setColor(0xFFFFFF);
                // The two labels are pinned to the lower corners.
                gfx.drawString("\u662f", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                gfx.drawString("\u5426", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 45:
            case 47:
            case 43:
            case 2:
            case 7:
                drawLoadingScreen(gfx);
                break;
            case 44:
                drawEnding(gfx);
                break;
            case 3:
                // 菜单箭头来回摆动
                if (pulseRising) {
                    // pulseRising serves here as the swing direction. Starting from 0, pulseValue
                    // moves 0→2→4→6 and back to 0, so it stays within 0..6.
                    pulseValue += 2;
                    if (pulseValue >= 6) {
                        pulseRising = false;
                    }
                } else {
                    pulseValue -= 2;
                    if (pulseValue <= 0) {
                        pulseRising = true;
                    }
                }
                if (currentSubState == 0) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(menuImages[0], 0, 0, 0);
                }
                // 主菜单界面
                if (currentSubState == 4) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(menuImages[0], 0, 0, 0);
                    gfx.drawImage(menuImages[1], (screenWidth) / 2, 20, Graphics.TOP | Graphics.HCENTER);
                    // Left x is width/2 − 80 + pulseValue and right x is width/2 + 58 −
                    // pulseValue. At width 320 that gives 80..86 and 218..212, so the two arrows
                    // move in opposite directions.
                    gfx.drawImage(menuImages[3], (screenWidth) / 2 - 40 - 23 - 2 - 10 + pulseValue - 5, 192,
                            0);
                    ImageLoader.drawTransformed(gfx, menuImages[3], 2,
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
                if (currentSubState == 1) {
                    drawHelpScreen(gfx);
                }
                if (currentSubState == 2) {
                    // 绘制背景，底色
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);

                    // The background is drawn first and the frame on top of it, so the frame
                    // border is not covered.
                    drawImageTiled48(gfx, backgroundImages[0], 0, 0, screenWidth, screenHeight);
                    drawFrame(gfx, frameImages, 0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    ImageLoader.drawOutlinedString(gfx, "\u5173\u4e8e", screenWidth >> 1, 10, 1525021, 7535032, Graphics.TOP | Graphics.HCENTER);
                    gfx.setColor(0x000000);
                    // 按页绘制文字
                    if (creditsText != null) {
                        if (creditsPage < creditsText.length / pageSize) {
                            for (int i = creditsPage * pageSize;
                                 i < creditsPage * pageSize + pageSize; i++) {
                                ImageLoader.drawOutlinedString(gfx, creditsText[i],
                                        screenWidth >> 1, 32 + (i - creditsPage * pageSize) * 22,
                                        15303187, 7535032, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            // 最后一页不满一页
                            for (int i = creditsPage * pageSize;
                                 i < creditsPage * pageSize + creditsText.length % pageSize;
                                 i++) {
                                ImageLoader.drawOutlinedString(gfx, creditsText[i],
                                        screenWidth >> 1, 32 + (i - creditsPage * pageSize) * 22,
                                        15303187, 7535032, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    //绘制操作提示
                    if (hasMoreSubPages) {
                        ImageLoader.drawOutlinedString(gfx, "\u7ffb\u9875", 20, screenHeight - 25, 1525021, 7535032,
                                0);
                    }
                }
                if (currentSubState == 3) {
                    // 绘制背景，底色
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    drawImageTiled48(gfx, backgroundImages[0], 0, 0, screenWidth, screenHeight);
                    drawFrame(gfx, frameImages, 0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    ImageLoader.drawOutlinedString(gfx, "\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, 10, 1525021, 7535032, Graphics.TOP | Graphics.HCENTER);
                    gfx.setColor(0xffffff);
                    if (soundEnabled) {
                        gfx.drawString(GameData2.settingNames[0] + "\u5f00", screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        gfx.drawString(GameData2.settingNames[0] + "\u5173", screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (currentSubState == 16) {
                    drawStoryScroll(gfx);
                }
                if (currentSubState == 14) {
                    ImageLoader.resetClip(gfx);
                    // The box height grows with the help text: 3 lines give 3·22 + 10 = 76 px.
                    drawFrameBox(gfx, 20, (screenHeight >> 1) - 32, screenWidth - 40,
                            messageLines.length * 22 + 10);
                }
                if (currentSubState == 5) {
                    ImageLoader.resetClip(gfx);
                    gfx.setColor(0x0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xffffff);
                    gfx.drawString("\u662f\u5426\u9000\u51fa\uff1f", screenWidth / 2, screenHeight / 2 - 40, Graphics.TOP | Graphics.HCENTER);
                    gfx.drawString("\u662f", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString("\u5426", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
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
                    gfx.drawImage(softKeyIcons[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                    gfx.drawImage(softKeyIcons[1], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    if (!autoPlay) {
                        drawMapName(gfx);
                    }
                    if (currentSubState == 14) {
                        ImageLoader.resetClip(gfx);
                        drawFrameBox(gfx, 20, (screenHeight >> 1) - 32, screenWidth - 40,
                                messageLines.length * 22 + 10);

                    }
                    if (currentSubState == 12 && menuScreen != null) {
                        menuScreen.draw(gfx);
                    }
                    if (currentSubState == 31) {
                        // The card and load screens are drawn only while subState is 0.
                        if (subState == 0) {
                            pawnshopScreen.draw(gfx);
                        }
                    }
                    if (currentSubState == 103) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0xffffff);
                        gfx.drawString("\u662f\u5426\u9000\u51fa?", screenWidth / 2, screenHeight / 2 - 30 - 30,
                                Graphics.TOP | Graphics.HCENTER);
                        gfx.drawString("\u6e29\u99a8\u63d0\u793a:\u8bf7\u53ca\u65f6\u5b58\u6863\uff01", screenWidth / 2, screenHeight / 2 - 30,
                                Graphics.TOP | Graphics.HCENTER);
                        gfx.drawString("(\u9632\u6b62\u6e38\u620f\u6570\u636e\u4e22\u5931)", screenWidth / 2, screenHeight / 2,
                                Graphics.TOP | Graphics.HCENTER);
                        //绘制“是”、“否”按钮
                        gfx.drawString("\u662f", 3, screenHeight - 30, 0);
                        gfx.drawString("\u5426", screenWidth - 20, screenHeight - 30, 0);
                        // Input flags are acted on here during drawing, so the reaction happens
                        // only when a repaint runs. The cancelPressed check runs second, so if both
                        // flags are set its currentSubState assignment is the last to run.
                        if (confirmPressed) {
                            GameCanvas.clearKeys();
                            changeState(2);
                        }
                        if (cancelPressed) {
                            GameCanvas.clearKeys();
                            currentSubState = 13;
                        }
                    }
                    if (currentSubState == 30) {
                        if (subState == 0) {
                            shopScreen.draw(gfx);
                        }
                    }
                    if (currentSubState == 15) {
                        // rewardIndex must be a valid index into chestRewards.texts.
                        String rewardText = chestRewards.texts[rewardIndex];

                        int boxHeight = 35;
                        ImageLoader.resetClip(gfx);
                        drawImageTiled48(gfx, backgroundImages[0], 5, (screenHeight >> 1) - 15,
                                screenWidth - 10, boxHeight);
                        drawFrame(gfx, frameImages, 5, (screenHeight >> 1) - 15,
                                screenWidth - 10, boxHeight);
                        gfx.setColor(0xffffff);
                        gfx.drawString(rewardText, screenWidth >> 1, (screenHeight >> 1) - 15 + 7,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (currentSubState == 13) {
                        int msgHeight = 40;
                        int boxWidth;
                        // fadeAlpha is static and shared with the fade effects below, so the
                        // dialog's 140 is set for its own bar only and the running fade's value put back.
                        int alpha = fadeAlpha;
                        fadeAlpha = 140;
                        drawShade(gfx, 0, 0, 0, screenWidth, screenHeight);
                        fadeAlpha = alpha;
                        gfx.setColor(0xffffff);
                        gfx.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                        switch (dialogMode) {
                            case 0:
                                drawSystemMenu(gfx);
                                break;
                            case 1:
                                // Every dialog is width − 40 wide and centred, so at 320×240 it
                                // starts at x 20 and is 280 wide. The heights are 54 for mode 1 (y
                                // 93), 100 for modes 2 and 3 (y 70) and 40 for modes 10 and 11 (y
                                // 100).
                                boxWidth = screenWidth - 40;
                                int soundBoxHeight = 54;
                                int soundBoxX = (screenWidth / 2 - boxWidth / 2);
                                int soundBoxY = (screenHeight / 2 - soundBoxHeight / 2);
                                drawImageTiled48(gfx, backgroundImages[0], soundBoxX, soundBoxY, boxWidth, soundBoxHeight);
                                // The clip set in modes 1 and 2 stays in force for the text and
                                // for later drawing until the next resetClip.
                                gfx.setClip(soundBoxX, soundBoxY, boxWidth, soundBoxHeight);
                                drawFrame(gfx, frameImages, soundBoxX, soundBoxY, boxWidth, soundBoxHeight);
                                gfx.setColor(0xffffff);
                                if (soundEnabled) {
                                    gfx.drawString("\u97f3\u4e50\u5f00\u542f", screenWidth / 2, soundBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    gfx.drawString("\u97f3\u4e50\u5173\u95ed", screenWidth / 2, soundBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                }
                                break;
                            case 2:
                                // 绘制 确定取消对话框
                                boxWidth = screenWidth - 40;
                                int saveBoxHeight = 100;
                                int saveBoxX = (screenWidth / 2 - boxWidth / 2);
                                int saveBoxY = (screenHeight / 2 - saveBoxHeight / 2);
                                drawImageTiled48(gfx, backgroundImages[0], saveBoxX, saveBoxY, boxWidth, saveBoxHeight);
                                gfx.setClip(saveBoxX, saveBoxY, boxWidth, saveBoxHeight);
                                drawFrame(gfx, frameImages, saveBoxX, saveBoxY, boxWidth, saveBoxHeight);
                                gfx.setColor(0xffffff);
                                if (saveExists) {
                                    gfx.drawString("\u8986\u76d6\u5b58\u6863\uff1f", screenWidth / 2, saveBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    gfx.drawString("\u662f\u5426\u5b58\u6863\uff1f", screenWidth / 2, saveBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                }
                                // The two labels sit 15 px inside the box's lower corners.
                                gfx.drawString("\u662f", saveBoxX + 15, saveBoxY + saveBoxHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
                                gfx.drawString("\u5426", saveBoxX + boxWidth - 15, saveBoxY + saveBoxHeight - 15, Graphics.BOTTOM | Graphics.RIGHT);
                                break;
                            case 3:
                                // 绘制 确定取消对话框
                                boxWidth = screenWidth - 40;
                                int loadBoxHeight = 100;
                                int loadBoxX = (screenWidth / 2 - boxWidth / 2);
                                int loadBoxY = (screenHeight / 2 - loadBoxHeight / 2);
                                drawImageTiled48(gfx, backgroundImages[0], loadBoxX, loadBoxY, boxWidth, loadBoxHeight);
                                drawFrame(gfx, frameImages, loadBoxX, loadBoxY, boxWidth, loadBoxHeight);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u662f\u5426\u8bfb\u6863\uff1f", screenWidth / 2, loadBoxY + 12 - 1,
                                        Graphics.TOP | Graphics.HCENTER);
                                gfx.drawString("\u662f", loadBoxX + 15, loadBoxY + loadBoxHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
                                gfx.drawString("\u5426", loadBoxX + boxWidth - 15, loadBoxY + loadBoxHeight - 15, Graphics.BOTTOM | Graphics.RIGHT);
                                break;
                            case 10:
                                // 消息提示
                                boxWidth = screenWidth - 40;
                                int savedBoxX = (screenWidth / 2 - boxWidth / 2);
                                int savedBoxY = (screenHeight / 2 - msgHeight / 2);
                                drawImageTiled48(gfx, backgroundImages[0], savedBoxX, savedBoxY, boxWidth, msgHeight);
                                drawFrame(gfx, frameImages, savedBoxX, savedBoxY, boxWidth, msgHeight);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u5b58\u6863\u6210\u529f", screenWidth / 2, savedBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 11:
                                // 消息提示
                                boxWidth = screenWidth - 40;
                                int noSaveBoxX = (screenWidth / 2 - boxWidth / 2);
                                int noSaveBoxY = (screenHeight / 2 - msgHeight / 2);
                                drawImageTiled48(gfx, backgroundImages[0], noSaveBoxX, noSaveBoxY, boxWidth, msgHeight);
                                drawFrame(gfx, frameImages, noSaveBoxX, noSaveBoxY, boxWidth, msgHeight);
                                gfx.setColor(0xffffff);
                                gfx.drawString("\u6ca1\u6709\u5b58\u6863\uff01",
                                        screenWidth / 2, noSaveBoxY + 12 - 1, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 5:
                                drawHelpScreen(gfx);
                                ImageLoader.drawShadowedString(gfx, "\u8fd4\u56de", screenWidth - 10, screenHeight - 5, 0,
                                        -1, Graphics.BOTTOM | Graphics.RIGHT);
                                break;
                        }
                    }

                    if (currentSubState == 17) {
                        drawMessageBox(gfx, backgroundImages[0], choiceLabels.length, choiceIndex, null, choiceLabels);
                    }
                    if (currentSubState == 19) {
                        drawCard(gfx);
                    }
                    if (currentSubState == 16) {
                        drawStoryScroll(gfx);
                    }
                    // 播放动作队列中第一项的效果
                    if (effectPlaying) {
                        int action = actionQueue[0];
                        ImageLoader.resetClip(gfx);
                        // Sprite effects map to effectSprite actions as 8→9, 11→8, 12→10, 14→3,
                        // 15→0, 16→1, 19→2, 20→4, 21→5, 22→7, 23→6 and 24→11. Case 6 and the
                        // blackScreen branch drop effectSprite; script opcode 12 loads it again.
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
                                    endScreenEffect();
                                }
                                break;
                            case 4:
                                // Starting from 0, this grows 0→5→10→15→20 and ends after 4
                                // frames. Action 9 shrinks it back at the same rate.
                                effectSize += 5;
                                if (effectSize >= 20) {
                                    endScreenEffect();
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
                                    endScreenEffect();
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
                                    endScreenEffect();
                                    // The sprite is dropped after this 12-frame effect; the next
                                    // effect queued by the script loads it again.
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
                                    endScreenEffect();
                                    flashSprite = null;
                                }
                                break;
                            case 8:
                                // effectFirstFrame is a one-shot flag: the sprite action is chosen
                                // only on the first frame, and later frames just advance it until
                                // finished.
                                if (effectFirstFrame) {
                                    effectSprite.setAction(9);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 9:
                                effectSize -= 5;
                                if (effectSize <= 0) {
                                    endScreenEffect();
                                }
                                break;
                            case 10:
                                // fadeout
                                drawShade(gfx, 0, 0, 0, screenWidth, screenHeight);
                                // Decreasing from 255 by 10 takes 26 frames and ends at -5.
                                // drawShade runs before the update, so each frame shows the previous
                                // value.
                                fadeAlpha -= 10;
                                if (fadeAlpha <= 0) {
                                    endScreenEffect();
                                }
                                break;
                            case 11:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(8);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 12:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(10);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 13:
                                // fadein
                                drawShade(gfx, 0, 0, 0, screenWidth, screenHeight);
                                // Increasing from 0 by 10 takes 26 frames and ends at 260, with
                                // the drawn value again one step behind.
                                fadeAlpha += 10;
                                if (fadeAlpha >= 255) {
                                    endScreenEffect();
                                }
                                break;
                            case 14:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(3);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 15:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(0);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 16:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(1);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 17:
                                effectSize = 30;
                                if (!EffectLib.drawTransition(gfx,
                                        true, true, 3, 0, 0, 240, 320, 0, 3, 20)) {
                                    endScreenEffect();
                                }
                                break;
                            case 18:
                                // Only the third argument (false) differs from action 17, and
                                // this case leaves effectSize unchanged.
                                if (!EffectLib.drawTransition(gfx,
                                        true, false, 3, 0, 0, 240, 320, 0, 3, 20)) {
                                    endScreenEffect();
                                }
                                break;
                            case 19:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(2);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 20:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(4);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 21:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(5);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 22:
                                System.out.println("drawCE\u64d2\u62ff");
                                if (effectFirstFrame) {
                                    effectSprite.setAction(7);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 23:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(6);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                            case 24:
                                if (effectFirstFrame) {
                                    effectSprite.setAction(11);
                                    effectFirstFrame = false;
                                }
                                effectSprite.draw(gfx, scrollX + actionQueue[1],
                                        scrollY + actionQueue[2]);
                                effectSprite.nextFrame();
                                if (effectSprite.finished) {
                                    endScreenEffect();
                                }
                                break;
                        }
                    }
                    ImageLoader.resetClip(gfx);
                    // battleFlashFrames counts frames while battleStarting is true. Black covers white on
                    // even counts, and the state changes only when the count is exactly 11. It is
                    // cleared to 0 on any frame where battleStarting is false.
                    if (battleStarting) {
                        battleFlashFrames++;
                        // 黑白闪烁，第11帧后切换状态
                        gfx.setColor(0xffffff);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        if (battleFlashFrames % 2 == 0) {
                            gfx.setColor(0x000000);
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        if (battleFlashFrames == 11) {
                            changeState(45);
                        }
                    } else {
                        battleFlashFrames = 0;
                    }
                    if (autoPlay) {
                        ImageLoader.resetClip(gfx);
                        gfx.setColor(0x000000);
                    }
                    //绘制主屏幕底部的操作提示界面
                    if (currentSubState == 10) {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        // The panel is 65 px tall at the bottom, so y is 175 at height 240.
                        int y = screenHeight - 65;
                        // speakerId values 1..4 index portraitSheets and speakerNames as speakerId − 1, and 127
                        // means no hint bubble. Cursors 2 and 4 draw the monster at the right
                        // edge. Cursors 1 and 3 draw it at x 0, and only when currentMap is not 0.
                        if (speakerId == 2) {
                            portraitSheets[speakerId - 1].draw(gfx, screenWidth, y);
                        } else {
                            if ((speakerId == 1 || speakerId == 3) && currentMap != 0) {
                                portraitSheets[speakerId - 1].draw(gfx, 0, y);
                            }
                            if (speakerId == 4) {
                                portraitSheets[speakerId - 1].draw(gfx, screenWidth, y);
                            }
                        }

                        ImageLoader.resetClip(gfx);
                        drawImageTiled48(gfx, backgroundImages[0], 0, y, screenWidth, 65);
                        drawFrame(gfx, frameImages, 0, y, screenWidth, 65);
                        if (speakerId != 127) {
                            // For cursors 1 and 3 the bubble is right-aligned, with box x = width
                            // − textWidth − 40. With textWidth 100 at width 320, the box spans
                            // 180..320 and the text starts at 198. Other cursors put the box at x
                            // 0 and the text at 20.
                            if (speakerId != 1 && speakerId != 3) {
                                drawImageTiled48(gfx, backgroundImages[0], 0, y - 32,
                                        font.stringWidth(speakerNames[speakerId - 1]) + 40, 32);
                                drawFrame(gfx, frameImages, 0, y - 32,
                                        font.stringWidth(speakerNames[speakerId - 1]) + 40, 32);
                                ImageLoader.drawOutlinedString(gfx, speakerNames[speakerId - 1], 20, y - 32 + 8, 16771228, 0, 0);
                            } else {
                                drawImageTiled48(gfx, backgroundImages[0], 0 + screenWidth - font.stringWidth(speakerNames[speakerId - 1]) - 30 - 10, y - 32, font.stringWidth(speakerNames[speakerId - 1]) + 40, 32);
                                drawFrame(gfx, frameImages, 0 + screenWidth - (font.stringWidth(speakerNames[speakerId - 1]) + 30) - 10, y - 32, font.stringWidth(speakerNames[speakerId - 1]) + 40, 32);
                                ImageLoader.drawOutlinedString(gfx, speakerNames[speakerId - 1], -10 + screenWidth - (font.stringWidth(speakerNames[speakerId - 1]) + 12), y - 32 + 8, 16771228, 0, 0);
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
                                    revealedChars[0]);
                            drawMarkedText(gfx,
                                    messages[lineIndex + 1],
                                    20,
                                    y + 10 + 22,
                                    -1,
                                    0xff0000,
                                    revealedChars[1]);
                        } else if (lineIndex == messages.length - 1) {
                            drawMarkedText(gfx,
                                    messages[lineIndex],
                                    20,
                                    y + 10,
                                    -1,
                                    0xff0000,
                                    revealedChars[0]);
                        }
                        // paused is cleared on every frame this panel is drawn.
                        paused = false;
                    }
                    if (blackScreen) {
                        ImageLoader.resetClip(gfx);
                        gfx.setColor(0x000000);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        // fadeTimer keeps counting while blackScreen holds. From the 21st frame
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
                Battle shown = battle;
                if (shown != null) {
                    shown.draw(gfx);
                }
                if (currentSubState == 19) {
                    drawCard(gfx);
                }
                break;
            default:
                break;
        }
        // 软键图标
        ImageLoader.resetClip(gfx);
        // Soft key icons are skipped while currentSubState is 12. Both sit 4 px above the bottom
        // edge, 15 px in from their side.
        if (currentSubState != 12) {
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
        // The black cover skips states 7, 2, 43 and 45. State 47 is drawn by drawLoadingScreen too, but it
        // is still covered.
        if (dimScreen) {
            if (currentState != 7 && currentState != 2
                    && currentState != 43 && currentState != 45) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
    }


    private void buildStageData() {
        // Every stage is loaded and then initialised before finishLoading runs once for all of
        // them.
        for (int i = 0; i < gameData.stageTable.length; i++) {
            gameData.loadStage(gameData.stageTable[i][0]);
            gameData.initStage(gameData.stageTable[i][0]);
        }
        gameData.finishLoading();
        StageData stage = gameData.stageData;
        stage.equipRewards = null;
        if (stage.entries != null) {
            // Each entry row needs indices 0 and 2, and each reward row needs 0 and 1.
            stage.equipRewards = new EquipReward[stage.entries.length];
            for (int i = 0; i < stage.equipRewards.length; i++) {
                stage.equipRewards[i] = new EquipReward(stage.entries[i][0], stage.entries[i][2]);
            }
        }
        stage.countRewards = null;
        if (stage.rewardRows != null) {
            for (int i = 0; i < stage.rewardCounts.length; i++) {
                stage.rewardCounts[i] = 0;
            }
            stage.countRewards = new CountReward[stage.rewardRows.length];
            for (int i = 0; i < stage.countRewards.length; i++) {
                stage.countRewards[i] = new CountReward(stage.rewardRows[i][0], stage.rewardRows[i][1]);
                // Two passes size each bucket exactly. This pass only counts: types 0 to 4 share
                // slot 0, then 7, 6 and 5 take slots 1 to 3. Any other type is counted nowhere and
                // never placed. rewardCounts needs at least four entries.
                if (stage.countRewards[i].type == 0 || stage.countRewards[i].type == 1 || stage.countRewards[i].type == 2 || stage.countRewards[i].type == 3 ||
                        stage.countRewards[i].type == 4) {
                    stage.rewardCounts[0]++;
                } else if (stage.countRewards[i].type == 7) {
                    stage.rewardCounts[1]++;
                } else if (stage.countRewards[i].type == 6) {
                    stage.rewardCounts[2]++;
                } else if (stage.countRewards[i].type == 5) {
                    stage.rewardCounts[3]++;
                }
            }
            if (stage.rewardCounts[0] != 0) {
                stage.basicRewards = new CountReward[stage.rewardCounts[0]];
            }
            if (stage.rewardCounts[1] != 0) {
                stage.typeSevenRewards = new CountReward[stage.rewardCounts[1]];
            }
            if (stage.rewardCounts[2] != 0) {
                stage.typeSixRewards = new CountReward[stage.rewardCounts[2]];
            }
            if (stage.rewardCounts[3] != 0) {
                stage.typeFiveRewards = new CountReward[stage.rewardCounts[3]];
            }
            // Counts are zeroed again so they can act as write cursors below. After the fill they
            // hold each bucket's final size again.
            for (int i = 0; i < stage.rewardCounts.length; i++) {
                stage.rewardCounts[i] = 0;
            }
            for (int i = 0; i < stage.countRewards.length; i++) {
                if (stage.countRewards[i].type == 0 || stage.countRewards[i].type == 1 || stage.countRewards[i].type == 2 || stage.countRewards[i].type == 3 ||
                        stage.countRewards[i].type == 4) {
                    stage.basicRewards[stage.rewardCounts[0]++] = stage.countRewards[i];
                } else if (stage.countRewards[i].type == 7) {
                    stage.typeSevenRewards[stage.rewardCounts[1]++] = stage.countRewards[i];
                } else if (stage.countRewards[i].type == 6) {
                    stage.typeSixRewards[stage.rewardCounts[2]++] = stage.countRewards[i];
                } else if (stage.countRewards[i].type == 5) {
                    stage.typeFiveRewards[stage.rewardCounts[3]++] = stage.countRewards[i];
                }
            }
        }
    }

    private void clearItems() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        // Resetting the slot cursor makes the next spawnItems fill items from slot 0.
        fadeTimer = 0;
    }


    private void spawnItems() {
        // Only maps 3 and 4 spawn items. fadeTimer is the next free slot, so items must have room
        // for fadeTimer + 3 entries.
        if (mapId == 3 || mapId == 4) {
            for (int i = 0; i < 3; i++) {
                int itemId = ImageLoader.randomInRange(4, 5);
                int itemX = ImageLoader.randomInRange(0, mapCols * tileSize);
                // Starting from slot 0, the three rows fall at 1/6, 1/2 and 5/6 of the map height.
                int itemY = fadeTimer * mapRows * tileSize / 3 + mapRows * tileSize / 6;
                int itemType = ImageLoader.randomInRange(1, 2);
                items[fadeTimer++] = new Item(itemId, itemType, itemX, itemY);
            }
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int w, int h) {
        int clampedW = w;
        int clampedH = h;
        // Width is clamped to [16, screenWidth]. Height is clamped the same way to [16,
        // screenHeight].
        if (clampedW < 16) {
            clampedW = 16;
        } else if (clampedW > screenWidth) {
            clampedW = screenWidth;
        }
        if (clampedH <= 16) {
            clampedH = 16;
        } else if (clampedH > screenHeight) {
            clampedH = screenHeight;
        }
        for (int j = 0; j < clampedW / 16; j++) {
            for (int k = 0; k < clampedH / 16; k++) {
                graphics.drawImage(image, x + j * 16, y + k * 16, 0);
            }
        }
        // The leftover width gets one extra full tile shifted left so its right edge lands on x +
        // clampedW. With clampedW = 40, tiles sit at 0 and 16, and the extra one at 24 covers 24 to 40.
        if (clampedW % 16 != 0) {
            for (int k = 0; k < clampedH / 16; k++) {
                graphics.drawImage(image, x + 16 * (clampedW / 16) - (16 - clampedW % 16), y + k * 16, 0);
            }
        }
        if (clampedH % 16 != 0) {
            for (int j = 0; j < clampedW / 16; j++) {
                graphics.drawImage(image, x + j * 16, y + 16 * (clampedH / 16) - (16 - clampedH % 16), 0);
            }
        }
        ImageLoader.resetClip(graphics);
    }

    public static void drawFrame(Graphics graphics, Image[] images, int x, int y, int w, int h) {
        // The box is clipped to the requested area. Its size is then clamped to at least 32 and at
        // most the screen.
        graphics.setClip(x, y, w, h);
        int clampedW = w;
        int clampedH = h;
        if (clampedW < 32) {
            clampedW = 32;
        } else if (clampedW > screenWidth) {
            clampedW = screenWidth;
        }
        if (clampedH <= 32) {
            clampedH = 32;
        } else if (clampedH > screenHeight) {
            clampedH = screenHeight;
        }
        for (int i = 1; i < clampedW / 16; i++) {
            graphics.drawImage(images[1], x + i * 16, y, 0);
            if (clampedH == 16) {
                ImageLoader.drawTransformed(graphics, images[1], 1, x + i * 16, y + 8);
            } else {
                ImageLoader.drawTransformed(graphics, images[1], 1, x + i * 16, y + clampedH - 16);
            }
        }
        for (int i = 1; i < clampedH / 16; i++) {
            graphics.drawImage(images[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
            ImageLoader.drawTransformed(graphics, images[2], 2, x + clampedW - 16, y + (i << 4));
        }
        // Corners are drawn after the edges so they cover the edge tiles' ends.
        graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawTransformed(graphics, images[0], 2, x + clampedW - 16, y);
        if (clampedH == 16) {
            ImageLoader.drawTransformed(graphics, images[0], 1, x, y + 8);
            ImageLoader.drawTransformed(graphics, images[0], 3, x + clampedW - 16, y + 8);
        } else {
            ImageLoader.drawTransformed(graphics, images[0], 1, x, y + clampedH - 16);
            ImageLoader.drawTransformed(graphics, images[0], 3, x + clampedW - 16, y + clampedH - 16);
        }
        ImageLoader.resetClip(graphics);
    }

    public static void drawImageTiled48(Graphics graphics, Image image, int x, int y, int w, int h) {
        int clampedW = w;
        int clampedH = h;
        // The clip uses the requested size, so the 48-pixel minimum below is cut back to w by h.
        graphics.setClip(x, y, w, h);
        if (clampedW < 48) {
            clampedW = 48;
        } else if (clampedW > screenWidth) {
            clampedW = screenWidth;
        }
        if (clampedH <= 48) {
            clampedH = 48;
        } else if (clampedH > screenHeight) {
            clampedH = screenHeight;
        }
        for (int i = 0; i < clampedW / 48; i++) {
            for (int j = 0; j < clampedH / 48; j++) {
                graphics.drawImage(image, x + i * 48, y + j * 48, 0);
            }
        }
        if (clampedW % 48 != 0) {
            for (int j = 0; j < clampedH / 48; j++) {
                graphics.drawImage(image, x + 48 * (clampedW / 48) - (48 - clampedW % 48), y + j * 48, 0);
            }
        }
        if (clampedH % 48 != 0) {
            // The extra iteration also fills the bottom-right corner left by the two partial
            // strips.
            for (int i = 0; i < clampedW / 48 + 1; i++) {
                graphics.drawImage(image, x + i * 48, y + 48 * (clampedH / 48) - (48 - clampedH % 48), 0);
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

    public final void drawBubble(Graphics graphics, Image image, int x, int y, int bubbleWidth) {
        int width = image.getWidth();
        int height = image.getHeight() + 2;
        int boxWidth = bubbleWidth - 5;
        int top = y - 2;
        graphics.drawImage(image, x - this.cornerOffset, top - this.cornerOffset, 0);
        ImageLoader.drawTransformed(graphics, image, 1, x - this.cornerOffset, top + height + this.cornerOffset);
        ImageLoader.drawTransformed(graphics, image, 2, x + boxWidth - width + this.cornerOffset, top - this.cornerOffset);
        ImageLoader.drawTransformed(graphics, image, 7, x + boxWidth - width + this.cornerOffset, top + height + this.cornerOffset);
        // cornerOffset cycles 0 to 4 once per call, pushing the four corners outward to animate the
        // bubble.
        if(this.cornerOffset > 3) {
            this.cornerOffset = 0;
        }
        else {
            ++this.cornerOffset;
        }
    }

    private void drawSystemMenu(Graphics graphics) {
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
            // menuOptionIndex is the highlighted option index.
            if (menuOptionIndex == i) {
                ImageLoader.drawOutlinedString(graphics, menuOptions[i], screenWidth >> 1, (screenHeight - 208 >> 1) + 5 + spacing * i, 0, 7535032, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.setColor(-1);
                graphics.drawString(menuOptions[i], screenWidth >> 1, (screenHeight - 208 >> 1) + 5 + spacing * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawFrameBox(Graphics graphics, int x, int y, int w, int h) {
        // actionCounter steps the box open at 30%, 60% and then 90% of w, centred after a 20-pixel
        // margin. With w = 280 the first box is 84 wide at x = 118. Help text appears only at full
        // width.
        if (actionCounter < 1) {
            drawImageTiled48(graphics, backgroundImages[0], 20 + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
            return;
        }
        if (actionCounter < 2) {
            drawImageTiled48(graphics, backgroundImages[0], 20 + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
            return;
        }
        if (actionCounter < 3) {
            drawImageTiled48(graphics, backgroundImages[0], 20 + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
            drawFrame(graphics, frameImages, 20 + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
            return;
        }
        drawImageTiled48(graphics, backgroundImages[0], 20, y, w, h);
        drawFrame(graphics, frameImages, 20, y, w, h);
        graphics.setColor(-1);
        for (int i = 0; i < messageLines.length; i++) {
            graphics.drawString(messageLines[i], screenWidth / 2, y + 6 + i * 22, Graphics.TOP | Graphics.HCENTER);
        }
    }


    private void drawHelpScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageTiled48(graphics, backgroundImages[0], 0, 0, screenWidth, screenHeight);
        drawFrame(graphics, frameImages, 0, 0, screenWidth, screenHeight);
        graphics.setColor(-1);
        ImageLoader.drawOutlinedString(graphics, GameData2.helpTitles[helpTopic], screenWidth >> 1, 10, 1525021, 7535032, Graphics.TOP | Graphics.HCENTER);
        // Each arrow sits 10 pixels beyond a full title width from the centre, not half a width.
        ImageLoader.drawTransformed(graphics, helpArrowImage, 4, (screenWidth >> 1) - 10 - font.stringWidth(GameData2.helpTitles[helpTopic]), 12);
        ImageLoader.drawTransformed(graphics, helpArrowImage, 7, (screenWidth >> 1) + 10 + font.stringWidth(GameData2.helpTitles[helpTopic]), 12);
        if (helpTextLines != null) {
            // Labels are split into pages of pageSize, and helpPage is the page index. A page index
            // below length / pageSize is full; otherwise only the remainder is drawn. With 7
            // labels and pageSize 3, page 2 shows only label 6. If the length divides evenly and
            // helpPage reaches length / pageSize, nothing is drawn. pageSize must be non-zero.
            if (helpPage < helpTextLines.length / pageSize) {
                for (int i = 0 + helpPage * pageSize; i < 0 + helpPage * pageSize + pageSize; i++) {
                    ImageLoader.drawOutlinedString(graphics, helpTextLines[i], 30, 32 + (i - helpPage * pageSize) * 22, 15303187, 7535032, 0);
                }
            } else {
                for (int i = 0 + helpPage * pageSize; i < 0 + helpPage * pageSize + helpTextLines.length % pageSize; i++) {
                    ImageLoader.drawOutlinedString(graphics, helpTextLines[i], 30, 32 + (i - helpPage * pageSize) * 22, 15303187, 7535032, 0);
                }
            }
        }

        if (helpHasMorePages) {
            ImageLoader.drawOutlinedString(graphics, "更多", 20, screenHeight - 25, 1525021, 7535032, 0);
        }
    }


    public static final void drawShade(Graphics graphics, int x, int y, int top, int barWidth, int rows) {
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
            graphics.drawRGB(pixels, 0, barWidth, x, row, barWidth, top + rows - (row - top) > 1 ? 1 : top + rows - (row - top), true);
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        // 游戏背景
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (loadingTipLines != null) {
            graphics.setColor(0xffffff);
            graphics.drawString("游戏提示：", 20, 40, 0);
            for (int i = 0; i < loadingTipLines.length; i++) {

                graphics.drawString(loadingTipLines[i], 20, 70 + i * 30, 0);

            }
        }

        graphics.setColor(0xc7161e);
        graphics.drawRect(0, screenHeight - 40 - 1, screenWidth, 2);
        graphics.setColor(0xffea15);
        // loadingStep runs 0 to 10 across the bar. At 5 the bar is half the screen width, 160
        // pixels at 320 wide.
        graphics.fillRect(0, screenHeight - 40, screenWidth * loadingStep / 10, 1);
    }


    private String[] textLines = null;
    private int subStep;
    private int spriteCount;
    private Sprite extraSprite;
    private String[] commandTexts;
    private int playerScreenX;
    private int playerScreenY;
    public Image bubbleImage;

    private void drawScene(Graphics g) {

        if (fullRedraw) {
            // Full redraw of every layer into the tile buffer
            for (int i = 0; i < layerCount; i++) {
                // The layer arrays are indexed [layer][column][row]. One more cell than
                // viewCols and viewRows is drawn on each axis, so a tile that is only partly
                // scrolled into view still has content.
                int startCol = -scrollX / tileSize;
                int startRow = -scrollY / tileSize;
                int endCol = startCol + viewCols + 1;
                int endRow = startRow + viewRows + 1;
                int tilesPerRow = tilesetImage.getWidth() / tileSize;
                for (int row = startRow; row < endRow; row++) {
                    int drawYOffset = (row - startRow) * tileSize;
                    if (row < 0 || row >= mapRows) {
                        continue;
                    }
                    for (int col = startCol; col < endCol; col++) {
                        if (col < 0 || col >= mapCols) {
                            continue;
                        }
                        int drawColumnOffset = (col - startCol) * tileSize;

                        // A negative id marks an empty cell. Because the ids are bytes, a tileset
                        // can hold only ids 0 to 127.
                        byte tileId = layerTiles[i][col][row];
                        byte transformType = tileTransforms[i][col][row];

                        if (tileId >= 0) {
                            // The clip limits drawing to one cell. The whole tileset is drawn at
                            // an offset so that only the wanted tile falls inside the clip.
                            mapBufferGraphics.setClip(drawColumnOffset, drawYOffset, tileWidth, tileHeight);

                            // This is the tile's source position in the tileset, counted row by
                            // row. Example: a sheet 128 px wide with tileSize 16 has 8 tiles per
                            // row, so tileId 19 sits at (48, 32).
                            int srcX = tileId % tilesPerRow * tileSize;
                            int srcY = tileId / tilesPerRow * tileSize;

                            // For types 1 and 3 the source y is measured from the sheet's bottom
                            // edge, and for types 2 and 3 the source x is measured from its right
                            // edge. These offsets must stay in step with how drawTransformed
                            // places the sheet for each type.
                            if (transformType == 1) {
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 1, drawColumnOffset - srcX,
                                        drawYOffset - (tilesetImage.getHeight() - srcY - tileSize));
                            } else if (transformType == 2) {
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 2,
                                        drawColumnOffset - (tilesetImage.getWidth() - srcX - tileSize), drawYOffset - srcY);
                            } else if (transformType == 3) {
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 3,
                                        drawColumnOffset - (tilesetImage.getWidth() - srcX - tileSize),
                                        drawYOffset - (tilesetImage.getHeight() - srcY - tileSize));
                            } else {
                                mapBufferGraphics.drawImage(tilesetImage, drawColumnOffset - srcX, drawYOffset - srcY, 0);
                            }
                        }
                    }
                }
                // This records the buffer's tile origin so the incremental path can detect
                // one-tile moves.
                bufferTileCol = startCol;
                bufferTileRow = startRow;
            }
            // Later frames use the incremental path until fullRedraw is set again.
            fullRedraw = false;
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
            screenColCount = viewCols + 1;
            screenRowCount = viewRows + 1;
            loopEndY = loopStartY + screenRowCount - 1;
            loopEndX = loopStartX + screenColCount - 1;

            int drawX;
            int drawY;
            byte transformType;
            tilesPerRow = tilesetImage.getWidth() / tileSize;

            mapBufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
            // Incremental path. It assumes the first visible column or row moved by exactly one
            // tile since the last frame. A larger jump shifts the buffer by only one tile but
            // still records the new origin, so such a jump must go through the full redraw by
            // setting fullRedraw. The else-if chain handles one axis per frame, so after a diagonal
            // step the row change is picked up on a following frame.
            if (bufferTileCol < loopStartX) {
                // The camera moved right by one column. Each band of mapBuffer is copied through
                // backBuffer one tile to the left, and then only the new rightmost column,
                // loopEndX, is drawn. The copy goes through backBuffer instead of drawing
                // mapBuffer onto itself.
                int dx = 0;
                int row = viewRows;
                while (row >= 0) {
                    dx = row * tileWidth;
                    // Clearing backBuffer keeps pixels of the previous band from showing through.
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(mapBuffer, -tileWidth, -dx, 0);
                    mapBufferGraphics.drawImage(backBuffer, 0, dx, 0);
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
                        tileType = tileTransforms[i][loopEndX][col];
                        if (tileId >= 0) {
                            mapBufferGraphics.setClip(drawY, drawX, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = drawY - startX;
                                drawX = drawX - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = drawX - startY;
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = drawX - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 3, drawY, drawX);
                            } else {
                                mapBufferGraphics.drawImage(tilesetImage, drawY - startX, drawX - startY, 0);
                            }
                        }
                    }
                }
                bufferTileCol = loopStartX;
            } else if (bufferTileCol > loopStartX) {
                // The camera moved left by one column. The bands are shifted right by one tile,
                // and column loopStartX is drawn at x 0.
                int dx = 0;
                int row = viewRows;
                while (row >= 0) {
                    dx = row * tileSize;
                    bufferGraphics.drawImage(mapBuffer, 0, -dx, 0);
                    mapBufferGraphics.drawImage(backBuffer, tileWidth, dx, 0);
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
                        tileType = tileTransforms[i][loopStartX][col];
                        if (tileId >= 0) {
                            mapBufferGraphics.setClip(0, dx, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;
                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = 0 - startX;
                                drawX = dx - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = 0 - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = dx - startY;
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = 0 - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = dx - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 3, drawY, drawX);
                            } else {
                                mapBufferGraphics.drawImage(tilesetImage, 0 - startX, dx - startY, 0);
                            }
                        }
                    }
                }
                bufferTileCol = loopStartX;
            } else if (bufferTileRow < loopStartY) {
                // The camera moved down by one row. Band i is copied to band i-1, which moves the
                // buffer up one tile, and row loopEndY is drawn along the bottom.
                int dy = 0;
                for (int i = 1; i <= viewRows; i++) {
                    dy = i * tileHeight;
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(mapBuffer, 0, -dy, 0);
                    mapBufferGraphics.drawImage(backBuffer, 0, dy - tileHeight, 0);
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
                        tileType = tileTransforms[i][col][loopEndY];
                        if (tileId >= 0) {
                            mapBufferGraphics.setClip(drawY, drawX, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawY = drawY - startX;
                                drawX = drawX - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 1, drawY, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = drawX - startY;
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = drawX - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 3, drawY, drawX);
                            } else {
                                mapBufferGraphics.drawImage(tilesetImage, drawY - startX, drawX - startY, 0);
                            }
                        }
                    }
                }
                bufferTileRow = loopStartY;
            } else if (bufferTileRow > loopStartY) {
                // The camera moved up by one row. The bands move down one tile, and row loopStartY
                // is drawn at y 0.
                int dy = 0;
                int row = viewRows;
                while (row >= 0) {
                    dy = row * tileSize;
                    bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    bufferGraphics.drawImage(mapBuffer, 0, -dy, 0);
                    mapBufferGraphics.drawImage(backBuffer, 0, dy + tileSize, 0);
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
                        tileType = tileTransforms[i][col][loopStartY];
                        if (tileId >= 0) {
                            mapBufferGraphics.setClip(drawY, 0, tileWidth, tileHeight);
                            startX = tileId % tilesPerRow * tileSize;
                            startY = tileId / tilesPerRow * tileSize;

                            transformType = tileType;
                            if (transformType == 1) {
                                drawX = 0 - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 1, drawY - startX, drawX);
                            } else if (transformType == 2) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = 0 - startY;
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 2, drawY, drawX);
                            } else if (transformType == 3) {
                                drawY = drawY - (tilesetImage.getWidth() - startX - tileSize);
                                drawX = 0 - (tilesetImage.getHeight() - startY - tileSize);
                                ImageLoader.drawTransformed(mapBufferGraphics, tilesetImage, 3, drawY, drawX);
                            } else {
                                mapBufferGraphics.drawImage(tilesetImage, drawY - startX, 0 - startY, 0);
                            }
                        }
                    }
                }
                bufferTileRow = loopStartY;
            }
        }

        // The buffer is drawn at the part of the scroll that is less than one tile. Example:
        // scrollX -37 with tileSize 16 gives first column 2 and x = -37 + 32 = -5.
        g.drawImage(mapBuffer, scrollX + -scrollX / tileSize * tileSize, scrollY + -scrollY / tileSize * tileSize, 0);
        // The clip on g is reset before any effects or sprites are drawn.
        ImageLoader.resetClip(g);
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] != null) {
                Effect e = effects[i];
                // posX and posY give the effect's centre and size its full extent. An effect is
                // culled only when it lies wholly off screen. Map 70 draws every effect.
                boolean visible = mapId == 70 || !(e.posX + e.size / 2 <= -scrollX || e.posY + e.size / 2 <= -scrollY || e.posX - e.size / 2 >= -scrollX + screenWidth || e.posY - e.size / 2 >= -scrollY + screenHeight);
                if (visible && e.visible) {
                    e.sprite.draw(g, e.posX + scrollX, e.posY + scrollY);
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
            if (sprites[indices[j]] == null || !sprites[indices[j]].active || (autoPlay && sprites[indices[j]].type == 63)) {
                continue;
            }
            // When canSave is set, sprite 0 is skipped here and drawn after the loop instead, on
            // top of all the others.
            if (indices[j] == 0) {
                if (!canSave) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                }
            } else {
                if (sprites[indices[j]].type != 88) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                } else if (!autoPlay) {
                    sprites[indices[j]].draw(g, scrollX, scrollY);
                }
            }

            // Visible ids from 1 to 63, other than the listed ones, get a label and the hint
            // banner. Any other id, or an invisible sprite, falls through to the task-marker
            // branch below.
            if (sprites[indices[j]].type != 63 && sprites[indices[j]].type != 64 && sprites[indices[j]].type != 56 && sprites[indices[j]].type != 1 && sprites[indices[j]].type != 3 && sprites[indices[j]].type != 4 && sprites[indices[j]].type != 2 && sprites[indices[j]].type != 65 && sprites[indices[j]].type != 127 && sprites[indices[j]].type >= 1 && sprites[indices[j]].type <= 63 && sprites[indices[j]].visible) {
                // facingType is 1-based into speakerNames, and 0 means no hint is shown.
                if (player.facingType != 0) {
                    int taskIndex = findTaskIndex(sprites[indices[j]].type);
                    if (taskIndex == -1 || !sprites[indices[j]].active || !tasks[taskIndex].done) {
                        sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                        // The 90 px frame is centred horizontally: a screen width of 320 gives x
                        // 115.
                        ImageLoader.drawFrame(g, frameImages, 16639936, screenWidth - 90 >> 1, 0, 90, 30);
                        // The text is centred on screenWidth / 2.
                        ImageLoader.drawOutlinedString(g, speakerNames[player.facingType - 1], screenWidth >> 1, 6, 5265275, 16777215, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } else {
                // A sprite that is neither talking nor waiting, and whose map from findTaskIndex
                // is not cleared, gets marker animation 9 for a boss map and 8 otherwise.
                if (!sprites[indices[j]].talking && !sprites[indices[j]].waiting) {
                    int idx = findTaskIndex(sprites[indices[j]].type);
                    if (idx != -1) {
                        if (sprites[indices[j]].active && !tasks[idx].done) {
                            if (tasks[idx].isBoss) {
                                sprites[indices[j]].setAnimation(9);
                            } else {
                                sprites[indices[j]].setAnimation(8);
                            }
                            sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                        }
                    }
                }
            }
            if (sprites[indices[j]].type == 65 && sprites[indices[j]].visible) {
                sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 15);
            }
            if (sprites[indices[j]].talking || sprites[indices[j]].waiting) {
                sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
            }
        }
        if (canSave) {
            sprites[0].draw(g, scrollX, scrollY);
            if (spriteAnimPlaying && animatingType == sprites[0].type) {
                // This label sits 16 px higher than the usual 35 px offset.
                sprites[0].drawLabel(g, sprites[0].posX + scrollX, sprites[0].posY + scrollY - 35 - 16);
            }
        }
        // On the world map the pointer follows the player.
        if (worldMapPointer != null) {
            worldMapPointer.posX = player.posX;
            worldMapPointer.posY = player.posY;
            worldMapPointer.draw(g, scrollX, scrollY);
        }
        // Scene mode blanks the whole frame after everything else is drawn. It then repaints only
        // the sprites whose id equals sceneFirstType or sceneSecondType, when that value is above 0,
        // plus the labels of talking sprites.
        if (inScene) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int j = 0; j < count; j++) {
                if (sprites[indices[j]] != null && sprites[indices[j]].active) {
                    if (sceneFirstType > 0 && sprites[indices[j]].type == sceneFirstType) {
                        sprites[indices[j]].draw(g, scrollX, scrollY);
                    }
                    if (sceneSecondType > 0 && sprites[indices[j]].type == sceneSecondType) {
                        sprites[indices[j]].draw(g, scrollX, scrollY);
                    }
                    if (sprites[indices[j]].talking) {
                        sprites[indices[j]].drawLabel(g, sprites[indices[j]].posX + scrollX, sprites[indices[j]].posY + scrollY - 35);
                    }
                }
            }
        }
    }

	static int CGA = 0;
	private int CGSR;
	public Image imgs;

	// 打开对话框
	private void showDialog(int id, int textIndex, int portraitFrame) {
		// Does nothing while currentSubState is 10.
		if (currentSubState != 10) {
			dialogShown = true;
			revealedChars = new int[2];
			revealedChars[0] = 0;
			revealedChars[1] = 0;
			messages = null;
			speakerId = id;
			// Ids 1 to 3 set the portrait frame on portraitSheets[id - 1], and id 4 always uses action 0, so
			// portraitSheets needs at least four entries for these ids.
			if (speakerId != 1 && speakerId != 2 && speakerId != 3) {
				if (speakerId == 4) {
					portraitSheets[speakerId - 1].setAction(0);
				}
			} else {
				portraitSheets[speakerId - 1].setAction(portraitFrame);
			}
			try {
				if (id == 49) {
					// Text is wrapped to screenWidth - 48, which is 272 pixels at the default
					// width of 320.
					messages = ImageLoader.splitLines(GM.dialogTexts[0], screenWidth - 48);
				} else if (id == 50) {
					messages = ImageLoader.splitLines(GM.dialogTexts[1], screenWidth - 48);
				} else if (id == 51) {
					messages = ImageLoader.splitLines(GM.dialogTexts[2], screenWidth - 48);
				} else if (id == 52) {
					if (player.hasChoice) {
						if (textIndex == 0) {
							choiceYes = true;
						} else {
							choiceYes = false;
						}
						// textIndex 0 marks the yes branch; the text comes from
						// dialogTexts[textIndex + 3].
						messages = ImageLoader.splitLines(GM.dialogTexts[textIndex + 3], screenWidth - 48);
					} else {
						messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
								screenWidth - 48);
					}
				} else if (id == 53) {
					messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
							screenWidth - 48);
				} else if (!autoPlay) {
					if (id == 8) {
						messages = ImageLoader.splitLines("今天天气不错，挺风和日丽的，今天下午有没有课，哈哈！",
								screenWidth - 48);
					} else if (id == 6) {
						messages = ImageLoader.splitLines("不要到处乱跑，记得准时回家。", screenWidth - 48);
					} else if (id == 14) {
						messages = ImageLoader.splitLines("读书难，读好书更难！学海无涯啊！", screenWidth - 48);
					} else if (id == 26) {
						messages = ImageLoader.splitLines("大哥，小弟不能跟随，一路小心啊。", screenWidth - 48);
					}
				} else {
					messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
							screenWidth - 48);
				}
			} catch (Exception ex) {
				// If loading fails, one empty line is used so that advanceText still has a line to
				// index.
				messages = new String[1];
				messages[0] = "";
			}
			actionCounter = 0;
			lineIndex = 0;
			paused = true;
			changeSubState(10);
		}
	}

	// 逐字显示对话，按键翻页
	private void advanceText() {
		try {
			if (speakerId > 0 && speakerId < 5) {
				portraitSheets[speakerId - 1].update();
			}
			// Typewriter effect over a two-line page: the first line gains one character per call,
			// and the second only starts once the first is complete.
			if (revealedChars[0] < messages[lineIndex].length()) {
				revealedChars[0]++;
			} else {
				revealedChars[0] = messages[lineIndex].length();
				if (messages.length > lineIndex + 1 && revealedChars[0] == messages[lineIndex].length()) {
					if (revealedChars[1] < messages[lineIndex + 1].length()) {
						revealedChars[1]++;
					} else {
						revealedChars[1] = messages[lineIndex + 1].length();
					}
				}
			}
			// Last-page test: with 3 lines the page at 0 gives 1 >= 2, false, so the next press
			// moves to 2, where 3 >= 2 is true; with 1 or 2 lines the first page is already the
			// last.
			if (lineIndex + 1 >= messages.length - 1) {
				if (!actionPressed && !confirmPressed) {
					return;
				}
				clearKeys();
				// A press on a fully shown page ends the dialog; a press while text is still
				// growing only completes both lines at once.
				if (revealedChars[0] >= messages[lineIndex].length()
						&& (messages.length <= lineIndex + 1 || revealedChars[1] >= messages[lineIndex + 1].length())) {
					actionCounter = 0;
					lineIndex = 0;
					revealedChars[0] = 0;
					revealedChars[1] = 0;
					for (int i = 0; i < spriteCount; i++) {
						if (sprites[i] != null) {
							sprites[i].talking = false;
						}
					}
					dialogShown = false;
					if (autoPlay) {
						stepCount++;
					}
					// Where the dialog leads: 53 goes to sub state 31, 49 to 51 go to 30, 52 with
					// a pending choice branches on choiceYes, and everything else returns to 11.
					if (speakerId == 53) {
						changeSubState(31);
					} else if (speakerId != 51 && speakerId != 50 && speakerId != 49) {
						if (speakerId == 52 && player.hasChoice) {
							if (choiceYes) {
								showChoiceBox(3);
							} else {
								// Staying (text 1, after the choice) restores the party, grants
								// every reward item and queues action 17 before leaving.
								for (int i = 0; i < gameData.partyIds.length; i++) {
									if (gameData.partyIds[i] >= 0) {
										gameData.setHpMpPercent(gameData.partyIds[i], 100, 100);
									}
								}
								for (int i = 0; i < gameData.rewardItems.length; i++) {
									gameData.addItem(gameData.rewardItems[i]);
								}
								effectPlaying = true;
								actionQueue[0] = 17;
								changeSubState(11);
							}
						} else {
							changeSubState(11);
						}
					} else {
						changeSubState(30);
					}
				} else {
					revealedChars[0] = messages[lineIndex].length();
					if (messages.length <= lineIndex + 1) {
						return;
					}
					revealedChars[1] = messages[lineIndex + 1].length();
				}
			} else {
				if (!actionPressed && !confirmPressed) {
					return;
				}
				clearKeys();
				if (revealedChars[0] >= messages[lineIndex].length()
						&& (messages.length <= lineIndex + 1 || revealedChars[1] >= messages[lineIndex + 1].length())) {
					// Pages advance two lines at a time, matching the two counters in revealedChars.
					lineIndex += 2;
					revealedChars[0] = 0;
					revealedChars[1] = 0;
					return;
				}
				revealedChars[0] = messages[lineIndex].length();
				if (messages.length <= lineIndex + 1) {
					return;
				}
				revealedChars[1] = messages[lineIndex + 1].length();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The new state is stored and painted before its resources are set up; serviceRepaints waits
	 * for that paint to finish.
	 */
	private void changeState(int targetState) {
		currentState = targetState;
		repaint();
		serviceRepaints();
		actionCounter = 0;
		loadingStep = 0;
		switch (targetState) {
		case 0:
			splashImage = ImageLoader.loadImage("/startup.png");
			return;
		case 1:
			loadingStep = 0;
			splashImage = null;
			menuImages = null;
			return;
		case 2: {
			CGSR = 0;
			CGA = 0;
			// A story fight left for the title, by the revive card, ends with it.
			inStoryBattle = false;
			currentSubState = 4;
			helpTextLines = null;
			creditsText = null;
			// Picks a random loading tip and wraps it to screenWidth - 60.
			int tipIndex = ImageLoader.randomInRange(0, GM.loadingTips.length - 1);
			loadingTipLines = ImageLoader.splitLines(GM.loadingTips[tipIndex], screenWidth - 60);
			repaint();
			serviceRepaints();
			scrollX = 0;
			scrollY = 0;
			loadingStep = 0;
			spriteCount = 0;
			effectCount = 0;
			clearItems();
			player = null;
			clearImages();
			clearImageCache();
			return;
		}
		case 3:
			cursorPos = 0;
			checkSaveRecord();
			currentSubState = 4;
			return;
		case 7: {
			currentSubState = 0;
			cgImages = null;
			helpTextLines = null;
			creditsText = null;
			storyLines = null;
			loadingStep = 0;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = ImageLoader.randomInRange(0, GM.loadingTips.length - 1);
			loadingTipLines = ImageLoader.splitLines(GM.loadingTips[tipIndex], screenWidth - 60);
			clearItems();
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 8:
			playMusic(1);
			changeSubState(11);
			return;
		case 43: {
			cgImages = null;
			currentSubState = 0;
			storyLines = null;
			loadingStep = 0;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = ImageLoader.randomInRange(0, GM.loadingTips.length - 1);
			loadingTipLines = ImageLoader.splitLines(GM.loadingTips[tipIndex], screenWidth - 60);
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 44:
			storyScroll = 0;
			currentSubState = 0;
			return;
		case 45:
			helpTextLines = null;
			creditsText = null;
			storyLines = null;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			unloadMap();
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		case 46:
			playMusic(2);
			changeSubState(11);
			return;
		default:
			return;
		}
	}

	private void setCursor(int id, int tileCol, int tileRow, int direction) {
		this.mapId = id;
		curDirection = direction;
		// playerPosition holds the column, row and direction, in that order.
		GameData.playerPosition[0] = tileCol;
		GameData.playerPosition[1] = tileRow;
		GameData.playerPosition[2] = curDirection;
	}

	private void loadEndingScreen() {
		refreshFrame();
		refreshFrame();

		// =====加载结束画面=====
		if (endingIndex == -1) {
			// An endingIndex of -1 uses the first ending text.
			storyLines = ImageLoader.splitLines(GM.endingTexts[0], screenWidth - 32);
		} else {
			storyLines = ImageLoader.splitLines(GM.endingTexts[endingIndex], screenWidth - 32);
		}

		// =====加载CG图片=====
		refreshFrame();
		// Loads /cg/1.png to /cg/3.png; drawEnding reads cgImages[endingIndex] only while endingIndex
		// < 3.
		cgImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			cgImages[i] = ImageLoader.loadImage("/cg/" + (i + 1) + ".png");
		}

		// =====切换到结局界面=====
		refreshFrame();
		refreshFrame();
		refreshFrame();
		refreshFrame();
		refreshFrame();
		refreshFrame();
		refreshFrame();
		changeState(44);
	}

	private void drawEnding(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(-1);
		if (endingIndex == -1) {
			// 难度选择界面
			drawImageTiled48(g, backgroundImages[0], 0, 0, screenWidth, screenHeight);
			drawFrame(g, frameImages, 0, 0, screenWidth, screenHeight);
			// The menu top is ((screenHeight - 100) >> 1) + 5; at a height of 240 that is 75, so
			// the title sits at 35 and the options at 75, 115 and 155.
			ImageLoader.drawOutlinedString(g, "难度选择", screenWidth >> 1, ((screenHeight - 100) >> 1) + 5
					- 40, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < difficultyNames.length; i++) {
				if (difficulty == i) {
					ImageLoader.drawOutlinedString(g, difficultyNames[i], screenWidth >> 1, ((screenHeight - 100) >> 1) + 5 + i * 40, 1525021, 7535032, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					ImageLoader.drawOutlinedString(g, difficultyNames[i], screenWidth >> 1, ((screenHeight - 100) >> 1) + 5 + i * 40, 15303187, 0, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
			// The bubble is centred on the selected name: x is (screenWidth - textWidth - 20) / 2
			// and the width is textWidth + 25.
			this.drawBubble(g, imgs, ((screenWidth - font.stringWidth(difficultyNames[difficulty])) - 20) >> 1,
					(((screenHeight - 100) >> 1) + 5) + 40 * difficulty, font.stringWidth(difficultyNames[difficulty]) + 25);
			return;
		}
		if (endingIndex < 3) {
			g.drawImage(cgImages[endingIndex], screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
			// Story text is clipped to a band from y 145 that is screenHeight - 175 tall, which is
			// 65 pixels at 240.
			g.setClip(0, 145, screenWidth, screenHeight - 175);
			g.setColor(0xffffff);
			g.setColor(-1);
			for (int i = 0; i < storyLines.length; i++) {
				// Lines start at y 280, 22 pixels apart, and scroll up as storyScroll grows.
				g.drawString(storyLines[i], screenWidth / 2, 280 + i * 22
						- storyScroll, Graphics.TOP | Graphics.HCENTER);
			}
		}
		ImageLoader.resetClip(g);

		g.setColor(0xFF0000);
		g.setColor(-1);
		// The hint blinks: it shows for 4 ticks of actionCounter, then hides for 4.
		if ((actionCounter / 4) % 2 == 0) {
			g.drawString("按0键跳过", screenWidth / 2, screenHeight - 22,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	// 对话结束后处理剧情事件
	private void updateMessageBox() {
		if (waitingForKey) {
			if (actionPressed || confirmPressed) {
				clearKeys();
				waitingForKey = false;
			}
		} else {
			// Waits until actionCounter passes 30 before acting.
			if (actionCounter > 30) {
				if (!blocked) {
					if (autoPlay) {
						// Column 1 of the current event row selects the party change; stepCount
						// moves on once per event.
						if (eventTable[stepCount][1] == 22) {
							gameData.joinParty(1);
							gameData.setMemberStats(1, 3, 1);
							System.out.println("添加王雨荷入队");
						} else if (eventTable[stepCount][1] == 29) {
							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 34) {
							gameData.rejoinParty(1);
							System.out.println("添加王雨荷队");
						} else if (eventTable[stepCount][1] == 52) {
							gameData.joinParty(2);
							gameData.setMemberStats(2, 18, 9);
							System.out.println("添加上官清队伍");

							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 53) {
							gameData.joinParty(3);
							gameData.setMemberStats(3, 18, 9);
							System.out.println("添加月莲队伍");
						} else if (eventTable[stepCount][1] == 68) {
							gameData.leaveParty(3);
							System.out.println("月莲离开队");
						} else if (eventTable[stepCount][1] == 69) {
							gameData.rejoinParty(1);
							System.out.println("添加王雨荷队");
						} else if (eventTable[stepCount][1] == 71) {
							gameData.leaveParty(2);
							System.out.println("上官清离开队");
						} else if (eventTable[stepCount][1] == 78) {
							gameData.rejoinParty(3);
							System.out.println("添加月莲队");
						} else if (eventTable[stepCount][1] == 81) {
							gameData.rejoinParty(2);
							System.out.println("添加上官清");
						} else if (eventTable[stepCount][1] == 87) {
							gameData.leaveParty(3);
							System.out.println("月莲离开队");
						} else if (eventTable[stepCount][1] == 108) {
							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 109) {
							gameData.leaveParty(2);
							System.out.println("上官清开队");
						}
						stepCount++;
					}
					if (currentState == 3) {
						changeSubState(4);
					} else {
						changeSubState(11);
					}
				} else {
					// When blocked, the flag is cleared and the player takes one step opposite to
					// the current direction: 2 and 3 swap, as do 0 and 1.
					blocked = false;
					changeSubState(11);
					// 转向反方向后移动一步
					if (player.direction == 2) {
						startMove(3, 1);
					} else if (player.direction == 3) {
						startMove(2, 1);
					} else if (player.direction == 0) {
						startMove(1, 1);
					} else if (player.direction == 1) {
						startMove(0, 1);
					}
				}
			}
		}
	}

	protected final void hideNotify() {
		clearKeys();
		dialogConfirmed = true;
		if (soundEnabled) {
			// suspended is set only if sound was on before it is switched off here.
			suspended = true;
		}
		soundEnabled = false;
	}

	protected final void showNotify() {
		// The game loop starts once the canvas is on the display.
		if (gameThread != null && !gameThread.isAlive()) {
			gameThread.start();
		}
	}

	/** Ends the game loop; the MIDlet calls it when it is destroyed. */
	final void stop() {
		gameThread = null;
	}

  private int playerTile;
  
    /**
     * One game tick runs in this order: effects, sprite moves and chasers, then script playback or
     * free-play input, then the scripted cursor walk, then the timed-wait check.
     */
    private void updateGame() {
        try {
            // Only the first effectCount effect slots are played. Null and inactive slots are
            // skipped.
            for (int i = 0; i < effectCount; i++)
                if (effects[i] != null && effects[i].active)
                    effects[i].sprite.update();

            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null) {
                    if (sprites[i].active) {
                        if (!sprites[i].waiting)
                            sprites[i].update();

                        // A scripted move steps 4 pixels per tick along moveDir. The distance is
                        // checked before each step, so it overshoots to the next multiple of 4.
                        // For example, moveDistance 30 from startY 100 moving up ends at posY 68,
                        // after 8 steps, and the stop is detected on the 9th tick.
                        if (sprites[i].moving) {
                            if (!sprites[i].silentMove) {
                                // The animStop fields are static, so these indices apply to every
                                // sprite that stops after this point in the loop, type 1 sprites
                                // included.
                                if (sprites[i].type != 1) {
                                    Sprite.animStopUp = 4;
                                    Sprite.animStopDown = 5;
                                    Sprite.animStopLeft = 6;
                                    Sprite.animStopRight = 7;
                                }

                                // Direction codes are 0 = up, 1 = down, 2 = left, 3 = right. The
                                // same codes are used by setFacing, panCameraByStep and the patrol
                                // logic below.
                                if (sprites[i].moveDir == 0) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        // Finishing any move clears the global paused flag, even
                                        // if another sprite's move is still running. startX,
                                        // startY and moveDistance are zeroed so the next move
                                        // starts from fresh values.
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopUp);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyUp);
                                    } else {
                                        sprites[i].posY -= 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(0);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyUp);
                                        // It is the player's facing that is updated here, not this
                                        // sprite's, so a followCamera sprite turns the player
                                        // along with its own move.
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 0);
                                    }
                                }

                                if (sprites[i].moveDir == 1) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopDown);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyDown);
                                    } else {
                                        sprites[i].posY += 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkDown);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyDown);
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 1);
                                    }
                                }

                                if (sprites[i].moveDir == 2) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopLeft);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyLeft);
                                    } else {
                                        sprites[i].posX -= 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkLeft);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyLeft);
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 2);
                                    }
                                }

                                if (sprites[i].moveDir == 3) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopRight);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyRight);
                                    } else {
                                        sprites[i].posX += 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkRight);
                                        else
                                            sprites[i].setAnimation(Sprite.animFlyRight);
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 3);
                                    }
                                }
                            } else {
                                // move without changing the animation
                                if (sprites[i].moveDir == 0) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posY -= 4;
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 0);
                                    }
                                }

                                if (sprites[i].moveDir == 1) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posY += 4;
                                        if (sprites[i].followCamera) {
                                            stepWithCamera(player, 1);
                                        }
                                    }
                                }

                                if (sprites[i].moveDir == 2) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posX -= 4;
                                        if (sprites[i].followCamera) {
                                            stepWithCamera(player, 2);
                                        }
                                    }
                                }

                                if (sprites[i].moveDir == 3) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posX += 4;
                                        if (sprites[i].followCamera)
                                            stepWithCamera(player, 3);
                                    }
                                }
                            }
                        }
                    }

                    // chasing enemies
                    if (sprites[i].type == 63 && !battleStarting && !autoPlay) {
                        // This is a squared pixel distance, so the 900 test below means within 30
                        // pixels. For example, a dx of 18 and a dy of 24 gives 324 + 576 = 900,
                        // which is not chasing range.
                        int distSq = (sprites[i].posX - this.player.posX) * (sprites[i].posX - player.posX) + (sprites[i].posY - this.player.posY) * (sprites[i].posY - player.posY);

                        if (sprites[i].type == 63) {
                            if (sprites[i].active) {
                                // The hit test is given the player's top-left corner, that is the
                                // centre minus half the size. No catch happens while canSave is
                                // set.
                                if (sprites[i].isHit(player.posX - (player.width >> 1), player.posY - (player.height >> 1), player, 0) && !canSave) {
                                    int id = sprites[i].index;
                                    int timer = sprites[i].hideTimer;
                                    // The catch list is grown by one entry by copying into a new
                                    // array. Each catch appends {id, hideTimer}, so catching the
                                    // same sprite twice gives two entries with the same id.
                                    if (caughtChasers == null) {
                                        caughtChasers = new int[1][2];
                                        caughtChasers[0][0] = id;
                                        caughtChasers[0][1] = timer;
                                    } else {
                                        int[][] copy = new int[caughtChasers.length][2];
                                        for (int j = 0; j < copy.length; j++) {
                                            System.arraycopy(caughtChasers[j], 0, copy[j], 0, 2);
                                        }
                                        caughtChasers = null;
                                        caughtChasers = new int[copy.length + 1][2];
                                        for (int j = 0; j < copy.length; j++) {
                                            System.arraycopy(copy[j], 0, caughtChasers[j], 0, 2);
                                        }
                                        caughtChasers[copy.length][0] = id;
                                        caughtChasers[copy.length][1] = timer;
                                    }
                                    sprites[i].active = false;
                                    // Setting battleStarting stops chaser processing and player input
                                    // from the next tick on, because both require battleStarting to be
                                    // false.
                                    battleStarting = true;
                                    savePlayerPos();
                                }

                                // The chase check still runs on the tick of a catch, because
                                // active was tested before the hit deactivated the sprite.
                                if (distSq < 900 && !canSave) {
                                    // Chasing runs at speed 5 and patrolling at speed 2, so a
                                    // chaser outruns a walking player (speed 5 as well) only when
                                    // that player is blocked.
                                    sprites[i].speedX = 5;
                                    sprites[i].speedY = 5;
                                    sprites[i].faceTo(player);

                                    if (this.canSpriteMove(sprites[i]))
                                        sprites[i].step();
                                } else {
                                    sprites[i].speedX = 2;
                                    sprites[i].speedY = 2;
                                    // patrolAxis 1 patrols left and right, and 2 patrols up and
                                    // down. A blocked step reverses the direction instead of
                                    // moving. When actionCounter is 1, the patrol restarts heading
                                    // left or up.
                                    if (sprites[i].patrolAxis == 1) {
                                        if (actionCounter == 1)
                                            sprites[i].direction = 2;
                                        if (this.canSpriteMove(sprites[i]))
                                            sprites[i].step();
                                        else if (sprites[i].direction == 2)
                                            sprites[i].direction = 3;
                                        else if (sprites[i].direction == 3)
                                            sprites[i].direction = 2;
                                    } else if (sprites[i].patrolAxis == 2) {
                                        if (actionCounter == 1)
                                            sprites[i].direction = 0;
                                        if (this.canSpriteMove(sprites[i]))
                                            sprites[i].step();
                                        else if (sprites[i].direction == 0)
                                            sprites[i].direction = 1;
                                        else if (sprites[i].direction == 1)
                                            sprites[i].direction = 0;
                                    }

                                    // keep the patrol within 30 pixels of home
                                    if (sprites[i].posX > sprites[i].homeX + 30)
                                        sprites[i].direction = 2;
                                    if (sprites[i].posX < sprites[i].homeX - 30)
                                        sprites[i].direction = 3;

                                    if (sprites[i].posY > sprites[i].homeY + 30)
                                        sprites[i].direction = 0;
                                    if (sprites[i].posY < sprites[i].homeY - 30)
                                        sprites[i].direction = 1;
                                }
                            } else {
                                // While caught, the timer counts one per tick and is mirrored into
                                // the first catch entry with this id. On the 301st tick the sprite
                                // respawns at home and that entry is removed.
                                sprites[i].hideTimer += 1;
                                int id = sprites[i].index;
                                int timer = sprites[i].hideTimer;
                                if (caughtChasers != null) {
                                    for (int j = 0; j < caughtChasers.length; j++) {
                                        if (caughtChasers[j][0] == id) {
                                            caughtChasers[j][1] = timer;
                                            break;
                                        }
                                    }
                                }
                                if (sprites[i].hideTimer > 300) {
                                    sprites[i].hideTimer = 0;
                                    sprites[i].active = true;
                                    sprites[i].posX = sprites[i].homeX;
                                    sprites[i].posY = sprites[i].homeY;
                                    int removeId = sprites[i].index;
                                    if (caughtChasers != null) {
                                        int index = 0;
                                        boolean found = false;
                                        for (int j = 0; j < caughtChasers.length; j++) {
                                            if (caughtChasers[j][0] == removeId) {
                                                found = true;
                                                index = j;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            // Removing the only entry leaves caughtChasers null rather
                                            // than an empty array. The continue just moves on to
                                            // the next sprite.
                                            if (caughtChasers.length == 1) {
                                                caughtChasers = null;
                                                continue;
                                            }
                                            // Entries before the index are copied as is, and
                                            // entries after it shift down by one. For example,
                                            // removing index 1 from [A,B,C] gives [A,C].
                                            int[][] copy = new int[caughtChasers.length - 1][2];
                                            for (int j = 0; j < copy.length; j++) {
                                                if (j < index) {
                                                    System.arraycopy(caughtChasers[j], 0, copy[j], 0, 2);
                                                } else if (j >= index) {
                                                    System.arraycopy(caughtChasers[j + 1], 0, copy[j], 0, 2);
                                                }
                                            }
                                            caughtChasers = null;
                                            caughtChasers = new int[copy.length][2];
                                            for (int j = 0; j < caughtChasers.length; j++) {
                                                System.arraycopy(copy[j], 0, caughtChasers[j], 0, 2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (isBoss && !autoWalking) {
                int x = 0;
                int y = 0;
                String s = null;
                String command = s.substring(0, 2);
                int value = Integer.parseInt(s.substring(2));
                if (command.equals("go")) {
                    x = value / 100;
                    y = value % 100;
                    scrollCameraTo(x, y);
                    isBoss = false;
                }
                if (command.equals("to")) {
                    y = value % 10000 % 100;
                    x = value % 10000 / 100;
                    enterMap(value / 10000, x, y);
                    isBoss = false;
                }
                command.equals("mm");
            }

            if (autoPlay) {
                if (GameCanvas.upPressed) {
                    this.player.setFacing(0);
                    this.panCameraByStep(0);
                } else if (GameCanvas.downPressed) {
                    this.player.setFacing(1);
                    this.panCameraByStep(1);
                } else if (GameCanvas.leftPressed) {
                    this.player.setFacing(2);
                    this.panCameraByStep(2);
                } else if (GameCanvas.rightPressed) {
                    this.player.setFacing(3);
                    this.panCameraByStep(3);
                }

                // serviceRepaints blocks until the pending paint is done, so the frame is drawn
                // before the script step runs.
                this.repaint();
                this.serviceRepaints();

                // run the current script step
                if (!this.effectPlaying) {
                    // This finds the row whose index equals stepCount. If stepCount has passed the
                    // last row, no step runs. Rows are {opcode, a, b, c}. Nothing is dispatched
                    // while effectPlaying is set.
                    for (int i = 0; i < eventTable.length; ++i) {
                        if (this.stepCount == i) {
                            switch (this.eventTable[i][0]) {
                            case 0:
                                int spriteType = this.eventTable[i][1];
                                for (int l = 0; l < this.spriteCount; l++) {
                                    if (this.sprites[l] == null || this.sprites[l].type != spriteType)
                                        continue;
                                    this.sprites[l].scripted = true;
                                    this.sprites[l].setMode(3);
                                }
                                this.showDialog(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 1:
                                this.playSpriteAnimation(this.eventTable[i][1], this.eventTable[i][2], true);
                                break;
                            // The target cell is the pixel argument divided by 16. For example, a
                            // = 40 and b = 72 give cell (2, 4). The guard keeps a repeated tick
                            // from restarting a walk already in progress.
                            case 2:
                                int arg1 = this.eventTable[i][1];
                                int arg2 = this.eventTable[i][2];
                                int arg3 = arg1;
                                if (!this.cursorActive) {
                                    this.cursorActive = true;
                                    this.cursorCellX = arg3 / 16;
                                    this.cursorCellY = arg2 / 16;

                                    this.player.speedX = 4;
                                    this.player.speedY = 4;

                                    paused = true;
                                }
                                break;
                            // This is a timed wait. waitFrames holds the length and animFrame
                            // restarts at 0. The wait ends in the check at the bottom of this
                            // method once animFrame exceeds waitFrames.
                            case 3:
                                int v1 = this.eventTable[i][1];
                                if (!scriptWaiting) {
                                    scriptWaiting = true;
                                    waitFrames = v1;
                                    animFrame = 0;
                                }
                                break;
                            case 4:
                                this.scrollCameraTo(this.eventTable[i][1], this.eventTable[i][2]);
                                break;
                            case 5:
                                v1 = this.eventTable[i][1];
                                int v2 = this.eventTable[i][2];
                                arg3 = v1;
                                for (int l = 0; l < this.spriteCount; l++) {
                                    if (this.sprites[l] == null || this.sprites[l].type != arg3)
                                        continue;
                                    this.sprites[l].setAnimation(v2);
                                }
                                // autoPlay is always true inside this block. Opcodes 5, 16, 23 and
                                // 32 advance the script themselves. The other opcodes wait for
                                // something else to advance stepCount, such as cursor arrival, the
                                // timed wait, a finished waitTarget or the called method.
                                if (this.autoPlay) this.stepCount++;
                                break;
                            case 6:
                                this.waitingForKey = false;
                                // When a is -2, the step grants tasks[b].rewards[c], laid out
                                // as {kind, id, amount}. Kind 0 adds money, 2 adds an item, 3 adds
                                // equipment, 1 shows the amount, 4 shows nothing, and 5 shows
                                // speakerNames[amount - 1]. Any other a is a line number into ts.say,
                                // and 78 has a fixed message.
                                if (this.eventTable[i][1] == -2) {
                                    if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 0) {
                                        this.gameData.money += this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2];
                                        this.setMessage("得到" + this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] + "钱");
                                    } else if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 1) {
                                        this.setMessage("得到" + this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] + "经验");
                                    } else if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 2) {
                                        CountReward countReward = new CountReward(this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][1], this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2]);
                                        this.gameData.addItem(countReward.itemId, countReward.count);
                                        this.setMessage("得到" + countReward.count + "个" + countReward.name);
                                    } else if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 3) {
                                        EquipReward equipReward = new EquipReward(this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][1], this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2]);
                                        this.gameData.addEquip(equipReward.equipId, 0, equipReward.count);
                                        this.setMessage("得到" + equipReward.count + "个" + equipReward.name);
                                    } else if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] != 4) {
                                        if (this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 5) {
                                            // Hint numbers in reward data start at 1, so amount 1
                                            // shows speakerNames[0].
                                            this.setMessage("找到" + this.speakerNames[this.tasks[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] - 1]);
                                        }
                                    }
                                } else {
                                    if (eventTable[i][1] == 78)
                                        this.setMessage("月怜加入队伍");
                                    else
                                        this.setMessage(ImageLoader.readText("/say/ts.say", this.eventTable[i][1]));
                                }
                                break;
                            case 7:
                                this.moveGroup(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], true);
                                break;
                            case 8:
                                this.setGroupVisible(this.eventTable[i][1], this.eventTable[i][2]);
                                break;
                            case 9:
                                this.focusCamera(this.eventTable[i][1]);
                                break;
                            case 10:
                                this.finishScript(this.eventTable[i][1]);
                                break;
                            case 11:
                                this.moveSprite(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            // This stores a, b and c in actionQueue and sets effectPlaying, which
                            // halts script dispatch until something clears it. An a of 10 or 16
                            // starts fully faded (255), and 13 starts clear (0).
                            case 12:
                                arg1 = this.eventTable[i][1];
                                arg2 = this.eventTable[i][2];
                                arg3 = this.eventTable[i][3];
                                if (!this.effectFirstFrame) {
                                    this.effectFirstFrame = true;
                                }

                                if (arg1 == 10 || arg1 == 16) {
                                    fadeAlpha = 255;
                                }
                                if (arg1 == 13) {
                                    fadeAlpha = 0;
                                }
                                // Action 6 and the black screen drop the effect sheet; it is loaded again here.
                                if (effectSprite == null) {
                                    effectSprite = new SpriteSheet("/spr/texiao.sprite", "/spr/texiao.png");
                                }
                                this.effectPlaying = true;
                                this.actionQueue[0] = arg1;
                                this.actionQueue[1] = arg2;
                                this.actionQueue[2] = arg3;
                                this.dimScreen = false;
                                break;
                            case 13:
                                this.startStoryBattle(this.eventTable[i][1]);
                                break;
                            // actionQueue becomes {b, 0, 0} and storyNumber becomes a before
                            // switching to sub-state 16. effectPlaying holds the script while that
                            // sub-state runs.
                            case 15:
                                arg1 = this.eventTable[i][1];
                                arg2 = this.eventTable[i][2];
                                this.inScene = false;
                                this.dimScreen = false;
                                this.storyNumber = arg1;
                                this.storyScroll = 0;
                                this.effectPlaying = true;
                                this.actionQueue[0] = arg2;
                                this.actionQueue[1] = 0;
                                this.actionQueue[2] = 0;
                                this.changeSubState(16);
                                break;
                            case 16:
                                this.inScene = true;
                                if (this.autoPlay) {
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 17:
                                this.endCameraVisit();
                                break;
                            case 18:
                                this.centerOnEntityType(1);
                                this.waitingForKey = true;
                                this.setMessage(ImageLoader.readText("/say/help.say", this.eventTable[i][1]));
                                break;
                            case 19:
                                this.centerOnEntityType(this.eventTable[i][1]);
                                this.resetToEntityType(this.eventTable[i][1]);
                                break;
                            case 20:
                                this.moveBattleGroup(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 21:
                                this.moveGroupFixed(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], false);
                                break;
                            // storyScroll restarts only on maps 1, 4 and 17. Every map gets
                            // dimScreen off and blackScreen on.
                            case 22:
                                if (this.currentMap == 1) {
                                    this.storyScroll = 0;
                                } else if (this.currentMap == 4) {
                                    this.storyScroll = 0;
                                } else if (this.currentMap == 17) {
                                    this.storyScroll = 0;
                                }
                                this.dimScreen = false;
                                this.blackScreen = true;
                                break;
                            case 23:
                                this.blackScreen = false;
                                if (this.autoPlay) {
                                    this.dimScreen = true;
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 24:
                                this.showDialog(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 25:
                                this.checkIdle();
                                break;
                            case 32:
                                arg1 = this.eventTable[i][1];
                                arg2 = this.eventTable[i][2];
                                this.inScene = true;
                                this.sceneFirstType = arg1;
                                this.sceneSecondType = arg2;
                                if (this.autoPlay) {
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 33:
                                this.endCameraVisit();
                                break;
                            case 30:
                                this.moveGroup(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], false);
                                break;
                            case 31:
                                this.playSpriteAnimation(this.eventTable[i][1], this.eventTable[i][2], false);
                                break;
                            case 34:
                                this.waitingForKey = true;
                                this.setMessage(ImageLoader.readText("/say/rw.say", this.eventTable[i][1]));
                                break;
                            }
                        }
                    }
                }

                // When a sprite's waitTarget finishes, it is released. Only sprites flagged
                // advancesScript move the script on. Only waiting sprites get update() here; the
                // first loop has already updated the others this tick.
                for (int i = 0; i < this.spriteCount; i++) {
                    if (this.sprites[i] != null && this.sprites[i].active) {
                        if (this.sprites[i].waiting && this.sprites[i].waitTarget != null) {
                            if (this.sprites[i].waitTarget.finished) {
                                this.sprites[i].waiting = false;
                                this.spriteAnimPlaying = false;
                                this.animatingType = 0;
                                if (this.sprites[i].advancesScript && this.autoPlay)
                                    this.stepCount++;
                                this.sprites[i].waitTarget = null;
                            }
                            this.sprites[i].update();
                        }
                    }
                }
            } else {
                this.updateTriggers();

                // Free play handles input only while the player exists and battleStarting is false. When
                // currentSubState is 10, the contact and interaction checks still run but input is
                // skipped.
                if (this.player != null && !this.battleStarting) {
                    if (currentSubState != 10) {
                        // sprites[0] is kept at the player's position before and after input, so
                        // it is drawn where the player is.
                        this.sprites[0].posX = this.player.posX;
                        this.sprites[0].posY = this.player.posY;

                        if (this.autoWalking) {
                            if (this.player.direction == 0) {
                                // A chase step ends once the player is walkSteps * 5 pixels from
                                // where it began. walkStartY holds the starting Y and walkStartX
                                // the starting X. For example, walkSteps 6 gives 30 pixels.
                                if (Math.abs(this.player.posY - this.walkStartY) >= this.walkSteps * 5) {
                                    this.autoWalking = false;
                                    GameCanvas.paused = false;
                                    this.walkStartX = 0;
                                    this.walkStartY = 0;
                                    this.walkSteps = 0;
                                    clearKeys();
                                }
                            }

                            if (this.player.direction == 1) {
                                if (Math.abs(this.player.posY - this.walkStartY) >= this.walkSteps * 5) {
                                    this.autoWalking = false;
                                    GameCanvas.paused = false;
                                    this.walkStartX = 0;
                                    this.walkStartY = 0;
                                    this.walkSteps = 0;
                                    clearKeys();
                                }
                            }

                            if (this.player.direction == 2) {
                                if (Math.abs(this.player.posX - this.walkStartX) >= this.walkSteps * 5) {
                                    this.autoWalking = false;
                                    GameCanvas.paused = false;
                                    this.walkStartX = 0;
                                    this.walkStartY = 0;
                                    this.walkSteps = 0;
                                    clearKeys();
                                }
                            }

                            if (this.player.direction == 3) {
                                if (Math.abs(this.player.posX - this.walkStartX) >= this.walkSteps * 5) {
                                    this.autoWalking = false;
                                    GameCanvas.paused = false;
                                    this.walkStartX = 0;
                                    this.walkStartY = 0;
                                    this.walkSteps = 0;
                                    clearKeys();
                                }
                            }
                        }

                        this.isBoss = false;
                        this.focusIndex = -1;
                        // This is the row-major tile index. For example, 16-pixel tiles, 20
                        // columns and position (40, 72) give row 4 and column 2, so the index is 4
                        // * 20 + 2 = 82.
                        this.playerTile = this.player.posY / this.tileHeight * this.mapCols + this.player.posX / this.tileWidth;
                        this.cursorY = 0;
                        this.curDirection = this.player.direction;

                        // Only one input is handled per tick, in the priority order confirm,
                        // cancelPressed, autoMove, the four directions, action, then idle.
                        if (GameCanvas.confirmPressed) {
                            GameCanvas.clearKeys();
                            this.changeSubState(12);
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        } else if (GameCanvas.cancelPressed) {
                            GameCanvas.clearKeys();
                            this.changeSubState(13);
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        } else if (GameCanvas.autoMove) {
                            GameCanvas.clearKeys();
                            // autoMove toggles canSave. It can be left only where canPlayerMove
                            // allows. It can be entered only when chapterStars[0] has reached
                            // chapterStarCost[0].
                            if (this.canSave && this.canPlayerMove()) {
                                this.sprites[0].setAnimation(this.player.direction + 4);
                                this.canSave = false;
                            } else if (GameCanvas.chapterStars[0] >= GameCanvas.chapterStarCost[0] && !this.canSave) {
                                this.sprites[0].setAnimation(this.player.direction + 8);
                                this.canSave = true;
                            } else {
                                this.sprites[0].posX = this.player.posX;
                                this.sprites[0].posY = this.player.posY;
                            }
                        } else {
                            if (GameCanvas.upPressed) {
                                this.player.setFacing(0);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(0);
                                    if (this.canPlayerMove()) {
                                        // Normal walking uses speed 5 and counts stepsTaken. In
                                        // canSave mode, movement uses speed 8, is gated by
                                        // canMove and does not count steps.
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(0);
                                        ++this.stepsTaken;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animFlyUp);
                                    if (this.canMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(0);
                                    }
                                }
                            } else if (GameCanvas.downPressed) {
                                this.player.setFacing(1);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkDown);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(1);
                                        ++this.stepsTaken;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animFlyDown);
                                    if (this.canMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(1);
                                    }
                                }
                            } else if (GameCanvas.leftPressed) {
                                this.player.setFacing(2);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkLeft);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(2);
                                        ++this.stepsTaken;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animFlyLeft);
                                    if (this.canMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(2);
                                    }
                                }
                            } else if (GameCanvas.rightPressed) {
                                this.player.setFacing(3);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkRight);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(3);
                                        ++this.stepsTaken;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animFlyRight);
                                    if (this.canMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(3);
                                    }
                                }
                            } else if (GameCanvas.actionPressed) {
                                GameCanvas.clearKeys();
                                if (this.player.hasFacingTarget) {
                                    if (this.player.facingType == 65) {
                                        // Type 65 triggers only once. Its state must not already
                                        // be 1, and the location is marked before switching to
                                        // sub-state 15.
                                        if (this.sprites[this.player.facingIndex].actionId != 1) {
                                            this.sprites[this.player.facingIndex].setAnimation(1);
                                            this.markChestOpened(this.mapId, this.player.facingIndex);
                                            this.changeSubState(15);
                                        }
                                    } else if (this.player.facingType != 63 && this.player.facingType != 64 && this.player.facingType != 56 && this.player.facingType != 1 && this.player.facingType != 3 && this.player.facingType != 4 && this.player.facingType != 2 && this.player.facingType >= 1 && this.player.facingType <= 56) {
                                        int taskIndex;
                                        // A facing type without a task gets plain dialog. A task
                                        // that is already completed shows nothing.
                                        if ((taskIndex = this.findTaskIndex(this.player.facingType)) != -1) {
                                            this.rebuildTasks();
                                            if (!this.tasks[taskIndex].done) {
                                                // Only tasks 0 and 2 are re-evaluated here, and only
                                                // once taskProgress is non-zero. Task 0 checks
                                                // progress against goal. Task 2 checks that this map
                                                // and this facing type match the goal. A match sets
                                                // 2, otherwise 1.
                                                if (this.taskProgress[taskIndex][0] != 0) {
                                                    switch (taskIndex) {
                                                        case 0: {
                                                            if (this.tasks[taskIndex].amount >= this.tasks[taskIndex].targetLevel) {
                                                                this.taskProgress[taskIndex][0] = 2;
                                                                break;
                                                            }
                                                            this.taskProgress[taskIndex][0] = 1;
                                                            break;
                                                        }
                                                        case 2: {
                                                            if (this.tasks[taskIndex].targetId == this.mapId && this.tasks[taskIndex].targetLevel == this.player.facingType) {
                                                                this.taskProgress[taskIndex][0] = 2;
                                                                break;
                                                            }
                                                            this.taskProgress[taskIndex][0] = 1;
                                                            break;
                                                        }
                                                    }
                                                }
                                                this.rebuildTasks();
                                                this.setMessage(this.tasks[taskIndex].text);
                                            }
                                        } else {
                                            this.showDialog(this.player.facingType, 0, 0);
                                        }
                                    }
                                }
                            } else {
                                // On map 3, directions 4 to 7 are folded back to 0 to 3 before
                                // picking the idle animation.
                                if (this.currentMap == 3 && this.player.direction >= 4 && this.player.direction <= 7) {
                                    this.player.direction -= 4;
                                }
                                // Idle animations are direction + 4 normally and direction + 12 in
                                // canSave mode, with directions 4 to 7 folded first. For example,
                                // direction 2 and direction 6 both give 14 in canSave mode.
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(this.player.direction + 4);
                                } else if (this.player.direction >= 4) {
                                    this.sprites[0].setAnimation(this.player.direction - 4 + 8 + 4);
                                } else {
                                    this.sprites[0].setAnimation(this.player.direction + 8 + 4);
                                }
                            }
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        }
                    }
                    this.handleEntityContact();
                    this.checkInteractions();
                }
            }

            // walk the player towards the scripted target cell
            if (this.cursorActive) {
                final int targetCellX = this.cursorCellX;
                final int targetCellY = this.cursorCellY;
                // The walk lines up the X cell first, then the Y cell. The horizontal flags are
                // cleared once X matches. On arrival, the cursor is reset and the script advances.
                if (targetCellX > this.player.posX / this.tileWidth) {
                    GameCanvas.rightPressed = true;
                } else if (targetCellX < this.player.posX / this.tileWidth) {
                    GameCanvas.leftPressed = true;
                } else {
                    GameCanvas.rightPressed = false;
                    GameCanvas.leftPressed = false;
                    if (targetCellY > this.player.posY / this.tileHeight) {
                        GameCanvas.downPressed = true;
                    } else if (targetCellY < this.player.posY / this.tileHeight) {
                        GameCanvas.upPressed = true;
                    } else {
                        GameCanvas.clearKeys();
                        this.releaseCamera();
                        if (this.autoPlay) {
                            ++this.stepCount;
                        }
                    }
                }
            }

            // This ends the timed wait started by opcode 3 and advances the script when playing
            // back.
            if (this.scriptWaiting && this.animFrame > this.waitFrames) {
                if (this.autoPlay) {
                    ++this.stepCount;
                }
                this.animFrame = 0;
                this.scriptWaiting = false;
                this.waitFrames = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    Image backgroundImage;
    private int menuIndex;
    private String mapName;
    private int scrollOffset;
    private int scrollLimit;
    private int pageIndex;
    private int itemIndex;
    private int dialogLine;
    private int dialogPage;
    private int waitTimer;
    private int shakeTimer;
    private int flashTimer;
    private static int lastKey = -1;
    private int keyRepeat;
    int loadProgress;
    static boolean soundOn = false;

    /**
     * stepCount advances only on a call where no sprite is moving.
     */
    private void checkIdle() {
        boolean moving = false;
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].moving) {
                moving = true;
            }
        if (!moving) {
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
        autoWalking = false;
        walkStartX = 0;
        walkStartY = 0;
        walkSteps = 0;
    }

    /**
     * direction selects one key flag from 0..3; other values set none. The player's current position is
     * kept as the start.
     */
    private void startMove(int direction, int steps) {
        walkStartX = player.posX;
        walkStartY = player.posY;
        walkSteps = steps;
        paused = true;
        autoWalking = true;
        if (direction == 0)
            upPressed = true;
        if (direction == 1)
            downPressed = true;
        if (direction == 2)
            leftPressed = true;
        if (direction == 3)
            rightPressed = true;
    }

    /**
     * Only sprites of the group that are not already moving take the command. Their start position
     * is recorded so the distance is measured from there. Under autoPlay, stepCount gains one per
     * sprite started.
     */
    private void moveGroup(int group, int distance, int direction, boolean smooth) {
        inBattle = false;
        canSave = false;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if ((sprites[i].type == group) && !sprites[i].moving) {
                sprites[i].fixedMove = false;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                paused = true;
                sprites[i].smoothMove = smooth;
                sprites[i].moveDistance = distance;
                sprites[i].moveDir = direction;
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
    private void moveBattleGroup(int group, int distance, int direction) {
        inBattle = true;
        canSave = true;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if ((sprites[i].type == group) && !sprites[i].moving) {
                sprites[i].fixedMove = false;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                centerOnEntityType(group);
                sprites[i].moveDistance = distance;
                sprites[i].moveDir = direction;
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
    private void moveGroupFixed(int group, int distance, int direction, boolean smooth) {
        inBattle = false;
        canSave = false;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                continue;
            }
            if (sprites[i].type == group && !sprites[i].moving) {
                sprites[i].fixedMove = true;
                sprites[i].startX = sprites[i].posX;
                sprites[i].startY = sprites[i].posY;
                sprites[i].smoothMove = false;
                sprites[i].moveDistance = distance;
                sprites[i].moveDir = direction;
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
            if (sprites[i].type == group) {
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

    private void stepWithCamera(Sprite sprite, int direction) {
        // The step is reset to 4 pixels on both axes on every call.
        sprite.speedX = 4; sprite.speedY = 4;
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
            if (clampScroll(direction, sprite.speedX, sprite.speedY))
                sprite.walkInPlace(direction);
            else
                sprite.walkWithin(direction, 0, 0, screenWidth, screenHeight);
        }  else
            sprite.walkWithin(direction, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The message is stored before the substate change so sub-state 14 sees it.
     */
    private void setMessage(String text) {
        message = text;
        changeSubState(14);
    }

    private void loadSceneObjects(boolean hidePlayer) {
        System.out.println(GameData.roleInit[2] + "  ROLE.r_init[2]");
        // The player is added before any scene record, right after spriteCount was reset to 0.
        addPlayerSprite(1, GameData.roleInit[2], GameData.roleInit[0], GameData.roleInit[1], hidePlayer);
        // Converts pixels to 16-pixel tiles. For example, 200 becomes 12, and the remainder is
        // dropped.
        this.startTileX = GameData.roleInit[0] / 16;
        startTileY = GameData.roleInit[1] / 16;
        // Counts only type 2 records, in file order. It is the second index into chestsOpened.
        int chestSlot = 0;
        // Scene records store coordinates as two 7-bit bytes: (high << 7) + low
        for (int i = 0; i < sceneRecordNames.size(); i++) {
            String name = (String) sceneRecordNames.elementAt(i);
            SpriteSheet spriteSheet = null;
            int props[] = (int[]) sceneRecordProps.elementAt(i);
            if (props[0] == 0) {
                // Two 7-bit bytes give 0..16383. For example, high 3 and low 20 give (3 << 7) + 20
                // = 404.
                int xPos = (props[1] << 7) + props[2];
                int yPos = (props[3] << 7) + props[4];
                spriteSheet = new SpriteSheet("/scene/" + name + ".sprite", "/scene/" + name + ".png");
                Sprite sprite = new Sprite(spriteSheet);
                sprite.posX = xPos;
                sprite.posY = yPos;
                sprite.setAnimation(props[5]);
                sprite.visible = true;
                sprite.index = spriteCount;
                sprites[spriteCount++] = sprite;
            }
            if (props[0] == 1) {
                int effectType = props[5];
                int xPos = (props[1] << 7) + props[2];
                int yPos = (props[3] << 7) + props[4];

                spriteSheet = new SpriteSheet("/scene/" + name + ".sprite", "/scene/" + name + ".png");
                Effect eff = new Effect(spriteSheet, effectType);
                eff.posX = xPos;
                eff.posY = yPos;
                eff.setAction(effectType);
                eff.visible = true;
                effects[effectCount++] = eff;
            }
            if (props[0] == 2) {
                System.out.println(mapId + "  num " + chestSlot);
                // chestsOpened is allocated as [61][5] in loadLevel. This needs mapId below 61 and
                // at most five type 2 records per map.
                if (chestsOpened[mapId][chestSlot]) {
                    int xPos = (props[1] << 7) + props[2];
                    int yPos = (props[3] << 7) + props[4];
                    addSceneSprite(name, xPos, yPos, 1, props[6]);
                } else {
                    int xPos = (props[1] << 7) + props[2];
                    int yPos = (props[3] << 7) + props[4];
                    addSceneSprite(name, xPos, yPos, 0, props[6]);
                }
                chestSlot++;
            }
            if (props[0] == 3) {
                // The high byte is shifted here and the low byte added at assignment. The path
                // coordinates below are split the same way.
                int xHigh = props[1] << 7;
                int xLow = props[2];
                int yPos = (props[3] << 7) + props[4];
                int animation = props[5];
                int pathMode = props[7];
                int pathXHigh = props[8] << 7;
                int pathXLow = props[9];
                int pathYHigh = props[10] << 7;
                int pathYLow = props[11];
                spriteSheet = new SpriteSheet("/scene/" + name + ".sprite", "/scene/" + name + ".png");
                Sprite sprite = new Sprite(spriteSheet);
                sprite.type = 64;
                sprite.posX = xHigh + xLow;
                sprite.posY = yPos;
                sprite.pathMode = pathMode;
                sprite.pathX = pathXHigh + pathXLow;
                sprite.pathY = pathYHigh + pathYLow;
                sprite.setAnimation(animation);
                sprite.visible = true;
                sprite.triggerId = props[6];
                sprite.index = spriteCount;
                sprites[spriteCount++] = sprite;
            }
            // In type 4 records, group 63 goes to addNpc. Groups 0 and 1 create nothing. Any other
            // value becomes a sprite with that group.
            if (props[0] == 4)
                if (props[6] == 63) {
                    int xPos = (props[1] << 7) + props[2];
                    int yPos = (props[3] << 7) + props[4];
                    addNpc(name, xPos, yPos, props[5], props[6], props[7]);
                } else if (props[6] != 1 && props[6] != 0) {
                    int xPos = (props[1] << 7) + props[2];
                    int yPos = (props[3] << 7) + props[4];
                    spriteSheet = new SpriteSheet("/npc/" + name + ".sprite", "/npc/" + name + ".png");
                    Sprite sprite = new Sprite(props[6], spriteSheet);
                    sprite.posX = xPos;
                    sprite.posY = yPos;
                    sprite.homeX = xPos;
                    sprite.homeY = yPos;
                    sprite.setAnimation(props[5]);
                    // Groups 88 and 56 are shown only when props[7] equals currentMap, and are
                    // never talkable. Other groups are shown and talkable only when props[7] is 0.
                    if (sprite.type == 88)
                        if (props[7] == currentMap) {
                            sprite.visible = true;
                            sprite.defaultVisible = false;
                        } else {
                            sprite.visible = false;
                            sprite.defaultVisible = false;
                        }
                    else if (sprite.type == 56)
                        if (props[7] == currentMap) {
                            sprite.visible = true;
                            sprite.defaultVisible = false;
                        } else {
                            sprite.visible = false;
                            sprite.defaultVisible = false;
                        }
                    else if (props[7] == 0) {
                        sprite.visible = true;
                        sprite.defaultVisible = true;
                    } else {
                        sprite.visible = false;
                        sprite.defaultVisible = false;
                    }
                    sprite.index = spriteCount;
                    sprites[spriteCount++] = sprite;
                }
        }
    }

    private void loadLevel() {
        try {
            // paused stays true for the whole load and is cleared only at the end. If any step
            // throws, it stays true and changeState(8) is not reached.
            paused = true;
            bossFight = false;
            stepsTaken = 0;
            currentSubState = 11;
            // Slots are nulled because every group method skips null entries. Leftovers from the
            // previous map would otherwise still respond.
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            spriteCount = 0;
            for (int j = 0; j < effects.length; j++) {
                effects[j] = null;
            }
            effectCount = 0;
            // The effect sheet is loaded once and kept across maps.
            if (effectSprite == null) {
                effectSprite = new SpriteSheet("/spr/texiao.sprite", "/spr/texiao.png");
            }
            refreshFrame();
            // This block runs once per set of newGamePending and clears the flag first.
            if (newGamePending) {
                newGamePending = false;
                currentMap = 1;
                mapId = 0;
                GameData.roleInit = new int[] {5 << 4, 5 << 4, 5};
                taskProgress = new int[TaskScripts.tasks.length][3];
                storyNumber = 0;
                // Holds one flag per map and per type 2 record, read when scene objects are
                // loaded.
                chestsOpened = new boolean[61][5];
                for (int k = 0; k < chestsOpened.length; k++) {
                    for (int i = 0; i < chestsOpened[k].length; i++)
                        chestsOpened[k][i] = false;

                }

                resetScreenEffect();
                canSave = false;
                moveGroup(0, 224, 224, Sprite.SMOOTH_MOVE);
                loadCartoon(currentMap);
                gameData = new GameData();
                rebuildTasks();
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
            sceneRecordNames = new Vector();
            sceneRecordProps = new Vector();
            readSceneFile(s + "map" + mapId + ".scene");
            loadImages();
            refreshFrame();
            loadMap(s + mapName + ".map");
            refreshFrame();
            worldMapPointer = null;
            // worldMapPointer exists only on map 70, and the branch below depends on that.
            if (mapId == 70) {
                SpriteSheet spriteSheet = new SpriteSheet("/battle/shouzhi.sprite", "/battle/shouzhi.png");
                worldMapPointer = new Sprite(spriteSheet, -1, 0, 0);
            }
            if (hasAmulet) {
                loadSceneObjects(false);
            } else {
                loadSceneObjects(autoPlay);
            }
            refreshFrame();
            player = new Sprite(0);
            if (autoPlay) {
                panToTile(startTileX, startTileY);
            } else {
                panToTilePadded(startTileX, startTileY);
            }
            // Off map 70 the player object takes slot 0's position. On map 70 the cursor takes the
            // player's position instead.
            if (mapId != 70) {
                player.posX = sprites[0].posX;
                player.posY = sprites[0].posY;
            } else {
                worldMapPointer.posX = player.posX;
                worldMapPointer.posY = player.posY;
            }
            player.direction = curDirection;
            // Folds 4..7 onto 0..3, so 6 becomes 2. Values above 7 stay above 3.
            if (player.direction > 3)
                player.direction -= 4;
            refreshFrame();
            effectSize = 0;
            mapName = null;
            refreshFrame();
            releaseCamera();
            refreshFrame();
            spawnItems();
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
        byte oneByte[] = new byte[1];
        byte nameBytes[] = new byte[5];
        byte propBytes[] = new byte[12];
        int props[] = new int[12];
        try {
            InputStream inputStream = getClass().getResourceAsStream(filename);
            boolean beforeFirstRecord = true;
            // available() is taken as the whole file length. k counts bytes consumed, so the +5
            // and +12 below keep it in step with the block reads.
            int length = inputStream.available();
            stringBuffer = new StringBuffer();
            for (int k = 0; k < length; k++) {
                inputStream.read(oneByte);
                if ((new String(oneByte)).equals("<")) {
                    // Text before the first "<" becomes the map name. A "*" in that text throws
                    // away what was gathered so far. After the first record, bytes between records
                    // are dropped.
                    if (beforeFirstRecord)
                        mapName = stringBuffer.toString();
                    inputStream.read(nameBytes);
                    k += 5;
                    sceneRecordNames.addElement(new String(nameBytes));
                    beforeFirstRecord = false;
                    stringBuffer = new StringBuffer();
                    inputStream.read(propBytes);
                    for (int j = 0; j < propBytes.length; j++)
                        props[j] = propBytes[j];

                    k += 12;
                    sceneRecordProps.addElement(props);
                    // Fresh arrays for each record are required because the Vectors keep
                    // references to them. Reusing one array would make every record share the last
                    // one's data.
                    nameBytes = new byte[5];
                    propBytes = new byte[12];
                    props = new int[12];
                }
                if (beforeFirstRecord)
                    if ((new String(oneByte)).equals("*"))
                        stringBuffer = new StringBuffer();
                    else
                        stringBuffer.append(new String(oneByte));
            }

            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void enterMap(int targetMap, int tileX, int tileY) {
        changeState(7);
        mapId = targetMap;
        // Converts tiles to pixels, so tile 3 becomes 48. loadSceneObjects divides back by 16.
        GameData.roleInit[0] = tileX << 4;
        GameData.roleInit[1] = tileY << 4;
    }

    private static void drawClippedImage(Graphics g, Image img, int x, int y, int frame) {
        // Frames are 96x27 and stacked vertically. Frame 2 draws the image 54 pixels up, showing
        // rows 54..80.
        g.setClip(x, y, 96, 27);
        g.drawImage(img, x, y - (frame * 27), 0);
        // The clip is reset so later drawing is not confined to this frame.
        ImageLoader.resetClip(g);
    }

  private int delay;
  
  private void updateTitle()
  {
    playMusic(0);
    // Each currentSubState is a separate if, not else-if, so a currentSubState set earlier in this call is also
    // handled later in the same call. State 0 therefore shows the menu in the same frame.
    if (currentSubState == 0)
    {
      this.moveSpeed = 1;
      paused = false;
      currentSubState = 4;
    }
    if (currentSubState == 4)
    {
      if (leftPressed)
      {
        clearKeys();
        // The cursor wraps: up from 0 goes to the last entry, and down from the last goes to 0.
        this.cursorPos -= 1;
        if (this.cursorPos < 0) {
          this.cursorPos = (GameData2.entries.length - 1);
        }
      }
      if (rightPressed)
      {
        clearKeys();
        this.cursorPos += 1;
        if (this.cursorPos > GameData2.entries.length - 1) {
          this.cursorPos = 0;
        }
      }
      if (cancelPressed) {
        clearKeys();
      }
      if ((actionPressed) || (confirmPressed)) {
        clearKeys();
        // The cursor is 0 to 6; each value selects one menu action.
        switch (this.cursorPos)
        {
        case 0: 
          this.inScene = false;
          this.storyNumber = 0;
          this.fadeLevel = 0;
          changeSubState(16);
          
          break;
        case 1: 
          if (this.saveExists)
          {
            // The chained assignment zeroes both startTileY and startTileX.
            this.startTileX = (this.startTileY = 0);
            resetGameState();
            loadGame();
            buildStageData();
            rebuildTasks();
            changeState(7);
          }
          else
          {
            setMessage("没有存档");
          }
          break;
        case 6: 
          currentSubState = 5;
          break;
        case 4: 
          currentSubState = 3;
          break;
        case 3: 
          this.hasMoreSubPages = false;
          // Relies on pageSize already being nonzero; a zero would throw ArithmeticException.
          // (length - 1) / pageSize > 0 means more than one page. For example, pageSize 8 and 9
          // lines give 8 / 8 = 1.
          if ((this.creditsText.length - 1) / this.pageSize > 0)
          {
            this.hasMoreSubPages = true;
            this.creditsPage = 0;
          }
          else
          {
            this.hasMoreSubPages = false;
            this.creditsPage = 0;
          }
          currentSubState = 2;
          
          break;
        case 2: 
          this.helpTopic = 0;
          // Titles are wrapped to the screen width minus 60 pixels.
          this.helpTextLines = ImageLoader.splitLines(GameData2.helpPages[this.helpTopic], screenWidth - 60);
          layoutHelpPages();
          currentSubState = 1;
          
          break;
        case 5: 
          try
          {
            this.midlet.platformRequest(Menu.getUrl());
          }
          catch (ConnectionNotFoundException ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    if (currentSubState == 5)
    {
      if (cancelPressed)
      {
        clearKeys();
        currentSubState = 4;
      }
      if ((actionPressed) || (confirmPressed)) {
        clearKeys();
        try
        {
          // The player is released only when sound is on, so bgmPlayer must exist in that case.
          if (this.soundEnabled)
          {
            bgmPlayer.stop();
            bgmPlayer.deallocate();
            bgmPlayer.close();
          }
        }
        catch (Exception ex) {}
        // The game ends even when stopping the player failed.
        this.midlet.destroyApp(false);
      }
    }
    if (currentSubState == 1)
    {
      // 60 pixels are reserved and each line is 22 pixels high. At height 240 that gives (240 -
      // 60) / 22 = 8 lines per page.
      this.pageSize = ((screenHeight - 60) / 22);
      if ((this.helpHasMorePages) && 
        (confirmPressed))
      {
        clearKeys();
        this.helpPage += 1;
        // Wraps to the first page after the last one. For example, 17 lines at 8 per page give
        // pages 0 to 2.
        if (this.helpPage > (this.helpTextLines.length - 1) / this.pageSize) {
          this.helpPage = 0;
        }
      }
      // Left takes priority over right, and right over leaving with cancelPressed, within one frame.
      if (leftPressed)
      {
        clearKeys();
        this.helpTopic -= 1;
        if (this.helpTopic < 0) {
          this.helpTopic = (GameData2.helpPages.length - 1);
        }
        this.helpTextLines = ImageLoader.splitLines(GameData2.helpPages[this.helpTopic], screenWidth - 60);
        layoutHelpPages();
      }
      else if (rightPressed)
      {
        clearKeys();
        this.helpTopic += 1;
        if (this.helpTopic > GameData2.helpPages.length - 1) {
          this.helpTopic = 0;
        }
        this.helpTextLines = ImageLoader.splitLines(GameData2.helpPages[this.helpTopic], screenWidth - 60);
        layoutHelpPages();
      }
      else if (cancelPressed)
      {
        clearKeys();
        currentSubState = 4;
      }
    }
    if (currentSubState == 2)
    {
      this.pageSize = ((screenHeight - 60) / 22);
      if ((this.hasMoreSubPages) && 
        (confirmPressed))
      {
        clearKeys();
        this.creditsPage += 1;
        if (this.creditsPage > (this.creditsText.length - 1) / this.pageSize) {
          this.creditsPage = 0;
        }
      }
      if (cancelPressed)
      {
        clearKeys();
        currentSubState = 4;
      }
    }
    if (currentSubState == 3)
    {
      if (cancelPressed)
      {
        clearKeys();
        currentSubState = 4;
      }
      if ((confirmPressed) || (actionPressed))
      {
        clearKeys();
        if (this.soundEnabled) {
          this.soundEnabled = false;
        } else {
          this.soundEnabled = true;
        }
      }
      if (rightPressed)
      {
        clearKeys();
        // Down raises and up lowers the volume in steps of 5. It stays within 0 to 100 while it is
        // a multiple of 5; up from 5 gives 0.
        if (this.volume < 100) {
          this.volume += 5;
        } else {
          this.volume = 100;
        }
        setVolume();
      }
      if (leftPressed)
      {
        clearKeys();
        if (this.volume >= 10) {
          this.volume -= 5;
        } else {
          this.volume = 0;
        }
        setVolume();
      }
    }
    if (currentSubState == 14) {
      updateMessageBox();
    }
    if (currentSubState == 16) {
      updateStoryScroll();
    }
  }
  
  /**
   * serviceRepaints blocks until the queued paint finishes, so the returned count matches a drawn
   * frame.
   */
  private int refreshFrame()
  {
    loadingStep += 1;
    repaint();
    serviceRepaints();
    return loadingStep;
  }
  
  /**
   * Starts at the first page and allows paging only when the wrapped labels span more than one
   * page. Needs labels set and pageSize nonzero.
   */
  private void layoutHelpPages()
  {
    this.helpHasMorePages = false;
    this.helpPage = 0;
    if ((this.helpTextLines.length - 1) / this.pageSize > 0)
    {
      this.helpHasMorePages = true;
      
      return;
    }
    this.helpHasMorePages = false;
  }
  
  /**
   * Both arrays are dropped before System.gc() so the old images can be collected before the new
   * arrays are allocated.
   */
  private static void clearImageCache()
  {
    cachedImagePaths = null;
    cachedImages = null;
    System.gc();
    cachedImagePaths = new String['d'];
    cachedImages = new Image['d'];
    cachedImageCount = 0;
  }
  
  // Returns the cached image for the path, loading and caching it on first use
  public static Image loadCachedImage(String imagePath)
  {
    int idx = -1;
    for (int i = 0; i < cachedImageCount; i++) {
      if (imagePath.compareTo(cachedImagePaths[i]) == 0)
      {
        idx = i;
        
        break;
      }
    }
    if (idx == -1)
    {
      // The new entry goes in slot cachedImageCount, which is then increased, so cachedImageCount - 1
      // below is that same slot.
      cachedImagePaths[cachedImageCount] = imagePath;
      cachedImages[cachedImageCount] = ImageLoader.loadImage(imagePath);
      cachedImageCount += 1;
      
      return cachedImages[(cachedImageCount - 1)];
    }
    return cachedImages[idx];
  }
  
  /**
   * Appends an NPC at slot spriteCount, so sprites must have room for it. Each caughtChasers row is
   * {sprite index, event index}. The first row matching this sprite makes it start inactive with
   * that event index.
   */
  private void addNpc(String npcName, int npcX, int npcY, int anim, int type, int patrolAxis)
  {
    SpriteSheet sheet = new SpriteSheet("/npc/" + npcName + ".sprite", "/npc/" + npcName + ".png");
    Sprite s = new Sprite(sheet);
    s.type = type;
    s.posX = npcX;
    s.posY = npcY;
    s.homeX = npcX;
    s.homeY = npcY;
    s.patrolAxis = patrolAxis;
    s.setAnimation(anim);
    // Post-increment gives the sprite the old count, which is the slot it is stored in.
    s.index = (this.spriteCount++);
    this.sprites[(this.spriteCount - 1)] = s;
    s.active = true;
    s.hideTimer = 0;
    if (this.caughtChasers != null) {
      for (int i = 0; i < this.caughtChasers.length; i++) {
        if (this.caughtChasers[i][0] == s.index)
        {
          s.active = false;
          s.hideTimer = this.caughtChasers[i][1];
          break;
        }
      }
    }
  }
  
  /**
   * Scene sprites are kind 65, which canPlayerMove treats as blocking.
   */
  private void addSceneSprite(String sceneName, int posX, int posY, int animation, int rewardId)
  {
    SpriteSheet sceneSprite = new SpriteSheet("/scene/" + sceneName + ".sprite", "/scene/" + sceneName + ".png");
    Sprite sprite = new Sprite(sceneSprite);
    sprite.type = 65;
    sprite.posX = posX;
    sprite.posY = posY;
    sprite.levelIndex = rewardId;
    sprite.setAnimation(animation);
    sprite.active = true;
    sprite.index = (this.spriteCount++);
    this.sprites[(this.spriteCount - 1)] = sprite;
  }
  
  private void addPlayerSprite(int idle, int animation, int startX, int startY, boolean hidden)
  {
    boolean added = false;
    SpriteSheet playerSprite = new SpriteSheet("/npc/npc01.sprite", "/npc/npc01.png");
    Sprite s = new Sprite(1, playerSprite);
    if (hidden) {
      s.active = false;
    } else {
      s.active = true;
    }
    s.posX = startX;
    s.posY = startY;
    s.homeX = startX;
    s.homeY = startY;
    s.setAnimation(animation);
    // Reuse the slot of an inactive sprite of the same kind if there is one
    int i = 0;
    while (i < this.spriteCount)
    {
      if ((this.sprites[i].type == 1) && (!this.sprites[i].active))
      {
        this.sprites[i] = s;
        this.sprites[i].index = i;
        added = true;
        
        break;
      }
      i++;
    }
    if (!added)
    {
      s.index = (this.spriteCount++);
      this.sprites[(this.spriteCount - 1)] = s;
    }
  }
  
  /**
   * Pans the camera once per step of the player's step size, rounding up. For example, tileWidth
   * 16, tileCol 2 and stepX 4 give 8 pans. Zero or negative offsets pan nothing. stepX and stepY
   * must be positive or the loop never ends.
   */
  private void panToTile(int tileCol, int tileRow)
  {
    for (int i = 0; i < this.tileWidth * tileCol; i += this.player.speedX) {
      panCameraByStep(3);
    }
    for (int i = 0; i < this.tileHeight * tileRow; i += this.player.speedY) {
      panCameraByStep(1);
    }
  }
  
  /**
   * Same as panToTile but walks 8 pixels further on each axis.
   */
  private void panToTilePadded(int tileCol, int tileRow)
  {
    for (int i = 0; i < this.tileWidth * tileCol + 8; i += this.player.speedX) {
      panCameraByStep(3);
    }
    for (int i = 0; i < this.tileHeight * tileRow + 8; i += this.player.speedY) {
      panCameraByStep(1);
    }
  }
  
  /**
   * Pans one unit per count: x times along direction 3, then y times along direction 1.
   */
  private void panToPixel(int x, int y)
  {
    for (int i = 0; i < x; i++) {
      panCamera(3);
    }
    for (int i = 0; i < y; i++) {
      panCamera(1);
    }
  }
  
  /**
   * Tests whether one step in the facing direction is allowed. Facing 0 moves up, 1 down, 2 left
   * and 3 right; any other value tests the current position. posX/posY are treated as the sprite's
   * centre, so nextX/nextY are the top-left corner after the step.
   */
  private boolean canPlayerMove()
  {
    int nextX = this.player.posX - (this.player.width >> 1);
    int nextY = this.player.posY - (this.player.height >> 1);
    switch (this.player.direction)
    {
    case 0: 
      nextY -= this.player.speedY;
      
      break;
    case 1: 
      nextY += this.player.speedY;
      
      break;
    case 2: 
      nextX -= this.player.speedX;
      
      break;
    case 3: 
      nextX += this.player.speedX;
    }
    // The top 16 pixels are never walkable. Using >= blocks a step whose far edge would touch the
    // map's last pixel.
    if ((nextX < 0) || (nextY < 16) || 
      (nextX + this.player.width >= this.mapCols * this.tileWidth) || (nextY + this.player.height >= this.mapRows * this.tileHeight))
    {
      return false;
    }
    // Nine points of the box are tested against the tiles: the four corners, the four edge
    // midpoints and the centre.
    if (!isTileFree((nextX + (this.player.width >> 1)) / this.tileWidth, nextY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextX + (this.player.width >> 1)) / this.tileWidth, (nextY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextX / this.tileWidth, (nextY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextX + this.player.width) / this.tileWidth, (nextY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextX / this.tileWidth, nextY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextX + this.player.width) / this.tileWidth, nextY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextX + this.player.width) / this.tileWidth, (nextY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextX / this.tileWidth, (nextY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextX + (this.player.width >> 1)) / this.tileWidth, (nextY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    boolean touchFree = true;
    for (int i = 0; i < this.spriteCount; i++) {
      // Kinds 2, 3, 4 and 88 never block here; kind 88 is checked as a trigger below.
      if ((this.sprites[i] != null) && (this.sprites[i].active) && (isOnScreen(this.sprites[i])) && (this.sprites[i].type != 3) && (this.sprites[i].type != 4) && (this.sprites[i].type != 2) && (this.sprites[i].type != 88))
      {
        int tileDistX = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileWidth;
        int tileDistY = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileHeight;
        // Only sprites under 20 tiles away on both axes are hit-tested.
        if ((this.sprites[i].index != this.player.index) && (tileDistX < 20) && (tileDistY < 20)) {
          touchFree = true;
          if ((this.sprites[i].isHit(nextX, nextY, this.player, 0)) || (this.sprites[i].isHit(nextX, nextY, this.player, 2))) {
            touchFree = false;
          }
          if (!touchFree) {
            // A hit blocks the move only for kinds up to 4 or kind 65; hits with other kinds are
            // ignored.
            if (this.sprites[i].type <= 4)
            {
              
              return false;
            }
            else if (this.sprites[i].type == 65)
            {
              
              return false;
            }
          }
        }
      }
    }
    // Touching a trigger sprite on certain maps starts the matching cartoon
    touchFree = true;
    for (int i = 0; i < this.spriteCount; i++) {
      if ((this.sprites[i] != null) && (this.sprites[i].active) && (isOnScreen(this.sprites[i])) && (this.sprites[i].type == 88))
      {
        if (this.sprites[i].index != this.player.index)
        {
          if (this.sprites[i].isHit(nextX, nextY, this.player, 0)) {
            touchFree = false;
          }
          if (!touchFree) {
            // Each trigger is tied to one currentMap/mapId pair and allows the move after starting
            // the cartoon. On maps 3 and 9 enterMap runs before loadCartoon; on 16, 33 and 54 it
            // runs after.
            if ((this.currentMap == 3) && (this.mapId == 1))
            {
              this.inScene = false;
              this.curDirection = 1;
              
              clearKeys();
              
              enterMap(2, 5, 5);
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 7) && (this.mapId == 3))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 8) && (this.mapId == 7))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 9) && (this.mapId == 59))
            {
              this.inScene = false;
              this.curDirection = 1;
              clearKeys();
              
              enterMap(9, 5, 5);
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 11) && (this.mapId == 16))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 16) && (this.mapId == 14))
            {
              this.inScene = false;
              this.curDirection = 1;
              clearKeys();
              
              loadCartoon(this.currentMap);
              
              enterMap(8, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 18) && (this.mapId == 15))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 19) && (this.mapId == 16))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 21) && (this.mapId == 17))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 25) && (this.mapId == 22))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 27) && (this.mapId == 58))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 30) && (this.mapId == 29))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 32) && (this.mapId == 35))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 33) && (this.mapId == 38))
            {
              this.inScene = false;
              this.curDirection = 1;
              clearKeys();
              
              loadCartoon(this.currentMap);
              
              enterMap(39, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 37) && (this.mapId == 32))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 38) && (this.mapId == 40))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 40) && (this.mapId == 39))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 42) && (this.mapId == 58))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 48) && (this.mapId == 43))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 50) && (this.mapId == 44))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 51) && (this.mapId == 45))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 52) && (this.mapId == 46))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 54) && (this.mapId == 47))
            {
              this.inScene = false;
              this.curDirection = 1;
              clearKeys();
              
              loadCartoon(this.currentMap);
              
              enterMap(48, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 55) && (this.mapId == 28))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 56) && (this.mapId == 48))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 57) && (this.mapId == 49))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 58) && (this.mapId == 50))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 61) && (this.mapId == 57))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
          }
        }
      }
    }
    return true;
  }


	
	/**
	 * Probes one reach ahead of the player, reports whether that spot is inside the map, and
	 * starts a story scene when it touches a scene sprite.
	 */
	private boolean canMove() {
    	// Top-left corner of the player box, moved by the reach in the facing direction: 0 up, 1
    	// down, 2 left, 3 right. Any other direction probes in place.
    	int x = player.posX - (player.width >> 1);
        int y = player.posY - (player.height >> 1);
        switch (player.direction) {
            case 0x0:
                y -= player.speedY;
                break;
                
            case 0x1:
                y += player.speedY;
                break;
                
            case 0x2:
                x -= player.speedX;
                break;
                
            case 0x3:
                x += player.speedX;
                break;
        }
        
        // 超出地图范围时不能移动
        if (x >= 0 && y >= 16 && x + player.width < mapCols * tileWidth && y + player.height < mapRows * tileHeight) {
            boolean obs = true;
            for (int i = 0; i < spriteCount; ++i) {
                // Only active, on-screen sprites of type 88 from another group can start a scene.
                if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i])  && sprites[i].type == 88 && sprites[i].index != player.index) {
                    if (sprites[i].isHit(x, y, player, 0)) {
                        obs = false;
                    }
                    // obs is never set back to true, so after the first hit every later qualifying
                    // sprite also runs this scene check.
                    if (obs == false){
                    	// The pair of story progress and map decides the scene; pairs not listed
                    	// start nothing. Some pairs first clear inScene, set curDirection to 1,
                    	// clear the keys and call enterMap before loadCartoon.
                    	if ( currentMap == 3 && mapId == 1 ){
                    		inScene = false;
                    		curDirection = 1;
                    		clearKeys();
                    		enterMap(2, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 7 && mapId == 3 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 8 && mapId == 7 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 9 && mapId == 59 ){
                    		inScene = false;
                    		curDirection = 1;
                    		clearKeys();
                    		enterMap(9, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 11 && mapId == 16 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 16 && mapId == 14 ){
                    		inScene = false;
                    		curDirection = 1;
                    		clearKeys();
                    		enterMap(8, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 18 && mapId == 15 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 19 && mapId == 16 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 21 && mapId == 17 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 25 && mapId == 22 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 27 && mapId == 58 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 30 && mapId == 29 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 32 && mapId == 35 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 33 && mapId == 38 ){
                    		inScene = false;
                    		curDirection = 1;
                    		clearKeys();
                    		enterMap(39, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 37 && mapId == 32 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 38 && mapId == 40 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 40 && mapId == 39 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 42 && mapId == 58 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 48 && mapId == 43 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 50 && mapId == 44 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 51 && mapId == 45 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 52 && mapId == 46 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 54 && mapId == 47 ){
                    		inScene = false;
                    		curDirection = 1;
                    		clearKeys();
                    		enterMap(48, 5, 5);
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 55 && mapId == 28 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 56 && mapId == 48 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 57 && mapId == 49 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 58 && mapId == 50 ){
                    		loadCartoon(currentMap);
                    	}else if ( currentMap == 61 && mapId == 57 ){
                    		loadCartoon(currentMap);
                    	}else{
                    		// 没有对应剧情时继续检查其余精灵
                    		continue;
                    	}
                    	return true;
                    }
                }
            }
            // A hit never blocks movement here; it only starts the matching scene. The result is
            // false only when the probed box leaves the map.
            return true;
        }
        return false;
    }
	
	/**
	 * Only map 70 has entrance regions; on any other map this does nothing.
	 */
	private void updateTriggers() {
		// 在大地图上检测各入口触发区
		if (mapId == 70) {
			// Left at 0,0 when there is no player, so the region tests then probe the map origin.
			int px = 0,py = 0;
			if(player!=null){
			px = player.posX - (player.width >> 1);
			py = player.posY - (player.height >> 1);
			}
			
		    // Regions are tested in a fixed order and only the first hit sets the status. The
		    // status updates every frame even without a key press; entering needs actionPressed
		    // and, for most regions, enough story progress.
		    for (int j = 0; j < effectCount; ++j) {
                // Every slot below effectCount must hold an effect, since it is used without a null
                // check.
                if (effects[j].active) {
                   if (effects[j].isHit(px, py, player, 0)) {
                        effects[j].setStatus(0);
                        if (actionPressed){
                        	clearKeys();
                        	curDirection = 2;
                        	enterMap(4, 24, 25);
                        }
	            	} else
                    if (effects[j].isHit(px, py, player, 1)) {
	                    effects[j].setStatus(1); 
	                    if (actionPressed){
	                    	clearKeys();
	                    	curDirection = 2;
	                    	// Regions 2 and 3 enter without clearing the keys; regions 0 and 8 have
	                    	// no progress requirement.
	                    	if ( currentMap >= 25 )
	                    		enterMap(21, 4, 26);
	                    	else
	                    		setMessage("现在不是进去的时候");
	                    }
		            } else
		            if (effects[j].isHit(px, py, player, 2)) {
		             	effects[j].setStatus(2); 
		                if (actionPressed){
		                	if ( currentMap >= 27 )
		                		enterMap(23, 20, 27);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else
		            if (effects[j].isHit(px, py, player, 3)) {
		                effects[j].setStatus(3);
		                if (actionPressed){
		                	if ( currentMap >= 50 )
		                		enterMap(44, 4, 22);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else
		             if (effects[j].isHit(px, py, player, 4)) { 
		                 effects[j].setStatus(4);
		                 if (actionPressed){
		                	clearKeys();
		                   if ( currentMap >= 48 )
		                		enterMap(41, 12, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                	
		                }
		            } else
		             if (effects[j].isHit(px, py, player, 5)) { 
		                 effects[j].setStatus(5);
		                 if (actionPressed){
		                	 clearKeys();
		                   if (currentMap >= 30 )
		                	   enterMap(29, 26, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else  
		             if (effects[j].isHit(px, py, player, 7)) { 
		                 // Status numbers do not all follow the region index: region 7 sets status
		                 // 6, region 8 sets status 7 and region 6 sets status 8.
		                 effects[j].setStatus(6);
		                 if (actionPressed){
		                	 clearKeys();
		                   if (currentMap >= 33)
		                	    enterMap(36, 24, 29);
		                	else
	                    		setMessage("现在不是进去的时候");
		                }
		            } else 
			        if (effects[j].isHit(px, py, player, 8)) { 
		                 effects[j].setStatus(7);
		                 if (actionPressed){
		                	clearKeys();
			                enterMap(5, 4, 24);
		                }
		            } else 
			        if (effects[j].isHit(px, py, player, 6)) { 
		                 effects[j].setStatus(8);
		                 if (actionPressed){
		                	clearKeys();
		                	 if (currentMap >= 61)
			                	   enterMap(53, 3, 29);
			                	else
		                    		setMessage("现在不是进去的时候");
		                }
		            } else {
		                effects[j].setStatus(9);
		            }
		        }
		    }
	
		} 	
	}
	
	/**
	 * Probes one reach ahead and acts on the first nearby sprite touched. A type-64 sprite either
	 * leads on or is blocked by story progress.
	 */
	private boolean checkInteractions() {
        int x = player.posX - (player.width >> 1);
        int y = player.posY - (player.height >> 1);
        switch (player.direction) {
            case 0x0:
                y -= player.speedY;
                break;
                
            case 0x1:
                y += player.speedY;
                break;
                
            case 0x2:
                x -= player.speedX;
                break;
                
            case 0x3:
                x += player.speedX;
                break;
        }
        
        boolean obs = true;
        // Every contact returns from inside the loop, so at most one sprite is acted on per call.
        for (int i = 0; i < spriteCount && obs; ++i) {
            // Types 2, 3 and 4 are never interacted with here.
            if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].type != 3 && sprites[i].type != 4 && sprites[i].type != 2) {
                // Distance in whole tiles, so tileWidth and tileHeight must be nonzero. Example:
                // 300 pixels apart with 16-pixel tiles is 18 tiles, inside the 20-tile window.
                int x1 = Math.abs(sprites[i].posX - player.posX) / tileWidth;
                int y1 = Math.abs(sprites[i].posY - player.posY) / tileHeight;
                if (sprites[i].index != player.index && x1 < 20 && y1 < 20) {
                    if (sprites[i].isHit(x, y, player, 0) || sprites[i].isHit(x, y, player, 2)) {
                        obs = false;
                    }
                    
                    if (obs == false) {
                        if (sprites[i].type > 0) {
                        	if ( sprites[i].type == 64 ){
                        		if( sprites[i].pathMode <= currentMap ){
                        			// These checks are chained with the progress bands below, so a
                        			// matched case enters its map once.
                        			if( currentMap == 4 && mapId == 1 && sprites[i].triggerId == 8){
                        				enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        				loadCartoon(currentMap);
                        			}else if( currentMap == 9 && mapId == 4 && sprites[i].triggerId == 0){
                        				enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        				loadCartoon(currentMap);
                        			}else if( currentMap == 9 && mapId == 7 && (sprites[i].triggerId == 59) ){
                        				System.out.println("关卡激活测试点"); 
                        				// Without touch input this returns at once, skipping the
                        				// band checks and the caughtChasers reset below.
                        				if (!isTouchEnabled){
                        					currentChapter = 7;
                        					changeSubState(19);
                            				return true;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			}else if( currentMap == 12 && mapId == 49 && sprites[i].triggerId == 7){
                        				loadCartoon(currentMap);
                        				enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			}else if( currentMap == 15 && mapId == 3 && sprites[i].triggerId == 47){
                        				loadCartoon(currentMap);
                        				enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			}
                        			// Progress bands: each later band blocks fewer map and sprite
                        			// pairs, so places shut off early open up as currentMap grows.
                        			else if( currentMap <= 3 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 1, 2) ){
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        				if( isDead ){
                        					if ( mapId == 1 && sprites[i].triggerId == 2 ){	
                        						setMessage("这个方向可不对啊，还是干正事要紧。");
                        					}
                        					// Only this band clears isDead after use; the other
                        					// bands leave it set.
                        					isDead = false;
                        				}
                        			} else if( currentMap <= 7 && currentMap > 3 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 3, 4) ){
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 59, 15) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			} else if( currentMap <= 9 && currentMap > 7 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 59, 15) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			} else if( currentMap <= 16 && currentMap > 9 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 7, 8) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			} else if( currentMap <= 42 && currentMap > 16 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 24, 28) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这个方向可不对啊，还是干正事要紧。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			} else if( currentMap <= 53 && currentMap > 42 ){
                        				if ( isTargetMatch(isDead, mapId, sprites[i].triggerId, 44, 47) ){	
                        					blocked = true;
                        					setMessage("这里不是我要去的地方。") ;
                        				}else
                        					enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        			} else
                        				enterMap(sprites[i].triggerId, sprites[i].pathX, sprites[i].pathY);
                        		}else{
                        			blocked = true;
                        			if ( mapId == 1 && sprites[i].triggerId == 0 ){
                        				setMessage("师傅找你有事！");
                        			}else if ( mapId == 6 && sprites[i].triggerId == 9 ){
                        				setMessage("禁止入内！");
                        			}else
                        				setMessage("还有任务未完成！");
                        		}
                        		// Cleared after every type-64 contact, blocked or not, except for
                        		// the early return above.
                        		caughtChasers = null;
                        	}
                            return true;
                        }   
                        // A contacted sprite with type 0 or below ends the call with false; no
                        // contact at all gives true.
                        return false;
                    }
                    // Set whenever a sprite within 20 tiles is checked without contact.
                    // isTargetMatch only reports a match while this is true, so the blocking rules
                    // below depend on the order sprites are scanned.
                    isDead = true;
                }
            }
        }
        return true;
    }
	/**
	 * True only when isDead is set and both the map id and sprite id match.
	 */
	private static boolean isTargetMatch(boolean isDead, int mapId, int spriteId, int targetMapId, int targetSpriteId) {  
		boolean result = false;
        if (isDead) {  
            result = mapId == targetMapId && spriteId == targetSpriteId;  
        }  
        return result;  
    }


	private boolean handleEntityContact() {
		// The player's box is shifted one step in its facing direction: 0 up, 1 down, 2 left, 3
		// right. Any other value tests the current box.
		int touchX = player.posX - (player.width >> 1);
		int touchY = player.posY - (player.height >> 1);
		switch (player.direction) {
		case 0:
			touchY -= player.speedY;
			break;

		case 1:
			touchY += player.speedY;
			break;

		case 2:
			touchX -= player.speedX;
			break;

		case 3:
			touchX += player.speedX;
			break;
		}
		boolean touchFree = true;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] == null || !sprites[i].active
					|| !isOnScreen(sprites[i]) || sprites[i].type == 88
					|| sprites[i].type == 1 || sprites[i].type == 3
					|| sprites[i].type == 4 || sprites[i].type == 2) {
				continue;
			}
			// Sprites 20 or more tiles away on either axis, and the player itself, are skipped.
			int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
			int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
			if (sprites[i].index == player.index || dx >= 20 || dy >= 20) {
				continue;
			}
			if (sprites[i].intersects(touchX, touchY, player)) {
				touchFree = false;
			}
			// The first overlapping sprite ends the scan with false. Its contact fields are set
			// only for the listed types; other types just block. Non-overlapping sprites checked
			// before it clear the player's contact fields.
			if (!touchFree) {
				if (sprites[i].type == 65) {
					player.hasFacingTarget = true;
					player.facingType = sprites[i].type;
					// For type 65 the value is the sprite's array index, and its levelIndex is
					// copied.
					player.facingIndex = i;
					rewardListId = sprites[i].levelIndex;
					sprites[i].hasFacingTarget = true;
					sprites[i].setState(3);
				} else if (sprites[i].type == 51 || sprites[i].type == 50
						|| sprites[i].type == 49) {
					player.hasFacingTarget = true;
					player.facingType = sprites[i].type;
					// Types 49, 50 and 51 give 0, 1 and 2.
					player.facingIndex = sprites[i].type - 49;
					sprites[i].hasFacingTarget = true;
					sprites[i].setState(3);
				} else if (sprites[i].type == 53) {
					player.hasFacingTarget = true;
					player.facingType = sprites[i].type;
					player.facingIndex = 0;
					sprites[i].hasFacingTarget = true;
					sprites[i].setState(3);
				} else if (sprites[i].type != 63 && sprites[i].type != 64
						&& sprites[i].type != 56 && sprites[i].type != 1
						&& sprites[i].type != 3 && sprites[i].type != 4
						&& sprites[i].type != 2 && sprites[i].type >= 1
						&& sprites[i].type <= 54) {
					player.hasFacingTarget = true;
					player.facingType = sprites[i].type;
					player.hasChoice = sprites[i].type == 52;
					sprites[i].hasFacingTarget = true;
					sprites[i].setState(3);
				}
				return false;
			} else {
				player.hasFacingTarget = false;
				sprites[i].hasFacingTarget = false;
				player.facingIndex = 0;
				player.facingType = 0;
			}
		}

		return true;
	}

	private boolean canSpriteMove(Sprite sprite) {
		int x = sprite.posX - (sprite.width >> 1);
		int y = sprite.posY - (sprite.height >> 1);
		int w = sprite.width;
		int h = sprite.height;
		switch (sprite.direction) {
		case 0:
			y -= sprite.speedY;
			break;

		case 1:
			y += sprite.speedY;
			break;

		case 2:
			x -= sprite.speedX;
			break;

		case 3:
			x += sprite.speedX;
			break;

		default:
			break;
		}
		// A box that reaches the right or bottom map edge exactly is rejected, since its far side
		// would index one tile past the map.
		if (x < 0 || y < 0 || x + w >= mapCols * tileWidth
				|| y + h >= mapRows * tileHeight) {
			return false;
		}
		// Nine probes: the four corners, the four edge midpoints and the centre of the moved box.
		// Any blocked or off-map tile stops the move.
		if (!isTileFree((x + (w >> 1)) / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + (w >> 1)) / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + (w >> 1)) / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isOnScreen(Sprite sprite) {
		if (sprite == null) {
			return false;
		}
		// Scroll offsets are 0 or negative, so -scrollX is the map x at the left screen edge. A
		// one-frame margin keeps sprites just outside the view counted as visible.
		if (sprite.posX + sprite.frameWidth / 2 <= -scrollX - sprite.frameWidth
				|| sprite.posY + sprite.height / 2 <= -scrollY - sprite.frameHeight
				|| sprite.posX - sprite.frameWidth / 2 >= (-scrollX + screenWidth)
						+ sprite.frameWidth
				|| sprite.posY - sprite.height / 2 >= (-scrollY + screenHeight)
						+ sprite.frameHeight) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isTileFree(int col, int row) {
		// Cells outside the map and cells holding 0 both count as blocked.
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
			return false;
		}
		if (collisionGrid[col][row] == 0 || collisionGrid[col][row] == 0) {
			return false;
		} else {
			return true;
		}
	}

	private void scrollCameraTo(int toX, int toY) {
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		fullRedraw = true;
		// Rebuilds the view from the map origin by replaying walk steps right, then down. This
		// takes ceil(toX / speedX) steps, e.g. 100 / 8 gives 13, and it ends only for positive
		// speeds.
		for (int currentX = 0; currentX < toX; currentX += player.speedX) {
			panCameraByStep(3);
		}

		for (int currentY = 0; currentY < toY; currentY += player.speedY) {
			panCameraByStep(1);
		}

		paused = false;
		player.direction = 1;
		if (autoPlay) {
			stepCount++;
		}
	}

	/**
	 * Restarts the view from the origin and centres it on the first sprite of this type, or on (0,
	 * 0) if there is none.
	 */
	private void centerOnEntityType(int entityType) {
		int targetX = 0;
		int targetY = 0;
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == entityType) {
				targetX = sprites[i].posX;
				targetY = sprites[i].posY;
				break;
			}
		}

		panToPixel(targetX, targetY);
		paused = false;
		player.direction = 1;
	}

	/**
	 * Like centerOnEntityType, but also sets fullRedraw and counts a step during autoPlay.
	 */
	private void resetToEntityType(int entityType) {
		int targetX = 0;
		int targetY = 0;
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		fullRedraw = true;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == entityType) {
				targetX = sprites[i].posX;
				targetY = sprites[i].posY;
				break;
			}
		}

		panToPixel(targetX, targetY);
		paused = false;
		player.direction = 1;
		if (autoPlay) {
			stepCount++;
		}
	}

	private void panCamera(int direction) {
		if (isPastScreenCentre(direction)) {
			// Scrolls one pixel per call; panCameraByStep scrolls by the player's speed.
			if (clampScroll(direction, 1, 1)) {
				player.stepInPlace(direction);
			} else {
				player.stepWithin(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.stepWithin(direction, 0, 0, screenWidth, screenHeight);
		}
	}

	private void panCameraByStep(int direction) {
		if (isPastScreenCentre(direction)) {
			if (clampScroll(direction, player.speedX, player.speedY)) {
				player.walkInPlace(direction);
			} else {
				player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * True when the player has reached the screen centre in the travel direction, so the map
	 * should scroll instead of the player. Unknown directions give true.
	 */
	private boolean isPastScreenCentre(int direction) {
		int playerX = player.screenX;
		// The vertical centre test uses a point 30 pixels above the player's screen y.
		int playerY = player.screenY - 30;
		int halfW = screenWidth / 2;
		int halfH = screenHeight / 2;
		if (direction == 3) {
			if (playerX < halfW) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 2) {
			if (playerX > halfW) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 1) {
			if (playerY < halfH) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 0) {
			if (playerY > halfH) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * scrollX stays in [screenWidth - mapCols * tileWidth, 0]; 40 columns of 16 on a 320 screen
	 * give [-320, 0]. Returns true when the map scrolled, and false at the map edge so the caller
	 * moves the player on screen instead.
	 */
	private boolean clampScroll(int direction, int stepX, int stepY) {
		switch (direction) {
		case 0:
			if (scrollY < 0) {
				scrollY += stepY;
				if (scrollY > 0) {
					scrollY = 0;
				}
				return true;
			} else {
				return false;
			}

		case 1:
			if (scrollY > screenHeight - mapRows * tileHeight) {
				scrollY -= stepY;
				if (scrollY < screenHeight - mapRows * tileHeight) {
					scrollY = screenHeight - mapRows * tileHeight;
				}
				return true;
			} else {
				return false;
			}

		case 2:
			if (scrollX < 0) {
				scrollX += stepX;
				if (scrollX > 0) {
					scrollX = 0;
				}
				return true;
			} else {
				return false;
			}

		case 3:
			if (scrollX > screenWidth - mapCols * tileWidth) {
				scrollX -= stepX;
				if (scrollX < screenWidth - mapCols * tileWidth) {
					scrollX = screenWidth - mapCols * tileWidth;
				}
				return true;
			} else {
				return false;
			}
		}
		// Unknown directions report a scroll without changing anything.
		return true;
	}

	private void loadMap(String path) { // 这个函数是地图加载函数

		fullRedraw = true;
		layerNameCount = 0;
		try {
			StringBuffer nameBuffer = new StringBuffer();
			byte data[] = new byte[1]; // 用于暂时存储读到的数据
			String layerNames[] = new String[6]; // 地图层的名称数组
			boolean isLayerNameSection = false; // 判断当前是不是在读层的名称
			InputStream is = getClass().getResourceAsStream(path); // 获取InputStream对象
			int availableSize = is.available(); // 获取地图的大小
			// In the header, '$' starts a layer name, '#' ends and stores it, and '^' ends the
			// header. Scanning stops after half the available bytes even without '^'. At most six
			// names fit.
			for (int i = 0; i < availableSize / 2; i++) { // 读入地图层的名称
				is.read(data); // 读地图文件
				if (new String(data).equals("^")) { // 判断层名称部分是否读完
					break;
				} else if (new String(data).equals("#")) { // 判断当前层名称是否结束
					isLayerNameSection = false; // 停止读层名称
					layerNames[layerNameCount++] = nameBuffer.toString(); // 当前读的数据添加到层名集合
					nameBuffer = new StringBuffer(); // 清空数据
				}
				if (isLayerNameSection) { // 如果为true,则读层的名称
					nameBuffer.append(new String(data));
				}
				if (new String(data).equals("$")) { // 判断层名称是否开始
					isLayerNameSection = true; // 开始读层名称数据
					nameBuffer = new StringBuffer(); // 清空数据
				}
			}

			// At least two layer names must be read; with fewer, layerNameCount - 1 is negative, the exception
			// lands in the catch below and the earlier map arrays stay in place.
			String tileLayerNames[] = new String[layerNameCount - 1];
			for (int i = 0; i < tileLayerNames.length; i++) {
				tileLayerNames[i] = layerNames[i];
			}

			// Each of these is a single unsigned byte, so columns, rows and tile sizes fall in
			// 0..255.
			mapCols = is.read(); // 读地图格子的列数
			mapRows = is.read(); // 读地图格子的行数
			tileWidth = is.read(); // 每个格子的宽度
			tileHeight = is.read(); // 每个格子的高度
			// After the header come layerNameCount layers of mapCols * mapRows bytes, then layerNameCount - 1 more; the
			// last layer of the first group becomes collisionGrid.
			byte[][] dataLayers = new byte[layerNameCount][mapCols * mapRows]; // 定义地图层数数组
			for (int i = 0; i < dataLayers.length; i++) // 将数据读进去
			{
				is.read(dataLayers[i]);
			}
			byte[][] transformLayers = new byte[layerNameCount - 1][mapCols * mapRows]; // 定义地图层数数组
			for (int i = 0; i < transformLayers.length; i++) // 将数据读进去
			{
				is.read(transformLayers[i]);
			}
			is.close(); // 把InputStream关闭
			layerTiles = new byte[layerNameCount - 1][mapCols][mapRows]; // 设置每层的格子个数
			tileTransforms = new byte[layerNameCount - 1][mapCols][mapRows]; // 设置每层的格子个数
			collisionGrid = new int[mapCols][mapRows]; // 设置每层的格子个数
			for (int a = 0; a < layerTiles.length; a++) {
				int count = 0; // 初始化计算器
				for (int j = 0; j < mapRows; j++) {
					for (int i = 0; i < mapCols; i++) {
						// Bytes are stored row by row, so cell (col, row) comes from index row *
						// mapCols + col; with 20 columns, cell (3, 2) reads index 43.
						layerTiles[a][i][j] = dataLayers[a][count++];
					}
				}
			}

			for (int a = 0; a < tileTransforms.length; a++) {
				int count = 0; // 初始化计算器
				for (int j = 0; j < mapRows; j++) {
					for (int i = 0; i < mapCols; i++) {
						tileTransforms[a][i][j] = transformLayers[a][count++];
					}
				}
			}

			int count = 0; // 初始化计算器
			for (int j = 0; j < mapRows; j++) {
				for (int i = 0; i < mapCols; i++) {
					collisionGrid[i][j] = dataLayers[layerNameCount - 1][count++];
				}
			}
			scrollX = 0; // 设置X坐标
			scrollY = 0; // 设置Y坐标

			// Visible tiles across, plus one for a partly shown tile: 320 / 16 = 20 gives 21. When
			// a tile is wider than the screen it stays 0.
			if (screenWidth / tileWidth == 0) { // 求显示格子的数目（宽）
				viewCols = screenWidth / tileWidth;
			} else {
				viewCols = screenWidth / tileWidth + 1;
			}
			if (screenHeight / tileHeight == 0) { // 求显示格子的数目（高）
				viewRows = screenHeight / tileHeight;
			} else {
				viewRows = screenHeight / tileHeight + 1;
			}
			// Created only on the first load and sized in 16-pixel cells, so later maps reuse this
			// size whatever their tile size.
			if (mapBuffer == null) { // 如果为空
				mapBuffer = Image.createImage((viewCols + 1) << 4,
						(viewRows + 1) << 4);
			}

			if (backBuffer == null) { // 如果为空
				backBuffer = Image.createImage((viewCols + 1) << 4,
						tileHeight);
			}
			mapBufferGraphics = mapBuffer.getGraphics(); // 从图片中获取graphics对象
			bufferGraphics = backBuffer.getGraphics(); // 从图片中获取graphics对象
			layerNames = tileLayerNames;
			this.unloadMap();
			this.layerCount = layerNames.length;
			// Only the first layer name is loaded as an image.
			this.tilesetImage = ImageLoader.loadImage("/map/" + layerNames[0] + ".png");
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unloadMap() {
		tilesetImage = null;
		layerCount = 0;
		System.gc();
	}

	public final void keyPressed(int keyCode) {
		// While suspended is set, only the action keys are handled. They clear it and turn music
		// on only if dialogConfirmed was set.
		if (suspended) {
			if (keyCode == 103 || keyCode == -5) {
				suspended = false;
				if (dialogConfirmed) {
					soundEnabled = true;
					dialogConfirmed = false;
				} else {
					soundEnabled = false;
				}
			}
		} else if (!paused) {
			// Keys are ignored while paused. Each flag stays set until the matching release.
			anyKeyPressed = true;
			switch (keyCode) {
			default:
				break;

			case -21:
			case -6:
			case 21:
				confirmPressed = true;
				break;

			case -5:
			case 103:
				actionPressed = true;
				break;

			case -2:
			case 98:
				// Direction keys are ignored during autoPlay, hasAmulet or dialogShown unless
				// currentSubState is 17.
				if (autoPlay || hasAmulet || dialogShown) {
					if (currentSubState != 17) {
						break;
					}
				}
				downPressed = true;
				break;

			case -4:
			case 104:
				if (autoPlay || hasAmulet || dialogShown) {
					if (currentSubState != 17) {
						break;
					}
				}
				rightPressed = true;
				break;

			case -3:
			case 102:
				if (autoPlay || hasAmulet || dialogShown) {
					if (currentSubState != 17) {
						break;
					}
				}
				leftPressed = true;
				break;

			case -1:
			case 116:
				if (autoPlay || hasAmulet || dialogShown) {
					if (currentSubState != 17) {
						break;
					}
				}
				upPressed = true;
				break;

			case 110:
				autoMove = true;
				break;

			case 117:
				break;

			case 114:
				key1Pressed = true;
				break;

			case 118:
				break;

			case 109:
				skipPressed = true;
				break;

			case 106:
				break;

			case -22:
			case -11:
			case -7:
			case 22:
				cancelPressed = true;
				break;

			case 121:
				key3Pressed = true;
				break;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Releases are handled even while paused or suspended, so held flags always clear.
		anyKeyPressed = false;
		switch (keyCode) {
		default:
			break;

		case -21:
		case -6:
		case 21:
			confirmPressed = false;
			break;

		case -5:
		case 103:
			actionPressed = false;
			break;

		case -4:
		case 104:
			rightPressed = false;
			break;

		case -1:
		case 116:
			upPressed = false;
			break;

		case 114:
			key1Pressed = false;
			break;

		case 117:
			break;

		case 110:
			// Falls through to 118, which only breaks.
			autoMove = false;

		case 118:
			break;

		case 102:
		case -3:
			leftPressed = false;
			break;

		case -22:
		case -11:
		case -7:
		case 22:
			cancelPressed = false;
			break;

		case 121:
			key3Pressed = false;
			break;

		case 109:
			skipPressed = false;
			break;

		case 106:
			break;

		case -2:
		case 98:
			downPressed = false;
			break;
		}
	}

	public static void clearKeys() {
		// Clears every key flag, so a key that is still held must be pressed again to register.
		confirmPressed = false;
		cancelPressed = false;
		actionPressed = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		anyKeyPressed = false;
		skipPressed = false;
		key1Pressed = false;
		key3Pressed = false;
		autoMove = false;
	}

	private void playMusic(int musicId) {
		if (soundEnabled) {
			try {
				// Id 111 stops the current music and forgets its id.
				if (musicId == 111 && GameCanvas.bgmPlayer != null) {
					// 400 and 300 are the MMAPI Player STARTED and PREFETCHED states.
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
						GameCanvas.bgmPlayer.close();
					}// 终止播放音乐并且不保留播放资源
					GameCanvas.currentBgm = -1;
					return;
				}
			} catch (Exception ex) {
				System.out.println("e");
				ex.printStackTrace();
			}
			// Asking again for the id that is playing keeps it running without restarting.
			if (GameCanvas.currentBgm == musicId) {
				return;
			}
			try {
				if (GameCanvas.bgmPlayer != null
						&& GameCanvas.currentBgm != -1) {
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
						GameCanvas.bgmPlayer.close();
					}
				}
				switch (musicId) {

				default:
					break;

				case 0:
					GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/music/menu.mid"),
							"audio/midi");
					break;

				case 2:
					GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/music/battle.mid"),
							"audio/midi");
					break;

				case 1:
					// Id 1 picks one of three tracks based on currentMap.
					if (currentMap == 1 || currentMap == 5 || currentMap == 34
							|| currentMap == 59 || currentMap == 61
							|| currentMap == 62 || currentMap == 63) {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/beizhuang.mid"),
								"audio/midi");
					} else if (currentMap == 6 || currentMap == 7
							|| currentMap == 24 || currentMap == 44
							|| currentMap == 45 || currentMap == 60) {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/beishang.mid"),
								"audio/midi");
					} else {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/game.mid"),
								"audio/midi");
					}
					break;
				}
				if (GameCanvas.bgmPlayer != null) {
					GameCanvas.bgmPlayer.realize();
					GameCanvas.bgmPlayer.prefetch();
					setVolume();
					// -1 loops until stopped.
					GameCanvas.bgmPlayer.setLoopCount(-1);
					GameCanvas.bgmPlayer.start();
				}
				GameCanvas.currentBgm = musicId;
			} catch (Exception ex) {
				System.out.println("playSound  方法异常      " + ex);
				ex.printStackTrace();
				// After a failure the id is forgotten, so the next request tries again.
				GameCanvas.currentBgm = -1;
			}
		} else {
			try {
				if (GameCanvas.bgmPlayer != null) {
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
						GameCanvas.bgmPlayer.close();
					}// 终止播放音乐并且不保留播放资源
					// With sound off, the player is released and dropped.
					GameCanvas.currentBgm = -1;
					GameCanvas.bgmPlayer = null;
				}
			} catch (Exception ex) {
				System.out.println("@@eee2@@");
				ex.printStackTrace();
			}
		}
	}

	/** Sets the music player's level (0 to 100) to volume. */
	private void setVolume() {
		if (GameCanvas.bgmPlayer != null) {
			VolumeControl control = (VolumeControl) GameCanvas.bgmPlayer.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	private int messageIdx;// Current display line

	/**
	 * Load saved game data from RecordStore
	 */
	private void loadGame() {
		RecordStore store = null;
		try {
			// The record layout read here must match saveGame field for field and in the same
			// order, since there are no tags. A length, count or type change on one side shifts
			// every later value. The save is always record 1.
			if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
				// Read serialized data
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dataStream = new DataInputStream(byteStream);

				this.gameData.equipCounts = new int[dataStream.readInt()];
				for (int i = 0; i < this.gameData.equipCounts.length; i++) {
					this.gameData.equipCounts[i] = dataStream.readInt();
				}

				this.gameData.itemCounts = new int[dataStream.readInt()];
				for (int i = 0; i < this.gameData.itemCounts.length; i++) {
					this.gameData.itemCounts[i] = dataStream.readInt();
				}

				// partyStats is read as exactly three ints with no length prefix, because
				// saveGame writes the values without their count. The array saved must therefore
				// always hold three entries.
				gameData.partyStats = new int[3];
				for (int i = 0; i < gameData.partyStats.length; i++) {
					gameData.partyStats[i] = dataStream.readInt();
				}
				// 任务状态
				this.gameData.heroStates = new int[dataStream.readInt()][];
				for (int i = 0; i < this.gameData.heroStates.length; i++) {
					this.gameData.heroStates[i] = new int[dataStream.readInt()];
					for (int j = 0; j < this.gameData.heroStates[i].length; j++) {
						this.gameData.heroStates[i][j] = dataStream.readInt();
					}
				}
				// 事件状态
				this.gameData.eventStates = new int[dataStream.readInt()][];
				for (int i = 0; i < this.gameData.eventStates.length; i++) {
					this.gameData.eventStates[i] = new int[dataStream.readInt()];
					for (int j = 0; j < this.gameData.eventStates[i].length; j++) {
						this.gameData.eventStates[i][j] = dataStream.readInt();
					}
				}
				noTaskRoutes = dataStream.readBoolean();
				noEventRoutes = dataStream.readBoolean();
				// 路线调度状态
				if (!noTaskRoutes) {
					this.gameData.taskRoutes = new int[dataStream.readInt()][];
					for (int i = 0; i < this.gameData.taskRoutes.length; i++) {
						this.gameData.taskRoutes[i] = new int[dataStream.readInt()];
						for (int j = 0; j < this.gameData.taskRoutes[i].length; j++) {
							this.gameData.taskRoutes[i][j] = dataStream.readInt();
						}
					}
				}
				if (!noEventRoutes){
					this.gameData.eventRoutes = new int[dataStream.readInt()][];
					for (int i = 0; i < this.gameData.eventRoutes.length; i++) {
						this.gameData.eventRoutes[i] = new int[dataStream.readInt()];
						for (int j = 0; j < this.gameData.eventRoutes[i].length; j++) {
							this.gameData.eventRoutes[i][j] = dataStream.readInt();
						}
					}
				}
				// Restore state
				this.chestsOpened = new boolean[61][5];
				for (int i = 0; i < this.chestsOpened.length; i++) {
					for (int j = 0; j < this.chestsOpened[i].length; j++) {
						this.chestsOpened[i][j] = dataStream.readBoolean();
					}
				}
				mapId = dataStream.readInt(); // 当前位置地图id
				gameData.level = dataStream.readInt(); // 级别
				gameData.exp = dataStream.readInt(); // 经验值
				gameData.hp = dataStream.readInt();
				gameData.mp = dataStream.readInt();
				gameData.weaponId = dataStream.readInt();
				gameData.armorId = dataStream.readInt();
				currentMap = dataStream.readInt();
				canSave = dataStream.readBoolean();
				// The loop runs over the existing taskProgress array, so its shape must be the same
				// when loading as it was when saving.
				for (int i = 0; i < taskProgress.length; i++) {
					for (int j = 0; j < taskProgress[i].length; j++) {
						taskProgress[i][j] = dataStream.readInt();
					}
				}
				gameData.sceneId = dataStream.readInt();
				difficulty = dataStream.readInt();
				// Player progress
				for (int i = 0; i < 4; i++) {
					gameData.routeIndex[i] = dataStream.readInt();
					visited[i] = dataStream.readBoolean();
				}
				gameData.routeStep = dataStream.readInt();
				gameData.routeDone = dataStream.readBoolean();
				this.credits = dataStream.readInt();
				this.coins = dataStream.readInt();
				// Money, points and the player's place follow, so a loaded game goes on where it was saved.
				gameData.money = dataStream.readInt();
				gameData.points = dataStream.readInt();
				for (int i = 0; i < 3; i++) {
					GameData.roleInit[i] = dataStream.readInt();
				}
				dataStream.close();
				byteStream.close();
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			// A record that fails to read still has its store closed.
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return;
		}
	}

	/**
	 * Reset game state to defaults
	 */
	private void resetGameState() {
		this.curDirection = 1;
		this.currentMap = 0; // 当前地图
		this.storyNumber = 0;
		this.mapId = 0; // 当前位置地图id
		// 碰撞地图
		this.chestsOpened = new boolean[61][5];
		for (int i = 0; i < chestsOpened.length; i++) {
			for (int j = 0; j < chestsOpened[i].length; j++) {
				chestsOpened[i][j] = false;
			}
		}
		// This replaces gameData with a new instance. Anything still holding the previous instance
		// keeps its old values.
		this.gameData = new GameData();
		System.gc(); // 提醒垃圾回收
	}

	/**
	 * 更新存档数据; false when the record could not be written
	 */
	private boolean saveGame() {
		try {
			// savePlayerPos runs before any field is written, so its effects are included in this
			// snapshot.
			this.savePlayerPos();
			// These flags are written before the route data so the loader knows whether each route
			// block is present.
			if (gameData.taskRoutes == null) {
				noTaskRoutes = true;
			} else {
				noTaskRoutes = false;
			}
			if (gameData.eventRoutes == null) {
				noEventRoutes = true;
			} else {
				noEventRoutes = false;
			}
			// Update save record
			RecordStore store = RecordStore.openRecordStore("wwtw", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);

			dataStream.writeInt(this.gameData.equipCounts.length);
			for (int i = 0; i < this.gameData.equipCounts.length; i++) {
				dataStream.writeInt(this.gameData.equipCounts[i]);
			}

			dataStream.writeInt(this.gameData.itemCounts.length);
			for (int i = 0; i < this.gameData.itemCounts.length; i++) {
				dataStream.writeInt(this.gameData.itemCounts[i]);
			}

			for (int i = 0; i < gameData.partyStats.length; i++) {
				dataStream.writeInt(gameData.partyStats[i]);
			}
			// 任务状态
			dataStream.writeInt(this.gameData.heroStates.length);
			for(int i = 0;i<this.gameData.heroStates.length;i++){
				dataStream.writeInt(this.gameData.heroStates[i].length);
				for(int j = 0;j<this.gameData.heroStates[i].length;j++){
					dataStream.writeInt(this.gameData.heroStates[i][j]);
				}
			}
			// 事件状态
			dataStream.writeInt(this.gameData.eventStates.length);
			for(int i = 0;i<this.gameData.eventStates.length;i++){
				dataStream.writeInt(this.gameData.eventStates[i].length);
				for(int j = 0;j<this.gameData.eventStates[i].length;j++){
					dataStream.writeInt(this.gameData.eventStates[i][j]);
				}
			}
			dataStream.writeBoolean(noTaskRoutes);
			dataStream.writeBoolean(noEventRoutes);
			// 路线调度状态
			if (!noTaskRoutes){
				dataStream.writeInt(this.gameData.taskRoutes.length);
				for(int i = 0;i<this.gameData.taskRoutes.length;i++){
					dataStream.writeInt(this.gameData.taskRoutes[i].length);
					for(int j = 0;j<this.gameData.taskRoutes[i].length;j++){
						dataStream.writeInt(this.gameData.taskRoutes[i][j]);
					}
				}
			}

			if (!noEventRoutes){
				dataStream.writeInt(this.gameData.eventRoutes.length);
				for(int i = 0;i<this.gameData.eventRoutes.length;i++){
					dataStream.writeInt(this.gameData.eventRoutes[i].length);
					for(int j = 0;j<this.gameData.eventRoutes[i].length;j++){
						dataStream.writeInt(this.gameData.eventRoutes[i][j]);
					}
				}
			}

			// Write serialized state
			for (int i = 0; i < this.chestsOpened.length; i++) {
				for (int j = 0; j < this.chestsOpened[i].length; j++) {
					dataStream.writeBoolean(this.chestsOpened[i][j]);
				}
			}
			dataStream.writeInt(mapId);
			dataStream.writeInt(this.gameData.level);
			dataStream.writeInt(this.gameData.exp);
			dataStream.writeInt(this.gameData.hp);
			dataStream.writeInt(this.gameData.mp);
			dataStream.writeInt(this.gameData.weaponId);
			dataStream.writeInt(this.gameData.armorId);
			dataStream.writeInt(currentMap);
			dataStream.writeBoolean(canSave);
			for (int i = 0; i < this.taskProgress.length; i++) {
				for (int j = 0; j < this.taskProgress[i].length; j++) {
					dataStream.writeInt(this.taskProgress[i][j]);
				}
			}
			dataStream.writeInt(gameData.sceneId);
			dataStream.writeInt(difficulty);
			// Player progress
			for (int i = 0; i < 4; i++) {
				dataStream.writeInt(gameData.routeIndex[i]);
				dataStream.writeBoolean(visited[i]);
			}
			dataStream.writeInt(gameData.routeStep);
			dataStream.writeBoolean(gameData.routeDone);
			dataStream.writeInt(this.credits);
			dataStream.writeInt(this.coins);
			dataStream.writeInt(gameData.money);
			dataStream.writeInt(gameData.points);
			for (int i = 0; i < 3; i++) {
				dataStream.writeInt(GameData.roleInit[i]);
			}

			byte[] bytes = byteStream.toByteArray();
			// RMS record ids start at 1, so the first addRecord in a new store creates record 1.
			// That is the id loadGame reads and setRecord overwrites.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}

			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断是否存在存档记录
	 */
	private void checkSaveRecord() {
		try {
			RecordStore store;
			// The store is opened with create set to true, so this check also creates an empty
			// store. If opening fails, saveExists keeps its previous value.
			if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
				this.saveExists = true;
			} else {
				this.saveExists = false;
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Draws the first `charCount` characters in white; a character preceded by '@' is overdrawn in `color`.
	private static void drawMarkedText(Graphics g, String text, int x, int y, int anchor, int color, int charCount) {
		if (charCount < 0) {
			charCount = 0;
		}
		if (charCount > text.length()) {
			charCount = text.length();
		}

		g.setFont(font);
		int oldColor = g.getColor();
		g.setColor(0xFFFFFF);

		String pre = "";
		boolean markNext = false;

		for (int i = 0; i < charCount; i++) {
			String current = text.substring(i, i + 1);

			if (current.equals("@")) {
				markNext = true;
				continue;
			}
			g.drawString(current, x + font.charWidth('\u9676') * pre.length(), y, 0);

			if (markNext) {
				g.setColor(color);
				g.drawString(current, x + font.charWidth('\u9676') * pre.length(), y, 0);
				g.setColor(0xFFFFFF);

				markNext = false;
			}

			pre = pre + current;
		}

		g.setColor(oldColor);
	}

	/**
	 * Returns a one-row {a, b} table for the listed ids and null for every other id, so callers
	 * must handle null. For example, getStageTable(4) gives {{16, 2}}.
	 */
	private static int[][] getStageTable(int battleId) {
		int[][] table = null;
		int rows;
		switch (battleId) {
			case 2:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 15;
					table[i][1] = 99;
				}

				return table;
			case 4:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 16;
					table[i][1] = 2;
				}

				return table;
			case 15:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 17;
					table[i][1] = 8;
				}

				return table;
			case 19:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 18;
					table[i][1] = 10;
				}

				return table;
			case 20:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 20;
					table[i][1] = 12;
				}

				return table;
			case 23:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 21;
					table[i][1] = 16;
				}

				return table;
			case 24:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 22;
					table[i][1] = 16;
				}

				return table;
			case 26:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 23;
					table[i][1] = 40;
				}

				return table;
			case 31:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 24;
					table[i][1] = 25;
				}

				return table;
			case 34:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 25;
					table[i][1] = 50;
				}

				return table;
			case 39:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 26;
					table[i][1] = 30;
				}

				return table;
			case 41:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 27;
					table[i][1] = 35;
				}

				return table;
			case 47:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 28;
					table[i][1] = 40;
				}

				return table;
			case 49:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 29;
					table[i][1] = 45;
				}

				return table;
			case 57:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 30;
					table[i][1] = 45;
				}

				return table;
			case 59:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 31;
					table[i][1] = 45;
				}

				return table;
			case 60:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 32;
					table[i][1] = 50;
				}

				return table;
			case 62:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 33;
					table[i][1] = 60;
				}

				return table;
			case 63:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 34;
					table[i][1] = 70;
				}

				return table;
			case 64:
				rows = 1;
				table = new int[rows][2];

				for(int i = 0; i < rows; ++i) {
					table[i][0] = 35;
					table[i][1] = 95;
				}

				return table;
			default:
				return table;
		}
	}


	/**
	 * Builds the hero list and the enemy table, sets the battle flags, creates the Battle and runs
	 * its first turn, then switches to state 46. Any exception is printed and the method returns
	 * early, so the state change happens only when every step succeeds.
	 */
	private void startBattle() {
		try {
			refreshFrame();
			int[] heroData = null;
			int[][] enemyData;

			// Both counters start at 0. The first pass sizes heroData and the second fills it in
			// the same order, so both passes must use the same ">= 0" test or the fill runs past
			// the end or leaves trailing zeros.
			int heroCount = 0;
			int heroIndex = 0;

			refreshFrame();
			if (this.inStoryBattle) {
				// Negative party ids mark empty slots and are not counted. An all-empty party
				// gives a zero-length hero array.
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroCount++;
					}
				}
			} else {
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroCount++;
					}
				}
			}

			heroData = new int[heroCount];

			if (this.inStoryBattle) {
				// Copies the occupied slots in slot order and closes the gaps. For example,
				// partyIds {3, -1, 0} gives heroData {3, 0}.
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroData[heroIndex++] = this.gameData.partyIds[i];
					}
				}
			} else {
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroData[heroIndex++] = this.gameData.partyIds[i];
					}
				}
			}
			int[][] stageEnemies;
			refreshFrame();
			// Stays null for any mapId that has no case below.
			stageEnemies = null;
			if (!this.inStoryBattle) {
				// Each row is {enemy group, enemy level} rolled at random for the current map
				switch (this.mapId) {
					case 2:
						int map2EnemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[map2EnemyCount][2];

						for (int i = 0; i < map2EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(4, 6));
							// A level is written only when the rolled group is one of the listed
							// values. Any other group leaves that row's level at 0, the value Java
							// gives a new int array.
							if (stageEnemies[i][0] != 4 && stageEnemies[i][0] != 5 && stageEnemies[i][0] != 6)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(12, 14));
						}

						break;

					case 3:
						int map3EnemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[map3EnemyCount][2];

						for (int i = 0; i < map3EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] != 0 && stageEnemies[i][0] != 1)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(4, 5));
						}

						break;

					case 4:
						int map4EnemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[map4EnemyCount][2];

						for (int i = 0; i < map4EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(5, 6));
							}
						}

						break;

					case 5:
						int map5EnemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[map5EnemyCount][2];

						for (int i = 0; i < map5EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] != 1 && stageEnemies[i][0] != 0)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
						}

						break;

					case 6:
						int map6EnemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[map6EnemyCount][2];

						for (int i = 0; i < map6EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
							} else if (stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
							}
						}

						break;

					case 12:
						int map12EnemyCount = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[map12EnemyCount][2];

						for (int i = 0; i < map12EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 13:
						int map13EnemyCount = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[map13EnemyCount][2];

						for (int i = 0; i < map13EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 14:
						int map14EnemyCount = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[map14EnemyCount][2];

						for (int i = 0; i < map14EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 15:
						int map15EnemyCount = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[map15EnemyCount][2];

						for (int i = 0; i < map15EnemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 16:
						// From this map on, each case always builds exactly three rows.
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(13, 14));
								continue;
							}
							if (stageEnemies[i][0] != 3)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(13, 14));
						}
						break;

					case 17:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 4 || stageEnemies[i][0] == 3) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(15, 16));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(15, 16));
						}

						break;
					case 18:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(17, 18));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(17, 18));
						}

						break;
					case 19:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(18, 19));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(18, 19));
						}

						break;
					case 20:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							// Group 5 takes the first branch and group 6 the second. Both draw the
							// level with bounds 19..20.
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 5) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(19, 20));
								continue;
							}
							if (stageEnemies[i][0] != 6) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(19, 20));
						}

						break;
					case 21:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(20, 22));
								continue;
							}
							if (stageEnemies[i][0] != 6) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(20, 22));
						}

						break;

					case 22:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							// Group 6 takes the first branch and group 5 the second. Both use
							// level bounds 22..24.
							if (stageEnemies[i][0] == 6 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
						}

						break;
					case 23:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 6 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
						}

						break;
					case 25:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// For groups 0 and 1 the first branch always applies. The 26..27
							// bounds below are reached only by a group outside those two.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(25, 26));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 27));
						}

						break;

					case 26:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// As in map 25, groups 0 and 1 always take the 25..26 bounds. The
							// 26..27 bounds apply only to any other group.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(25, 26));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 27));
						}

						break;
					case 27:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 28));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 28));
						}
						break;

					case 29:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 31));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 31));
						}

						break;
					case 30:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 2 and 4 take the first branch and group 3 the second. All
							// three share level bounds 30..33.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 33));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 33));
						}

						break;
					case 31:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 7 and 9 take the first branch and group 8 the second. All
							// three share level bounds 33..36.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(7, 9));
							if (stageEnemies[i][0] == 7 || stageEnemies[i][0] == 9) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 36));
								continue;
							}
							if (stageEnemies[i][0] != 8) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 36));
						}

						break;
					case 36:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(32, 33));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(32, 33));
						}

						break;
					case 37:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 35));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 35));
						}

						break;
					case 38:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(36, 37));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(36, 37));
						}
						break;

					case 41:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(40, 41));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(40, 41));
						}

						break;
					case 42:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(41, 42));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(41, 42));
						}

						break;
					case 43:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(16, 18));
							if (stageEnemies[i][0] == 16 || stageEnemies[i][0] == 18) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 63));
								continue;
							}
							if (stageEnemies[i][0] != 17) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 63));
						}

						break;
					case 44:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(43, 44));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(43, 44));
						}

						break;
					case 45:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
						}

						break;
					case 46:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
						}

						break;
					case 47:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(46, 47));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(46, 47));
						}

						break;
					case 48:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(47, 48));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(47, 48));
						}

						break;
					case 53:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 55..57, while group 1 uses
							// the narrower 56..57.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(55, 57));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(56, 57));
						}

						break;
					case 54:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 61..62, while group 1 uses
							// the wider 61..64.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 62));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 64));
						}

						break;
					case 55:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 67..68, while group 1 uses
							// the wider 67..69.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(67, 68));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(67, 69));
						}

						break;
					case 56:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
						}

						break;
					case 57:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
						}

						break;

					case 59:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
						}

						break;
					case 60:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
						}

						break;

					default:
						break;
				}
				// A map without a case hands on null here. The enemyData.length read before
				// initParties then throws, the catch prints it, and changeState(46) is never
				// reached.
				enemyData = stageEnemies;
				// Randomly rolled encounters always allow items.
				this.canUseItem = true;
			}

			else {
				// In this path the table comes from getStageTable keyed by storyBattleId instead of
				// a random roll.
				System.out.println(storyBattleId + "=  bossId");
				enemyData = getStageTable(storyBattleId);
				// Items are barred in this path only while currentMap is 4.
				if (currentMap == 4) {
					canUseItem = false;
				} else {
					canUseItem = true;
				}
			}
			refreshFrame();
			// canAttack is false exactly when the enemy table came from getStageTable.
			if (this.inStoryBattle) {
				this.canAttack = false;
			} else {
				this.canAttack = true;
			}
			// storyBattleId is tested in both paths, and only the values 10 and 36 mark a boss
			// fight. bossFight is static, so it is shared by every GameCanvas and keeps its value
			// until the next battle start overwrites it.
			if (storyBattleId == 10 || storyBattleId == 36) {
				bossFight = true;
			} else {
				bossFight = false;
			}
			// Skipping is refused whenever bossFight was just set.
			if (bossFight) {
				this.canSkip = false;
			} else {
				this.canSkip = true;
			}

			// canAttack, canSkip and canUseItem must all be set before this call, which receives
			// their current values.
			this.battle = new Battle(this, heroData, enemyData, this.canAttack, this.canSkip, this.canUseItem);

			// Movement and the critical chance are cleared only after the Battle has been created.
			this.battleStarting = false;
			this.battleFlashFrames = 0;

			refreshFrame();
			System.out.println("初始化战斗主角队伍   " + heroData.length + "    enmeyData.length   " + enemyData.length);
			// initParties takes its counts from the two arrays, so heroData and enemyData must be
			// final before this point.
			this.battle.initParties(this.gameData, heroData.length, enemyData.length);
			System.out.println("初始化战斗完毕");
			refreshFrame();
			refreshFrame();
			// The battle runs these steps in order: prepareTurn, startTurn, updateUnits and then
			// checkEnd. Only after all of them does the screen move to state 46.
			this.battle.prepareTurn();
			refreshFrame();
			this.battle.startTurn();
			refreshFrame();
			this.battle.updateUnits();
			this.battle.checkEnd();
			refreshFrame();
			playMusic(2);
			changeState(46);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

   private int auxCounter;
   public Image[] buttonImages;
   /**
    * One scroll offset shared by drawNameLabel and drawDualLabel, so two selected labels drawn in
    * one frame both advance it.
    */
   private int combo;

   /**
    * Returns {spritePath, imagePath}, and both always share the same base name. Several indices
    * reuse one asset pair (0 and 7, 17 through 20, and others). An index outside 0..35 yields two
    * empty strings, not null.
    */
   public static String[] getSpritePaths(int index) {
      String[] paths = new String[2];
      String spritePath = "";
      String imagePath = "";
      switch(index) {
      case 0:
         spritePath = "/battle/act/cailang.sprite";
         imagePath = "/battle/act/cailang.png";
         break;
      case 1:
         spritePath = "/battle/act/dushe.sprite";
         imagePath = "/battle/act/dushe.png";
         break;
      case 2:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 3:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 4:
         spritePath = "/battle/act/gongjianbing.sprite";
         imagePath = "/battle/act/gongjianbing.png";
         break;
      case 5:
         spritePath = "/battle/act/laohu.sprite";
         imagePath = "/battle/act/laohu.png";
         break;
      case 6:
         spritePath = "/battle/act/muo.sprite";
         imagePath = "/battle/act/muo.png";
         break;
      case 7:
         spritePath = "/battle/act/cailang.sprite";
         imagePath = "/battle/act/cailang.png";
         break;
      case 8:
         spritePath = "/battle/act/dushe.sprite";
         imagePath = "/battle/act/dushe.png";
         break;
      case 9:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 10:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 11:
         spritePath = "/battle/act/gongjianbing.sprite";
         imagePath = "/battle/act/gongjianbing.png";
         break;
      case 12:
         spritePath = "/battle/act/laohu.sprite";
         imagePath = "/battle/act/laohu.png";
         break;
      case 13:
         spritePath = "/battle/act/muo.sprite";
         imagePath = "/battle/act/muo.png";
         break;
      case 14:
         spritePath = "/battle/act/xiedao.sprite";
         imagePath = "/battle/act/xiedao.png";
         break;
      case 15:
         spritePath = "/battle/act/xiejianxian.sprite";
         imagePath = "/battle/act/xiejianxian.png";
         break;
      case 16:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 17:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 18:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 19:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 20:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 21:
         spritePath = "/spr/26.sprite";
         imagePath = "/spr/26.png";
         break;
      case 22:
         spritePath = "/spr/25.sprite";
         imagePath = "/spr/25.png";
         break;
      case 23:
         spritePath = "/battle/act/shangguanzhen.sprite";
         imagePath = "/battle/act/shangguanzhen.png";
         break;
      case 24:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 25:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 26:
         spritePath = "/battle/act/xiedao.sprite";
         imagePath = "/battle/act/xiedao.png";
         break;
      case 27:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 28:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
         break;
      case 29:
         spritePath = "/spr/25.sprite";
         imagePath = "/spr/25.png";
         break;
      case 30:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 31:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 32:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 33:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 34:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
         break;
      case 35:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
      }

      paths[0] = spritePath;
      paths[1] = imagePath;
      return paths;
   }

   // Releases the finished battle and picks the state that follows it.
   private void finishBattle() {
      // The outcome is copied before reset() and release(), so it survives once the battle field
      // is nulled.
      boolean battleLost = battle.lost;
      battle.reset();
      battle.release();
      battle = null;
      // Every path below ends in changeState(2) or changeState(7). Only a lost battle with
      // inStoryBattle clear, or a lost attack with a range other than 0 or 1 outside maps 26 and 34,
      // returns to state 2.
      if(battleLost) {
         if(!inStoryBattle) {
            changeState(2);
            return;
         }

         // The flag is cleared before branching, so a later battle starts as a normal one unless
         // it is set again.
         inStoryBattle = false;
         if(storyBattleId == 0) {
            taskProgress[1][0] = 2;
            rebuildTasks();
            runScript(tasks[1].eventTable);
            changeState(7);
            return;
         }

         // Range 1 skips this block and falls through to the shared changeState(7) at the end.
         if(storyBattleId != 1) {
            if(currentMap == 26) {
               loadCartoon(currentMap);

               // Every event index up to flags.length is reset after the cartoon is queued. The
               // same loop is repeated for map 34 below.
               for(int index = 0; index < gameData.flags.length; ++index) {
                  gameData.resetEvent(index);
               }

               changeState(7);
               return;
            }

            if(currentMap == 34) {
               loadCartoon(currentMap);

               for(int index = 0; index < gameData.flags.length; ++index) {
                  gameData.resetEvent(index);
               }

               changeState(7);
               return;
            }

            changeState(2);
            return;
         }

         taskProgress[2][0] = 2;
         rebuildTasks();
         runScript(tasks[2].eventTable);
      } else if(inStoryBattle) {
         inStoryBattle = false;
         if(currentMap == 2) {
            // On map 2 the state changes to 7 before the event and story flags are written, and
            // then the method returns.
            moveGroup(1, 8, 9, Sprite.STEP_MOVE);
            loadCartoon(currentMap);
            changeState(7);
            gameData.setEvent(0, 1, 1);
            gameData.setEventActive(0, false);
            gameData.flags[0] = 1;
            return;
         }

         if(currentMap == 4) {
            // On map 4 the event and story flags are written before the cartoon is loaded, and the
            // shared changeState(7) follows.
            gameData.setEvent(0, 1, 1);
            gameData.setEventActive(0, false);
            gameData.flags[0] = 1;
            loadCartoon(currentMap);
         } else if(currentMap == 15) {
            loadCartoon(currentMap);
         } else if(currentMap == 20) {
            loadCartoon(currentMap);
         } else if(currentMap == 23) {
            loadCartoon(currentMap);
         } else if(currentMap == 24) {
            loadCartoon(currentMap);
         } else if(currentMap == 26) {
            loadCartoon(currentMap);
         } else if(currentMap == 31) {
            loadCartoon(currentMap);
         } else if(currentMap == 34) {
            loadCartoon(currentMap);
         } else if(currentMap == 39) {
            loadCartoon(currentMap);
         } else if(currentMap == 41) {
            loadCartoon(currentMap);
         } else if(currentMap == 47) {
            loadCartoon(currentMap);
         } else if(currentMap == 49) {
            loadCartoon(currentMap);
         } else if(currentMap == 50) {
            loadCartoon(currentMap);
         } else if(currentMap == 59) {
            loadCartoon(currentMap);
         } else if(currentMap == 60) {
            loadCartoon(currentMap);
         } else if(currentMap == 62) {
            loadCartoon(currentMap);
         } else if(currentMap == 63) {
            loadCartoon(currentMap);
         } else {
            // Any map not listed gets no cartoon but still ends in state 7. Map 64 loads its
            // cartoon first.
            if(currentMap != 64) {
               changeState(7);
               return;
            }

            loadCartoon(currentMap);
         }
      }

      changeState(7);
   }

   /**
    * Each group loads only while its field is null, so calling this again reloads nothing that is
    * already set. Looped names append the index, for example "/ui/bj0.png" to "/ui/bj2.png".
    */
   private void loadImages() {
      int i;
      if(this.cursorPointer == null) {
         this.cursorPointer = ImageLoader.loadImage("/ui/biao.png");
      }

      if(this.backgroundImages == null) {
         this.backgroundImages = new Image[3];

         for(i = 0; i < this.backgroundImages.length; ++i) {
            this.backgroundImages[i] = ImageLoader.loadImage("/ui/bj" + i + ".png");
         }
      }

      if(this.attackImages == null) {
         this.attackImages = new Image[3];

         for(i = 0; i < this.attackImages.length; ++i) {
            this.attackImages[i] = ImageLoader.loadImage("/ui/ts" + i + ".png");
         }
      }

      if(this.frameImages == null) {
         this.frameImages = new Image[3];

         for(i = 0; i < this.frameImages.length; ++i) {
            this.frameImages[i] = ImageLoader.loadImage("/ui/dk" + i + ".png");
         }
      }

      if(this.cursorImage == null) {
         this.cursorImage = ImageLoader.loadImage("/ui/mess_zi.png");
      }

      if(this.portraitSheets == null) {
         this.portraitSheets = new SpriteSheet[4];

         // Each sheet pairs a .sprite and a .png with the same index, "/ui/tou0" to "/ui/tou3".
         for(i = 0; i < this.portraitSheets.length; ++i) {
            this.portraitSheets[i] = new SpriteSheet("/ui/tou" + i + ".sprite", "/ui/tou" + i + ".png");
         }
      }

      if(this.bossImages == null) {
         this.bossImages = new Image[9];
         this.bossImages[0] = ImageLoader.loadImage("/ui/shm.png");
         this.bossImages[1] = ImageLoader.loadImage("/ui/fshu.png");
         this.bossImages[2] = ImageLoader.loadImage("/ui/jyan.png");
         this.bossImages[3] = ImageLoader.loadImage("/ui/gji.png");
         this.bossImages[4] = ImageLoader.loadImage("/ui/fy.png");
         this.bossImages[5] = ImageLoader.loadImage("/ui/baoj.png");
         this.bossImages[6] = ImageLoader.loadImage("/ui/shbin.png");
      }

      if(this.buttonImages == null) {
         this.buttonImages = new Image[4];
         this.buttonImages[0] = ImageLoader.loadImage("/ui/mxl.png");
         this.buttonImages[1] = ImageLoader.loadImage("/ui/ltq.png");
         this.buttonImages[2] = ImageLoader.loadImage("/ui/hyy.png");
         this.buttonImages[3] = ImageLoader.loadImage("/ui/zhangl.png");
      }

      if(this.buttonNormal == null) {
         this.buttonNormal = ImageLoader.loadImage("/ui/qdin.png");
      }

      if(this.buttonPressed == null) {
         this.buttonPressed = ImageLoader.loadImage("/ui/fh.png");
      }

      if(this.levelImage == null) {
         this.levelImage = ImageLoader.loadImage("/ui/lv.png");
      }

      if(this.coinImage == null) {
         this.coinImage = ImageLoader.loadImage("/ui/xz.png");
      }

      if(this.badgeImage == null) {
         this.badgeImage = ImageLoader.loadImage("/ui/hz.png");
      }

      if(this.blueTagImage == null) {
         this.blueTagImage = ImageLoader.loadImage("/ui/lanz.png");
      }

      if(this.heartIcon == null) {
         this.heartIcon = ImageLoader.loadImage("/ui/weiz.png");
      }

      if(this.helpArrowImage == null) {
         this.helpArrowImage = ImageLoader.loadImage("/ui/jt2.png");
      }

      if(this.backgroundImage2 == null) {
         this.backgroundImage2 = ImageLoader.loadImage("/ui/qian.png");
      }

      if(this.npcImages == null) {
         this.npcImages = new Image[2];
         this.npcImages[0] = ImageLoader.loadImage("/ui/yezhbei2.png");
         this.npcImages[1] = ImageLoader.loadImage("/ui/yezhbei.png");
      }

      if(this.armorImages == null) {
         this.armorImages = new Image[2];
         this.armorImages[0] = ImageLoader.loadImage("/ui/wzhuanb2.png");
         this.armorImages[1] = ImageLoader.loadImage("/ui/wzhuanb.png");
      }

      if(this.doorImage == null) {
         this.doorImage = ImageLoader.loadImage("/ui/sjgb.png");
      }

      if(this.chestImage == null) {
         this.chestImage = ImageLoader.loadImage("/ui/qinld.png");
      }

      if(this.skillCardImages == null) {
         this.skillCardImages = new Image[5];
         this.skillCardImages[0] = ImageLoader.loadImage("/ui/zhuanbei.png");
         this.skillCardImages[1] = ImageLoader.loadImage("/ui/yiaop.png");
      }

      if(this.bridgeImages == null) {
         this.bridgeImages = new Image[5];
         this.bridgeImages[0] = ImageLoader.loadImage("/ui/zhuanb.png");
         this.bridgeImages[1] = ImageLoader.loadImage("/ui/wuop.png");
      }

      if(this.questBannerImages == null) {
         this.questBannerImages = new Image[2];
         this.questBannerImages[0] = ImageLoader.loadImage("/ui/zhxianrw.png");
         this.questBannerImages[1] = ImageLoader.loadImage("/ui/zhxianrw2.png");
      }

      if(this.monsterImages == null) {
         this.monsterImages = new Image[2];
         this.monsterImages[0] = ImageLoader.loadImage("/ui/zhxrw2.png");
         this.monsterImages[1] = ImageLoader.loadImage("/ui/zhxrw.png");
      }

      if(this.arrowSmallImage == null) {
         this.arrowSmallImage = ImageLoader.loadImage("/ui/jt1.png");
      }

      if(this.bossImages2 == null) {
         this.bossImages2 = new Image[2];
         this.bossImages2[0] = ImageLoader.loadImage("/ui/chuzh.png");
         this.bossImages2[1] = ImageLoader.loadImage("/ui/xiux.png");
      }

      if(equipIcons == null) {
         equipIcons = new Image[24];

         // Loads "/icon/equip/0.png" through "/icon/equip/23.png". The bound is the literal 24,
         // matching the array size.
         for(i = 0; i < 24; ++i) {
            equipIcons[i] = ImageLoader.loadImage("/icon/equip/" + i + ".png");
         }
      }

      if(potionIcons == null) {
         potionIcons = new Image[7];

         for(i = 0; i < 7; ++i) {
            potionIcons[i] = ImageLoader.loadImage("/icon/drug/" + i + ".png");
         }
      }

      if(this.formulaIcon == null) {
         this.formulaIcon = ImageLoader.loadImage("/icon/formula/0.png");
      }

      if(this.skillIcons == null) {
         this.skillIcons = new Image[11];

         for(i = 0; i < this.skillIcons.length; ++i) {
            this.skillIcons[i] = ImageLoader.loadImage("/icon/skill/" + i + ".png");
         }
      }

      if(this.logoSmall == null) {
         this.logoSmall = ImageLoader.loadImage("/icon/ns.png");
      }

      if(this.menuBg == null) {
         this.menuBg = ImageLoader.loadImage("/icon/nsbj.png");
      }

      if(this.dialogImage == null) {
         this.dialogImage = ImageLoader.loadImage("/icon/jings.png");
      }

      if(this.sameImage == null) {
         this.sameImage = ImageLoader.loadImage("/ui/same.png");
      }

      if(this.charImages == null) {
         this.charImages = new Image[2];

         for(i = 0; i < this.charImages.length; ++i) {
            this.charImages[i] = ImageLoader.loadImage("/ui/x" + i + ".png");
         }
      }

      if(this.softKeyIcons == null) {
         this.softKeyIcons = new Image[2];

         for(i = 0; i < this.softKeyIcons.length; ++i) {
            this.softKeyIcons[i] = ImageLoader.loadImage("/ui/rj" + i + ".png");
         }
      }

   }

   /**
    * A selected label shifts its icon 2 px right and scrolls its text inside an 80 px clip. An
    * unselected one draws statically in a 100 px clip.
    */
   public final void drawNameLabel(Graphics graphics, Image icon, String text, int x, int y, int width, boolean selected) {
      if(selected) {
         if(icon != null) {
            graphics.drawImage(icon, x + 2, y, 0);
         }

         graphics.setColor(17151);
         graphics.setClip(x + 20 + 2, y - 2, 80, 30);
         ++this.combo;
         // The offset wraps to 0 once it passes the text width minus 60. For example, 10
         // characters at charWidth 12 give 120 - 60 = 60, so the offset cycles 0..60.
         if(this.combo > text.length() * charWidth - 60) {
            this.combo = 0;
         }

         graphics.drawString(text, x + 20 + 2 - this.combo, y - 2, Graphics.TOP | Graphics.LEFT);
         // The clip is reset after each label so later drawing is not cut to this box.
         ImageLoader.resetClip(graphics);
      } else {
         graphics.setColor(0);
         if(icon != null) {
            graphics.drawImage(icon, x, y, 0);
         }

         graphics.setClip(x + 20, y - 2, 100, 30);
         graphics.drawString(text, x + 20, y - 2, 0);
         ImageLoader.resetClip(graphics);
      }

   }

   public final void drawDualLabel(Graphics graphics, Image icon, String label, String value, int x, int y, int width, boolean selected) {
      graphics.setColor(0);
      if(selected) {
         if(icon != null) {
            graphics.drawImage(icon, x + 2, y + 2, 0);
         }

         graphics.setClip(x + 17 + 2, y, width, 30);
         graphics.setColor(17151);
         // Scroll the label when it is wider than the clip
         if(label.length() * charWidth > width) {
            ++this.combo;
            if(this.combo > label.length() * charWidth - width) {
               this.combo = 0;
            }

            graphics.drawString(label, x + 17 + 2 - this.combo, y, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawString(label, x + 17 + 2, y, 0);
         }

         ImageLoader.resetClip(graphics);
         // The value is right-aligned at x + 126, drawn after the clip
         // reset so it is not cut off.
         graphics.drawString(value, x + 17 + 2 + 5 + 70 + 32, y, Graphics.TOP | Graphics.RIGHT);
      } else {
         if(icon != null) {
            graphics.drawImage(icon, x, y + 2, 0);
         }
         graphics.setClip(x + 17, y, width, 30);
         graphics.drawString(label, x + 17, y, 0);
         ImageLoader.resetClip(graphics);
         graphics.drawString(value, x + 17 + 2 + 5 + 70 + 32, y, Graphics.TOP | Graphics.RIGHT);
      }

   }

   public final void drawScrollingCaption(Graphics graphics, int style, String caption, int x, int y, int width, int height) {
      graphics.setClip(81, 172, 156, 30);
      // Scrolls 2 px per call while the caption overflows the 156 px clip.
      if(caption.length() * charWidth > 156) {
         this.captionScroll += 2;
         // The offset restarts at -50 once it is 20 px past the overflow. For example, a 160 px
         // caption overflows by 4, so it restarts above 24.
         if(this.captionScroll > caption.length() * charWidth - 156 + 20) {
            this.captionScroll = -50;
         }

         graphics.setColor(0);
         // At -50 the text starts at x = 80, just left of the clip edge at 81, so each pass begins
         // almost fully in view.
         graphics.drawString(caption, 30 - this.captionScroll, 177, Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.setColor(0);
         // A short caption is centred on the screen's midline.
         graphics.drawString(caption, screenWidth >> 1, 177, Graphics.TOP | Graphics.HCENTER);
      }

      // This runs after drawing, so the restart takes effect on the next call. The flag clears
      // itself.
      if(this.loadingDone) {
         this.captionScroll = -50;
         this.loadingDone = false;
      }

      ImageLoader.resetClip(graphics);
   }

   private void markChestOpened(int map, int spriteIndex) {
      int count = 0;

      // Count sprites of type 65 up to and including spriteIndex
      for(int i = 0; i < spriteIndex + 1; ++i) {
         if(this.sprites[i] != null && this.sprites[i].type == 65) {
            ++count;
         }
      }

      if(this.chestsOpened[map] != null) {
         // The column is the zero-based rank of this slot among type-65 sprites, counting up to
         // spriteIndex. For example, if type-65 sprites sit at indices 0, 2 and 3 and spriteIndex is
         // 3, count is 3 and column 2 is set. A null row is skipped.
         this.chestsOpened[map][count - 1] = true;
      }

   }

    private int tick = 0;
    private int frame;
    private boolean scriptFromFile;
    private int menuTop;
    static int mode = 0;
    private int selection;
    private int storyPage;
    private int fadeState;
    private boolean showSaveHint;
    private boolean pendingSave;
    private int savePoint;
    public Image portraitImage;
    private Image iconImage;
    int collectedCount;
    private boolean[] collected;
    private boolean eventRunning;
    private boolean waitingInput;
    private boolean replaying;
    private int storyOffset;

    // Hands out the current reward on key press and moves on to the next one.
    private void updateRewards() {
        if (actionPressed) {
            clearKeys();
            // Column 0 of a rewards row indexes rewardTable. That table's column 0 is the kind: 0
            // money, 1 item or skill, 2 equipment, 3 points. Column 1 of the rewards row is the
            // amount.
            if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][0] == 0) {
                if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 0) {
                    // Money is paid in units. Table value 0 gives 50 per unit and value 1 gives
                    // 100 per unit, so 3 units of value 1 add 300.
                    gameData.money += chestRewards.rewards[rewardIndex][1] * 50;
                } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 1) {
                    gameData.money += chestRewards.rewards[rewardIndex][1] * 100;
                }
            } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][0] == 1) {
                // Item ids 16 to 19 raise skillLevels 0 to 3 by one, capped at 7. Any other id is
                // added as an item.
                if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 16) {
                    if (gameData.skillLevels[0] < 7) {
                        gameData.skillLevels[0]++;
                    }
                } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 17) {
                    if (gameData.skillLevels[1] < 7) {
                        gameData.skillLevels[1]++;
                    }
                } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 18) {
                    if (gameData.skillLevels[2] < 7) {
                        gameData.skillLevels[2]++;
                    }
                } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] == 19) {
                    if (gameData.skillLevels[3] < 7) {
                        gameData.skillLevels[3]++;
                    }
                } else {
                    gameData.addItem(GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1], chestRewards.rewards[rewardIndex][1]);
                }
            } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][0] == 2) {
                gameData.addEquip(GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1], 0, chestRewards.rewards[rewardIndex][1]);
                // Equipment ids 18 to 35 map to collected slots 0 to 17. Each slot counts toward
                // collectedCount only the first time.
                for (int i = 0; i < 18; i++) {
                    if (i + 18 == GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][1] && !collected[i]) {
                        collectedCount++;
                        collected[i] = true;
                    }
                }
            } else if (GameData.rewardTable[chestRewards.rewards[rewardIndex][0]][0] == 3) {
                gameData.points += chestRewards.rewards[rewardIndex][1];
            }
            rewardIndex++;
            // After the last slot has been handed out, the screen returns to sub-state 11.
            if (rewardIndex > chestRewards.slots.length - 1) {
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
        if (!spriteAnimPlaying) {
            spriteAnimPlaying = true;
        }
        for (int i = 0; i < spriteCount; i++) {
            // Every sprite of this type that is not already animating is started, not just the
            // first one.
            if (sprites[i] != null && sprites[i].type == typeId && !sprites[i].waiting) {
                sprites[i].waiting = true;
                this.animatingType = typeId;
                sprites[i].advancesScript = blocking;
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
            byte[] oneByte = new byte[1];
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
                resourceAsStream.read(oneByte);
                // Each byte in the file is stored 10 higher than the character it stands for, so
                // it is shifted back before any comparison. The text is "<count>" then rows
                // "~a,b,c,d|"; for example "<2>~1,2,3,4|~5,6,7,8|" yields eventTable
                // {{1,2,3,4},{5,6,7,8}}.
                oneByte[0] -= 10;
                if (new String(oneByte).equals(">")) {
                    readingCount = 0;
                    readingRows = 1;
                    try {
                        rowCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e1) {}
                    // The row count is known only at '>', so the eventTable array is created here.
                    // Every row has exactly four columns.
                    eventTable = new int[rowCount][4];
                    buffer = new StringBuffer();
                    // Replacing oneByte with a zero byte consumes the '>' so the checks below neither
                    // append it to the buffer nor match it again.
                    oneByte = new byte[1];
                }
                if (readingCount != 0) {
                    buffer.append(new String(oneByte));
                    oneByte = new byte[1];
                }
                if (new String(oneByte).equals("<")) {
                    readingCount = 1;
                    buffer = new StringBuffer();
                    oneByte = new byte[1];
                }
                if (readingRows != 0) {
                    // '|' stores the pending value as the row's last column and clears
                    // readingValue, so any bytes before the next '~' are ignored.
                    if (new String(oneByte).equals("|")) {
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
                        if (new String(oneByte).equals(",")) {
                            eventTable[row][column++] = Integer.parseInt(buffer.toString());
                            buffer = new StringBuffer();
                        } else {
                            buffer.append(new String(oneByte));
                        }
                    }
                    // This check comes after the value handling so the '~' itself never lands in
                    // the buffer.
                    if (new String(oneByte).equals("~")) {
                        readingValue = 1;
                        column = 0;
                        buffer = new StringBuffer();
                    }
                    oneByte = new byte[1];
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
            if (sprites[i] != null && sprites[i].type == 88) {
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
            playMusic(7);
        } else if (result == 2) {
            waitingInput = false;
            autoPlay = false;
            paused = false;
            stepCount = 0;
            // This checks currentMap before the increment below, so it fires when the eventTable
            // finishes at progress 3.
            if (currentMap == 3) {
                gameData.setHpMpPercent(0, 50, 0);
                gameData.setJoined(0, true);
                gameData.updateStats(0);
                gameData.skillLevels[0] = 7;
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
                if (sprites[i] != null && sprites[i].type == 88) {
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
                    storyNumber = 10;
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
            rebuildTasks();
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
        cursorActive = false;
        cursorCellX = 0;
        cursorCellY = 0;
        // Camera speed 4 is the normal follow speed. focusCamera raises it to 16.
        player.speedX = 4;
        player.speedY = 4;
    }

    private void focusCamera(int typeId) {
        // Focusing acts only once until releaseCamera runs. Calling it again while focused does
        // nothing.
        if (!cursorActive) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].type == typeId) {
                    // Sprite position is converted to tile coordinates by integer division, e.g.
                    // posX 100 with tileSize 16 gives tile 6. Only the first sprite of the type is
                    // used. If none matches, the tiles keep their previous values.
                    cursorCellX = sprites[i].posX / tileSize;
                    cursorCellY = sprites[i].posY / tileSize;
                    break;
                }
            }
            cursorActive = true;
            player.speedX = 16;
            player.speedY = 16;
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
                    menuOptionIndex = 0;
                    break;
                }
            case 14:
                // Frame and background images are loaded only on first entry and then kept.
                if (frameImages == null) {
                    frameImages = new Image[3];
                    for (int i = 0; i < frameImages.length; i++) {
                        frameImages[i] = ImageLoader.loadImage("/ui/dk" + i + ".png");
                    }
                }
                if (backgroundImages == null) {
                    backgroundImages = new Image[3];
                    for (int i = 0; i < backgroundImages.length; i++) {
                        backgroundImages[i] = ImageLoader.loadImage("/ui/bj" + i + ".png");
                    }
                }
                messageLines = null;
                if (message != null) {
                    // Tip text is wrapped to the screen width minus 96, which is 224 at the
                    // default 320. The raw text is then dropped, so it must be set again before
                    // each entry.
                    messageLines = ImageLoader.splitLines(message, screenWidth - 96);
                }
                message = null;
                paused = false;
                break;
            case 15:
                rewardIndex = 0;
                chestRewards = null;
                chestRewards = new RewardList(rewardListId);
                break;
            case 16:
                storyPage = 0;
                storyLines = null;
                // Story text is wrapped to the screen width minus 20, which is 300 at the default
                // width.
                storyLines = ImageLoader.splitLines(ImageLoader.readText("/say/story" + storyNumber + ".say", 0),
                        screenWidth - 20);
                paused = false;
                break;
            case 17:
                paused = false;
                break;
            case 18:
                messageLines = null;
                if (message != null) {
                    messageLines = ImageLoader.splitLines(message, screenWidth - 96);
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
                eventLog = ImageLoader.splitLines(message, screenWidth - 30);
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
                shopScreen = new StatusScreen(this, frameImages, portraitImage, player.facingIndex);
                break;
            case 31:
                pawnshopScreen = new ItemScreen(this, frameImages, dialogImage);
                break;
            default:
                break;
        }
        // The new sub-state is stored only after its setup has run.
        currentSubState = state;
    }

    private void moveSprite(int typeId, int posX, int posY) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].type == typeId) {
                sprites[i].posX = posX;
                sprites[i].posY = posY;
            }
        }
        // The eventTable advances once per call, however many sprites were moved.
        if (autoPlay) {
            stepCount++;
        }
    }


	/**
	 * Stages 0 to 3 each set two choice labels. Any other stage leaves choiceLabels null. Every
	 * stage ends in sub-state 17.
	 */
	private void showChoiceBox(int stage)
	{
		this.choiceStage = stage;
		choiceIndex = 0;
		choiceLabels = null;
		choiceText = null;

		switch (stage)
		{
			case 0:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "你们做什么？快住手！";
				choiceLabels[1] = "等等，我马上找先生来。";
				break;
			case 1:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "大爷饶命";
				choiceLabels[1] = "纳命来";
				break;
			case 2:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "别呀";
				choiceLabels[1] = "谁怕谁";
				break;
			case 3:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "我要住店";
				choiceLabels[1] = "没事，我就看看";
				break;
			default:
		}

		changeSubState(17);
	}

	private void resetScreenEffect()
	{
		animStep = 0;
		effectPlaying = false;
	}

	private void drawStoryScroll(Graphics graphics)
	{
		// Stops with a readable message instead of failing inside the loop below.
		if (storyLines == null)
		{
			throw new NullPointerException("字幕没有加载进来");
		}

		ImageLoader.resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 20, screenWidth, 260);
		graphics.setColor(fadeLevel, fadeLevel, fadeLevel);

		for (int line = 0; line < storyLines.length; line++)
		{
			// Each line sits 22 px below the previous one, starting 60 px below centre, and
			// storyScroll moves the whole block upward.
			graphics.drawString(storyLines[line], screenWidth / 2, screenHeight / 2 + 60 + line * 22 - storyScroll, Graphics.TOP | Graphics.HCENTER);
		}

		ImageLoader.resetClip(graphics);
		graphics.setColor(16711680);
		graphics.setColor(-1);

		// Toggles every 4 counts, so the hint blinks.
		if (actionCounter / 4 % 2 == 0)
			graphics.drawString("按0键跳过", screenWidth / 2, screenHeight - 22, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Called once per frame. During steps 0, 1, 2 and 10 the text is held still at offset 100;
	 * other steps scroll up one pixel per call.
	 */
	private void updateStoryScroll()
	{
		if (storyNumber == 10 || storyNumber == 1 || storyNumber == 0 || storyNumber == 2)
		{
			storyScroll = 100;
		}
		else
		{
			++storyScroll;
		}

		// Advances once the last line has scrolled past. With 5 lines the limit is 5 * 22 + 280 =
		// 390.
		if (storyScroll > storyLines.length * 22 + 280)
		{
			storyScroll = 0;
			advanceStory();
		}

		// Fades the text in by 6 per call, so from 0 it takes 42 calls to pass 250. Only then do
		// steps 0 and 1 move on.
		if (fadeLevel < 250)
		{
			fadeLevel += 6;
		}
		else
		{
			if (storyNumber == 0)
			{
				storyNumber = 1;
				storyLines = null;
				storyLines = ImageLoader.splitLines(ImageLoader.readText("/say/story" + storyNumber + ".say", 0), screenWidth - 20);
				fadeLevel = 0;
			}
			else if (storyNumber == 1)
			{
				newGamePending = true;
				changeState(7);
				fadeLevel = 0;
			}
		}

		// While this flag is set, every call clears the keys and advances the story, so the
		// scrolling is skipped.
		if (skipPressed)
		{
			clearKeys();
			advanceStory();
		}
	}

	private void advanceStory()
	{
		switch (storyNumber)
		{
			case 0:
				storyNumber = 1;
				storyLines = null;
				// Loads the next story file, for example "/say/story1.say" after step 0. It is
				// wrapped to the screen width less 20 px.
				storyLines = ImageLoader.splitLines(ImageLoader.readText("/say/story" + storyNumber + ".say", 0), screenWidth - 20);
				fadeLevel = 0;
				break;
			case 1:
				newGamePending = true;
				changeState(7);
				fadeLevel = 0;
				break;
			case 2:
				resetScreenEffect();
				++stepCount;
				currentSubState = 11;
				break;
			case 3:
				changeState(2);
				break;
			case 10:
				changeState(43);
		}
	}

	/**
	 * Expects options to hold at least two entries and selected to be below optionCount. Only the
	 * first two options set the box width.
	 */
	public final void drawMessageBox(Graphics graphics, Image image, int optionCount, int selected, String title, String[] options)
	{
		int length = options[0].length();

		for (int k = 0; k < 2; k++)
		{
			if (length < options[k].length())
			{
				length = options[k].length();
			}
		}

		// Two characters of padding. With 6 characters and charWidth 12 this gives a width of 96.
		// Two options give a height of 80, or 105 with a title.
		int boxWidth = (length + 2) * charWidth;
		int boxHeight = optionCount * 25 + 30;
		int textTop = screenHeight / 2 - boxHeight / 2 + 5;
		int titleOffset = 10;
		if (title != null)
		{
			titleOffset = 25;
		}
		int totalHeight = boxHeight + titleOffset;

		drawImageTiled(graphics, image, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - totalHeight / 2, boxWidth, totalHeight);
		graphics.setColor(-1);
		graphics.drawRect(screenWidth / 2 - boxWidth / 2, screenHeight / 2 - totalHeight / 2, boxWidth, totalHeight);
		ImageLoader.drawShadowedString(graphics, options[selected], screenWidth / 2, textTop + selected * 25 + titleOffset, 15626775, 16769628, Graphics.TOP | Graphics.HCENTER);
		if (title != null)
		{
			graphics.setColor(-1);
			graphics.drawString(title, screenWidth / 2, textTop, Graphics.TOP | Graphics.HCENTER);
		}

		for (int i = 0; i < optionCount; i++)
		{
			// The selected option was already drawn highlighted above, so it is skipped here to
			// avoid drawing over it.
			if (selected != i)
			{
				graphics.setColor(-1);
				graphics.drawString(options[i], screenWidth / 2, textTop + i * 25 + titleOffset, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Tiles the image across the rectangle. The extra row and column cover the partial tile at the
	 * edge, and the clip trims the overflow. For example, a 100 px width with 30 px tiles draws 4
	 * columns (120 px), which are clipped to 100.
	 */
	public static void drawImageTiled(Graphics graphics, Image image, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);

		for (int row = 0; row < height / image.getHeight() + 1; row++)
		{
			for (int col = 0; col < width / image.getWidth() + 1; col++)
			{
				graphics.drawImage(image, x + col * image.getWidth(), y + row * image.getHeight(), 0);
			}
		}

		ImageLoader.resetClip(graphics);
	}

	public final void drawTitleBar(Graphics graphics, Image image, Image[] images, String text)
	{
		// Box is 40 px tall and centred, with width set by the text length plus two characters.
		int boxWidth = (text.length() + 2) * charWidth;
		int textY = screenHeight / 2 - 20 + 5;
		if (image != null)
		{
			drawImageTiled48(graphics, image, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - 20, boxWidth, 40);
		}

		drawFrame(graphics, images, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - 20, boxWidth, 40);
		ImageLoader.drawShadowedString(graphics, text, screenWidth / 2, textY + 5, 738435, 2749401, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the map name vertically at the left edge, one character every 20 px. Map 70 shows no
	 * name.
	 */
	private void drawMapName(Graphics graphics)
	{
		ImageLoader.resetClip(graphics);
		if (mapId != 70)
		{
			for (int i = 0; i < mapNameTable[mapId].length(); i++)
			{
				ImageLoader.drawOutlinedString(graphics, "" + mapNameTable[mapId].charAt(i), 1, 1 + i * 20, 0, 16777215, 0);
			}
		}
	}

	/**
	 * Returns the first unfinished entry for the current map and the given level, or -1 when there
	 * is none or tasks is null.
	 */
	private int findTaskIndex(int type)
	{
		if (tasks == null)
		{
			return -1;
		}
		for (int i = 0; i < tasks.length; i++)
		{
			if (!tasks[i].done)
			{
				if (!tasks[i].locked && tasks[i].type == 5)
				{
					// Unlocked type-5 entries match on targetId/targetLevel; every other entry
					// matches on giverMap/giverKind. An entry stops matching once state reaches the
					// number of lines in its script.
					if (tasks[i].targetId == mapId && tasks[i].targetLevel == type && tasks[i].state < TaskScripts.lines[tasks[i].taskIndex].length)
					{
						return i;
					}
				}
				else if (tasks[i].giverMap == mapId && tasks[i].giverKind == type && tasks[i].state < TaskScripts.lines[tasks[i].taskIndex].length)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Copies each entry's amount back into taskProgress column 2 before tasks is rebuilt, so
	 * progress survives the rebuild. When tasks is non-null it must be at least as long as
	 * taskProgress.
	 */
	void rebuildTasks()
	{
		for (int i = 0; i < taskProgress.length; i++)
		{
			if (tasks != null && tasks[i] != null)
			{
				taskProgress[i][2] = tasks[i].amount;
			}
		}

		tasks = new LevelSpec[taskProgress.length];

		for (int i = 0; i < taskProgress.length; i++)
		{
			tasks[i] = new LevelSpec(i, taskProgress[i][0], taskProgress[i][2]);
			// Called for its side effect: for types 2 and 3 it refreshes amount from the inventory
			// or skills. The returned text is discarded.
			getTaskStatus(i);
		}
	}

	// Updates the value stored for key, or appends a new key/value pair.
	private void setMenuPos(int key, int value)
	{
		if (pricePairs == null)
		{
			pricePairs = new int[1][2];
			pricePairs[0][0] = key;
			pricePairs[0][1] = value;
			return;
		}

		// A matching key has its value overwritten, so each key appears at most once.
		boolean found = false;

		for (int i = 0; i < pricePairs.length; i++)
		{
			if (pricePairs[i][0] == key)
			{
				pricePairs[i][1] = value;
				found = true;
				break;
			}
		}

		if (!found)
		{
			// Grows the table by one row, keeping existing pairs in their order, and appends the
			// new pair last.
			int[][] copy = new int[pricePairs.length][2];

			for (int i = 0; i < copy.length; i++)
			{
				System.arraycopy(pricePairs[i], 0, copy[i], 0, 2);
			}

			pricePairs = new int[copy.length + 1][2];

			for (int i = 0; i < copy.length; i++)
			{
				System.arraycopy(copy[i], 0, pricePairs[i], 0, 2);
			}

			pricePairs[copy.length][0] = key;
			pricePairs[copy.length][1] = value;
		}
	}

	/**
	 * Returns null for types not handled below. Types 2 and 3 also overwrite amount with the
	 * current count or level, or with 0 when none is found.
	 */
	public final String getTaskStatus(int index)
	{
		String status = null;

		if (!tasks[index].done)
		{
			switch (tasks[index].type)
			{
				case 0:
					status = "已有" + gameData.money + "钱";
					break;
				case 1:
					status = "已杀" + tasks[index].amount + "个";
					break;
				case 2:
					if (gameData.bagItems != null)
					{
						if (gameData.findIndex(tasks[index].targetId) >= 0)
						{
							tasks[index].amount = gameData.bagItems[gameData.findIndex(tasks[index].targetId)].amount;
						}
						else
						{
							tasks[index].amount = 0;
						}
					}
					else
					{
						tasks[index].amount = 0;
					}
					status = "已有" + tasks[index].amount + "个";
					break;
				case 3:
					if (gameData.skills != null)
					{
						if (gameData.findSkill(tasks[index].targetId, 0) >= 0)
						{
							tasks[index].amount = gameData.skills[gameData.findSkill(tasks[index].targetId, 0)].level;
						}
						else
						{
							tasks[index].amount = 0;
						}
					}
					else
					{
						tasks[index].amount = 0;
					}
					status = "已有" + tasks[index].amount + "个";
					break;
				case 5:
					status = "未找到";
					break;
				case 6:
					status = "未完成";
			}
		}
		else
		{
			status = "已完成";
		}

		return status;
	}

	private void drawCard(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawImageRegion(graphics, backgroundImages[0], 0, 0, screenWidth, screenHeight);
		drawFrame(graphics, frameImages, 0, 0, screenWidth, screenHeight);
		// chapterLocked 0 shows the event log with confirm and cancel. 1 shows the success text
		// for currentChapter, and 2 shows the failure text.
		if (chapterLocked == 0)
		{
			for (int i = 0; i < eventLog.length; i++)
				ImageLoader.drawOutlinedString(graphics, eventLog[i], screenWidth / 2, 20 + i * 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			ImageLoader.drawOutlinedString(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, Graphics.BOTTOM | Graphics.LEFT);
			ImageLoader.drawOutlinedString(graphics, "取消", screenWidth - 15, screenHeight - 10, 1525021, 7535032, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (chapterLocked == 1)
		{
			if (currentChapter == 0)
			{
				ImageLoader.drawOutlinedString(graphics, "已成功开启飞行", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（按9键启用或关闭）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 1)
			{
				ImageLoader.drawOutlinedString(graphics, "开启妙手空空成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 2)
			{
				ImageLoader.drawOutlinedString(graphics, "已开启双倍经验成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 3)
			{
				ImageLoader.drawOutlinedString(graphics, "开启双倍金钱成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 4)
			{
				ImageLoader.drawOutlinedString(graphics, "开启四倍经验成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 5)
			{
				ImageLoader.drawOutlinedString(graphics, "购买金钱成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 6)
			{
				ImageLoader.drawOutlinedString(graphics, "购买技能点成功", screenWidth / 2, screenHeight / 2 - 20, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 7)
			{
				ImageLoader.drawOutlinedString(graphics, "游戏激活成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 8)
			{
				ImageLoader.drawOutlinedString(graphics, "成功得到残剑消息", screenWidth / 2, screenHeight / 2 - 20, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 9)
			{
				ImageLoader.drawOutlinedString(graphics, "游戏激活成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 10)
			{
				ImageLoader.drawOutlinedString(graphics, "成功使用破", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 11)
			{
				ImageLoader.drawOutlinedString(graphics, "成功复活所有人", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
				ImageLoader.drawOutlinedString(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			ImageLoader.drawOutlinedString(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (chapterLocked == 2)
		{
			if (currentChapter == 0)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 1)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 2)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 3)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 4)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 5)
			{
				ImageLoader.drawOutlinedString(graphics, "购买失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 6)
			{
				ImageLoader.drawOutlinedString(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 7)
			{
				ImageLoader.drawOutlinedString(graphics, "游戏激活失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 8)
			{
				ImageLoader.drawOutlinedString(graphics, "没有得到残剑消息", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 9)
			{
				ImageLoader.drawOutlinedString(graphics, "游戏激活失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 10)
			{
				ImageLoader.drawOutlinedString(graphics, "使用破失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentChapter == 11)
			{
				ImageLoader.drawOutlinedString(graphics, "复活队友失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, Graphics.TOP | Graphics.HCENTER);
			}
			ImageLoader.drawOutlinedString(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

    private String smsText;

    private void loadState() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                for (int i = 0; i < chapterStars.length; ++i) {
                    chapterStars[i] = dis.readInt();
                }
                this.deathCount = dis.readInt();
                this.gameMode = dis.readInt();
                this.isTouchEnabled = dis.readBoolean();
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception error) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }

    private void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < chapterStars.length; ++i) {
                dos.writeInt(chapterStars[i]);
            }

            dos.writeInt(this.deathCount);
            dos.writeInt(this.gameMode);
            dos.writeBoolean(this.isTouchEnabled);
            byte[] tempBytes = baos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, tempBytes, 0, tempBytes.length);
            } else {
                store.addRecord(tempBytes, 0, tempBytes.length);
            }


            dos.close();
            baos.close();
            store.closeRecordStore();
            return;
        } catch (Exception error) {
            return;
        }
    }

    // Sends the request for the current chapter and records the progress when it succeeds.
    private void runSmsStage() {
        if (currentChapter == 10 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("03", 4)[0];
            this.smsText = this.buildSmsCommand("03", 4)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    chapterStars[currentChapter] = 0;
                    debugMode2 = true;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 11 && !Clock.sent) {
            if (!this.isTouchEnabled) {
                failed = true;
                this.chapterLocked = 1;
                this.clock = Clock.getInstance();
                this.clock.finish();
            } else {
                this.lastLoadPath = this.buildSmsCommand("03", 6)[0];
                this.smsText = this.buildSmsCommand("03", 6)[1];
                this.clock = Clock.getInstance();
                this.clock.prepare(smsText, lastLoadPath);
                this.clock.send();
                if (!Clock.sent) {
                    this.chapterLocked = 2;
                }
                if (Clock.sent) {
                    ++chapterStars[currentChapter];
                    if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                        chapterStars[currentChapter] = 0;
                        failed = true;
                        this.chapterLocked = 1;
                    }
                    this.eventLog = null;
                    this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                    this.saveState();
                    this.clock.finish();
                }
            }
        }

        if (currentChapter == 0 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("10", 3)[0];
            this.smsText = this.buildSmsCommand("10", 3)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 1 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 2 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("15", 5)[0];
            this.smsText = this.buildSmsCommand("15", 5)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameMode = 2;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 3 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.deathCount = 2;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 4 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameMode = 4;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 5 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("06", 2)[0];
            this.smsText = this.buildSmsCommand("06", 2)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameData.money += 5000;
                    chapterStars[currentChapter] = 0;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 6 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 7 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("01", 1)[0];
            this.smsText = this.buildSmsCommand("01", 1)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.isTouchEnabled = true;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 9 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 8 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }
    }

    private void updateDialog() {
        if (GameCanvas.currentChapter == 10) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 0) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    clearKeys();
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    if (!this.canSave) {
                        this.sprites[0].setAnimation(this.player.direction + 8);
                        this.canSave = true;
                    }
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 1) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 2) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 3) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 4) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 5) {
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(this.defaultLevel);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(this.defaultLevel);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(this.defaultLevel);
                }
            }
        }
        if (GameCanvas.currentChapter == 6) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.changeSubState(13);
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 7 || GameCanvas.currentChapter == 9) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    if (this.player.direction == 3) {
                        this.startMove(2, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.direction == 0) {
                        this.startMove(1, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.direction == 1) {
                        this.startMove(0, 2);
                        this.changeSubState(11);
                        return;
                    }
                    this.startMove(3, 2);
                    this.changeSubState(11);
                    return;
                }
                if (this.chapterLocked == 1) {
                    ++this.stepCount;
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    if (this.player.direction == 3) {
                        this.startMove(2, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.direction == 0) {
                        this.startMove(1, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.direction == 1) {
                        this.startMove(0, 2);
                        this.changeSubState(11);
                        return;
                    }
                    this.startMove(3, 2);
                    this.changeSubState(11);
                    return;
                }
            }
        }
        if (GameCanvas.currentChapter == 8) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    this.changeState(2);
                }
                if (this.chapterLocked == 1) {
                    ++this.stepCount;
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    this.changeState(2);
                }
            }
        }
        if (GameCanvas.currentChapter == 11) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                clearKeys();
                if (this.chapterLocked == 2) {
                    this.changeState(2);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (cancelPressed) {
                clearKeys();
                if (this.chapterLocked == 0) {
                    this.changeState(2);
                }
            }
        }
    }

    // End of a screen effect of paint: the script goes on.
    private void endScreenEffect() {
        effectPlaying = false;
        animStep = 0;
        if (autoPlay) {
            stepCount++;
        }
    }

    // Ends the camera's visit to an actor and goes on with the script.
    private void endCameraVisit() {
        releaseCamera();
        if (autoPlay) {
            stepCount++;
        }
    }

    // Closes an open dialog or message before a script starts.
    private void hideDialog() {
        if (currentSubState == 10 || currentSubState == 14) {
            lineIndex = 0;
            changeSubState(11);
        }
    }

    // Brings the camera back to the player's sprite.
    private void restoreView() {
        releaseCamera();
        centerOnEntityType(1);
    }

    // Back to free play after a script: the player's sprite shows again and the script's screen covers go.
    private void resumeGame() {
        if (sprites[0] != null) {
            sprites[0].active = true;
        }
        dimScreen = false;
        blackScreen = false;
        inScene = false;
        changeSubState(11);
    }

    // A script's battle against the enemies of table battleId: the flash, then state 45. The script
    // goes on with its next row during the flash.
    private void startStoryBattle(int battleId) {
        inStoryBattle = true;
        storyBattleId = battleId;
        savePlayerPos();
        battleStarting = true;
        if (autoPlay) {
            stepCount++;
        }
    }

    private void initMenu() {
        menuOptions = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u53cc\u500d\u7ecf\u9a8c", "\u53cc\u500d\u91d1\u94b1", "\u56db\u500d\u7ecf\u9a8c", "\u8d2d\u4e70\u6280\u80fd\u70b9", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        dialogMode = 0;
    }

    // Frees the images of the state being left.
    private void clearImages() {
        menuImages = null;
        battleImages = null;
        background = null;
        cgImages = null;
        System.gc();
    }

    // Stores value as the state of task; rebuildTasks then rebuilds its entry from it.
    private void updateTask(int task, int value) {
        taskProgress[task][0] = value;
    }

    // The purchase message: [0] the address, [1] the text.
    private String[] buildSmsCommand(String code, int n) {
        return new String[] {"sms://" + code, code + n};
    }
}
