import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas and shared game state. It runs its own loop on gameThread as a Runnable, receives
 * LCDUI commands and download callbacks, and keeps the sound setting in the "ST" record store.
 */
public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable {
    public int iconCount = 2;
    public int iconIndex = 1;
    public Image[] icons;
    public Image coinIcon;
    public boolean digSkl = true;
    public boolean swordSkl = true;
    public boolean turnSkl = true;
    public boolean starSkl = true;
    public int mapHistorySize = 7;
    public int mapHistoryX = 0;
    public int mapHistoryY = 0;
    public int mapHistoryIndex = 0;
    public final int canvasScale;
    public final int keyCodeB;
    public final int keyCodeC;
    public final int keyCodeD;
    public final int keyCodeE;
    public final int keyCodeF;
    public final int keyCodeG;
    public final int keyCodeH;
    public final int keyCodeI;
    public final int keyCodeJ;
    public final int keyCodeK;
    public final int keyCodeL;
    public final int keyCodeM;
    public final int keyCodeN;
    public final byte keyByteA;
    public final byte keyByteB;
    public final byte keyByteC;
    public final byte tileRows;
    public final byte tileCols;
    public final byte textLabel;
    public final byte flipMode;
    public final byte spriteCols;
    public final byte spriteRows;
    String[] helpLines;
    int menuIndex;
    int altMessageIndex;
    int startX;
    int barOffset;
    int barDelta;
    int introTimer;
    int cellWidth;
    int cellHeight;
    boolean fadeDone;
    public int curtainHeight;
    public int curtainY;
    FixedVector eventList;
    private int spareCounter = 0;
    private final byte phaseZero = 0;
    private final byte phaseOne = 1;
    private final byte phaseTwo = 2;
    private final byte phaseThree = 3;
    private final byte phaseFour = 4;
    private final byte phaseFive = 5;
    private final byte phaseSix = 6;
    public int[] tileOffsets;
    public int[] tileIndexes;
    static Image[] images;
    static Image overlayImage;
    ParticleSystem mapLayer;
    ParticleSystem overlayLayer;
    public boolean cacheEnabled;
    public boolean menuActive;
    public int hintLevel;
    public int bannerHeight;
    public int maxLevel;
    public String[] menuLabels;
    public int frameCounter;
    boolean loaded;
    public final int maxPlayers;
    public static int paletteGray = 133;
    public static int paletteRed = 0;
    public static int paletteGreen = 0;
    public static int paletteBlue = 0;
    /**
     * Static fields initialize in textual order, so the four palette values must stay above this
     * line. 133 * 16777216 overflows int, but it wraps to the same bits as 133 << 24, so the top
     * byte holds 133 and the value reads as negative.
     */
    public static int packedColor = GameData.paletteGray * 16777216 + GameData.paletteRed * 65536 + GameData.paletteGreen * 256 + GameData.paletteBlue;
    public int sceneDepth;
    /**
     * These are laid out for a 128x128 area. The constructor adds offsetX and offsetY to them in
     * place, once per constructed instance. With a 240x320 screen, 82 becomes 138 and 37 becomes
     * 133.
     */
    static int[] frameOffsets = {82, 61, 103, 83};
    static int[] frameOffsetsAlt = {37, 60, 59, 82};
    public static byte defaultSprite = 36;
    static byte[] sprData;
    static byte[] archData;
    static byte[] skillData;
    static byte tileTableCWidth = 18;
    static byte tableDWidth = 2;
    static byte tileTableAWidth = 10;
    static byte tileTableBWidth = 6;
    static final String[] infoTexts = {" \u6309\u952e\u8bf4\u660e -\n 2\u30014\u30016\u30018\u6216\u65b9\u5411\u952e\uff1a \n  \u63a7\u5236\u4eba\u7269\u56db\u65b9\u5411\u79fb\u52a8\n5\u53f7\u952e\u6216\u4e2d\u95f4\u952e\uff1a\n \u4e0e\u9762\u524dNPC\u5bf9\u8bdd\u6216\u62c9\u7bb1\u5b50\n *\u952e\uff1a\n \u4e24\u4e2a\u4e3b\u89d2\u4e92\u76f8\u5207\u6362\n \u6570\u5b57\u952e1\uff1a\n 1\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u571f\u722a\u201d\u53ef\u4ee5\u7834\u574f\u6389\u9762\u524d\u7684\u5ca9\u77f3 \u62162\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u53d8\u5316\u672f\u201d\u53ef\u4ee5\u628a\u53e6\u4e00\u4e2a\u4eba\u53d8\u6210\u4e4c\u9e26\uff0c\u4ece\u800c\u98de\u8fc7\u5e03\u6ee1\u6bd2\u6db2\u7684\u5730\u9762\uff08\u6709\u65f6\u95f4\u9650\u5236\uff09\n\u6570\u5b57\u952e3\uff1a\n 1\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u5149\u7259\u201d\u53ef\u4ee5\u6253\u4e2d\u5899\u4e0a\u7684\u673a\u5173 \u62162\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u706b\u672f\u201d\u53ef\u4ee5\u70e7\u6bc1\u8718\u86db\u7f51\n \u6570\u5b57\u952e7 \n \u4f7f\u7528\u836f\u74f6\u53ef\u4ee5\u6062\u590d\u751f\u547d\u503c\n \u5de6\u8f6f\u952e\u548c\u4e2d\u95f4\u952e\uff1a\n \u786e\u5b9a\n\u53f3\u8f6f\u952e:\n \u7cfb\u7edf\u83dc\u5355\n",
            "\u6e38\u620f\u7b80\u4ecb:\u4e3a\u4e86\u6551\u56de\u81ea\u5df1\u5fc3\u7231\u7684\u5973\u5b69\uff0c\u4e00\u4e2a\u6beb\u65e0\u540d\u6c14\u7684\u5c0f\u5c0f\u79c1\u5bb6\u4fa6\u63a2\uff0c\u5e26\u7740\u4e00\u4e2a\u534a\u8def\u9047\u4e0a\u7684\u5f02\u80fd\u8005\uff0c\u5f00\u59cb\u4e86\u4ed6\u4eec\u5728\u5927\u697c\u91cc\u7684\u63a2\u9669\u4e4b\u65c5\u2026\u2026\n\u7248\u672c\u53f7\uff1a1.0.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u72ec\u5bb6\n\u53d1\u884c\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000 00000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@publisher.example\n\n"};
    static final String savedMessage = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String noSaveMessage = "\u6ca1\u6709\u5b58\u6863";
    static final String noRecordMessage = "\u6ca1\u6709\u8bb0\u5f55";
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String inventoryTitle = "\u7269\u54c1\u680f";
    static final String[] itemLabels = {"\u67e5\u770b", "\u4f7f\u7528", "\u8fd4\u56de"};
    static final String[] equipLabels = {"\u67e5\u770b", "\u7ec4\u5408", "\u8fd4\u56de"};
    static final String[] browseLabels = {"\u67e5\u770b", "\u6d4f\u89c8", "\u8fd4\u56de"};
    static final String[] pauseMenuItems = {"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
            "\u91cd\u65b0\u5f00\u59cb", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    static final String[] levelNames = {"\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42",
            "\u7b2c\u4e94\u5c42", "\u7b2c\u516d\u5c42", "\u7b2c\u4e03\u5c42", "\u7b2c\u516b\u5c42",
            "\u7b2c\u4e5d\u5c42", "\u7b2c\u5341\u5c42", "\u5341\u4e00\u5c42", "\u5341\u4e8c\u5c42",
            "\u5341\u4e09\u5c42", "\u5341\u56db\u5c42", "\u5341\u4e94\u5c42"};
    static final String[] soundLabels = {"\u97f3\u6548"};
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
    static final String noItemText = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
    static final String noSkillText = "\u6ca1\u6709\u4efb\u4f55\u6280\u80fd";
    static final String equipUseText = "\u88c5\u5907\u4f7f\u7528";
    static final String successText = "\u6210\u529f";
    static final String failText = "\u5931\u8d25";
    static final String gainedText = "\u5f97\u5230\uff1a";
    static byte screenState;
    private Thread gameThread;
    public static int frameMillis;
    public static MidiPlayer bgMusic;
    public static MidiPlayer nextScene;
    static Image[] panelImages;
    static Image dialogImage;
    static Image adImage;
    Image backgroundImage;
    Image backdrop;
    Image banner;
    Image background;
    Image backBuffer;
    Image lineImage;
    Image cursorImage;
    Image hudBar;
    Image cursorImage2;
    Image[] itemIcons;
    Image[] effectImages;
    Image[] arrowImages;
    Image[] avatars;
    Image[][] animImages;
    Image[] portraits;
    Image[] frameImages;
    Image[][] levelImages;
    Image[][] levelImagesB;
    Image[][] levelImagesC;
    int frameCounter2;
    static ResourceStore gameResources;
    static ResourceStore commonArchive;
    static ResourceStore levelResources;
    static String[] dialogButtonLabels = {"\u8fdb\u5165", "\u8fd4\u56de"};
    static byte selectedMode;
    static byte cacheSize = 30;
    /**
     * This must stay below cacheSize. A qualified forward reference still compiles but reads the
     * default 0, which would give zero-length caches.
     */
    static String[] cachedNames = new String[GameData.cacheSize];
    static Image[][] cachedImages = new Image[GameData.cacheSize][1];
    /**
     * Direction codes do not follow screen order. DOWN is 1, LEFT 2, UP 3, RIGHT 4.
     */
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte dirCode5 = 5;
    static final byte dirCode6 = 6;
    static final byte dirCode7 = 7;
    static final byte slotCount = 8;
    static int redColor = 16711680;
    static int whiteColor = 16777215;
    static int blackColor = 0;
    static int yellowColor = 9389824;
    static int pureYellowColor = 16776960;
    static int greenColor = 65280;
    static final byte actionCode100 = 100;
    static final byte speedLimit = 101;
    static final byte actionCode102 = 102;
    static final byte actionCode103 = 103;
    static final byte code9 = 9;
    static final byte code10 = 10;
    static final byte code11 = 11;
    static final byte code12 = 12;
    static final byte code14 = 14;
    static final byte code15 = 15;
    static final byte code16 = 16;
    static final byte code18 = 18;
    static final byte code19 = 19;
    static final byte code22 = 22;
    static final byte code23 = 23;
    static final byte code24 = 24;
    static final byte code25 = 25;
    static final byte code26 = 26;
    static final byte code75 = 75;
    static final byte code76 = 76;
    byte previousState;
    byte pendingState;
    byte nextState;
    boolean running;
    static int keyCounter;
    Image[] tileImages;
    static Role[] players = new Role[2];
    public static int currentPlayer = 0;
    static FixedVector actors = new FixedVector(35);
    static FixedVector actorList = new FixedVector(3);
    byte bytesPerCell;
    public static int scrollX;
    public static int scrollY;
    public int viewOffsetX;
    public int viewOffsetY;
    public int savedX;
    public int savedY;
    String mapName;
    String[] commandNames;
    int[] rowOffsets;
    byte[] mapData2;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int colIndex;
    int rowIndex;
    static boolean flagA;
    static boolean downHeld;
    static boolean flagC;
    static boolean leftHeld;
    static boolean busy;
    static boolean blockFlag;
    static boolean hitFlagC;
    static boolean attacking;
    static boolean hitFlagB;
    static boolean hitFlagA;
    int animStep;
    boolean paused;
    int activeSlot;
    int cursorIndex;
    boolean blocked;
    static Image[] rankImages = new Image[3];
    static Image titleImage;
    int readPosition;
    int animTick;
    String currentArchive;
    byte moveDir;
    boolean flagZ;
    int lastActorIndex;
    int lastTile;
    String currentPath;
    String savedScene;
    String currentPath2;
    int doorCounter;
    int doorCount;
    private int[] doorIds;
    private int[] doorPos;
    boolean hasSaveData;
    int savedScrollX;
    int savedScrollY;
    int panelCounter;
    int panelCounter2;
    int itemIndex;
    int itemIndex2;
    byte dialogPhase;
    public static Random random = new Random();
    int lastRenderRow;
    int lastRenderCol;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;
    public static String[] statusLabels;
    public static String[] equipNames;
    public static String[] playerNames;
    boolean musicOn;
    boolean actionBlocked;
    public static final byte stateCount = 3;
    public int mapIndex;
    static int cellSize = 40;
    static byte[][] skillLevels = new byte[3][5];
    int[][] collisionMap;
    static byte[] cooldowns;
    static int[] itemCounts;
    byte currentLevel2;
    byte speedIndex;
    int[] statIds;
    int[] gold;
    int[] exp;
    int[] attackValues;
    static int[] hpMax = new int[3];
    static int[] hpCurrent = new int[3];
    static int[] maxMana = new int[3];
    static int[] curMana = new int[3];
    static int[] defense = new int[3];
    static int[] agility = new int[3];
    int[] luck;
    int[] intelligence;
    private int dialogMode;
    Menu statusMenu;
    Menu introMenu;
    Menu detailMenu;
    Menu helpMenu;
    Menu confirmMenu;
    Menu optionsMenu;
    Menu saveMenu;
    Menu itemListMenu;
    Menu slotMenu;
    Menu menuB;
    Menu listMenu;
    Menu dialogMenu;
    Menu bigPanel;
    Menu helpMenu2;
    static String[] statusNames;
    String currentName;
    int labelWidth;
    int startX2;
    int introTimer2;
    final int maxRows;
    final int maxCols;
    final int panelWidth;
    int creditsIndex;
    int barProgress;
    int menuTimer;
    int menuDelay;
    boolean flagB;
    int spriteX;
    int spriteY;
    int moveLimit;
    int moveSpriteId;
    static String[] creditLines;
    int shakeX;
    int shakeY;
    int shakeStep;
    String dialogText;
    public static final byte modeThree = 3;
    public static final byte modeFour = 4;
    public static final byte modeFive = 5;
    private static int menuOffset;
    private static FixedVector labelList;
    public static int defaultDelay = 60;
    public static int lastKeyCode = 0;
    public static String[] resourceNames = {"s", "gs", "gs1", "gs2", "gs3", "gs4", "gs5", "gs6", "gs7", "gs8", "gs9", "gs10",
            "r11", "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r0", "jiugui", "pass1", "pass2", "pass3", "pass4",
            "ingle", "door2", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue", "germ1",
            "germ2", "ss", "bao", "step1", "step2", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27",
            "pass", "r28", "r29", "r30", "mt", "R1", "R2"};
    /**
     * Same length as resourceNames: 60 entries each.
     */
    public static int[] statFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int chapter;
    public static String currentScript;
    public int mapWidth;
    public int mapHeight;
    public int playerDirection;
    public int trailLength;
    public static int pendingScreen;
    public static int frameSkip;
    public int gridRows;
    public int gridCols;
    public FixedVector layers;
    int[] barValues;
    int[] barTargets;
    public boolean loopEnabled;
    public int selectIndex;
    public boolean visibleFlag;
    public String[] menuCaptions;
    public String[] toolTips;
    static final int maxHistory = 5;
    public byte[][] tilesetData;
    public byte[] mapData;
    public boolean flagD2;
    public String stringVal;
    public byte fadeStep;
    public boolean cursorVisible;
    public String[] menuItems;
    public int[] intArgs;
    public int lineIndex;
    public static Image cachedBackground;
    public int introStep;
    public String[] lines;
    public int[] charIndex;
    public Image bgLayer;
    public int currentLine;
    public int currentChar;
    public int textPos;
    public int scrollLine;
    public int effectId;
    public int effectTimer;
    boolean effectOn;
    public int fadeCounter;
    public int fadeLimit;
    public int pendingAction;
    public int loadTotal;
    public int cameraX;
    public int cameraY;
    public int effectType;
    public int effectCount2;
    public Image[] effectImages2;
    public boolean keyHeld;
    public int comboCount;
    // settings record "ST": flags[0] is the sound switch
    public static byte[] flags = new byte[2];
    public boolean needsRedraw;
    public int shakeAmount;
    public int shakeX2;
    public int waitTicks;
    public int typeIndex;
    public Image tempImage;
    public Image[] bubbleImages;
    public Image[] iconImages;
    public boolean levelReady;
    public int shakeY2;
    public boolean altColors;
    public boolean[] blockedFlags;
    public int selectedSlot;
    boolean needsSave;
    public boolean flagG;
    public boolean introPlayed;
    public static boolean musicPlaying;
    public byte currentState;
    public static Sprite cursorSprite;
    public static int frameTicks = 0;
    public static int[] pixels;
    static final String serviceCode = "24";
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static final String forumMaintenanceText = "\u8bba\u575b\u6b63\u5728\u7ef4\u62a4\u4e2d\uff0c\u6682\u65f6\u4e0d\u80fd\u53d1\u8a00\uff01";
    static final String downloadPromptText = "\u6e38\u620f\u9700\u8981\u4e0b\u8f7d10K\u5de6\u53f3\u573a\u666f\u6570\u636e\uff0c\u8fd9\u9700\u898130\u79d2\u5de6\u53f3\u3002\u6b63\u5728\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019...";
    static final String disconnectingText = "\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.";
    static final String progressLabel = "\u4e0b\u8f7d\u8fdb\u5ea6\uff1a";
    static final String downloadDoneText = "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01";
    static final String connectFailedText = "\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u6539\u53d8\u6e38\u620f\u8bbe\u7f6e\u7684\u8fde\u63a5\u65b9\u5f0f\uff01";
    static final String deleteScenesText = "\u5220\u9664\u5df2\u4e0b\u8f7d\u573a\u666f";
    static final String storageFullText = "\u5b58\u50a8\u5668\u6ee1\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5668\u6587\u4ef6\u540e\u91cd\u8bd5\uff01";
    static final String[] postFieldLabels = {"\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"};
    static final String readLabel = "\u8bfb\u53d6";
    static final String forumTitle = " \u6e38\u620f\u8bba\u575b";
    static final String[] forumMenuItems = {"\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba",
            "\u8bba\u575b\u7cbe\u534e"};
    static final String backLabel = "\u8fd4\u56de";
    static final String sendLabel = "\u53d1\u9001";
    static final String nextPageLabel = "\u4e0b\u4e00\u9875";
    static final String prevPageLabel = "\u4e0a\u4e00\u9875";
    static final String incompleteText = "\u8bf7\u5c06\u5185\u5bb9\u586b\u5199\u5b8c\u6574\uff01";
    static final String noticeTitle = "\u6ce8\u610f";
    static final String sendingText = "\u6b63\u5728\u53d1\u9001\u6d88\u606f...";
    static final String sentText = "\u6d88\u606f\u53d1\u9001\u6210\u529f\uff01";
    static final String receivingText = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
    static byte netState;
    static final byte netIdle = 0;
    static final byte netRead = 1;
    static final byte netPost = 2;
    static final byte netDone = 3;
    int forumPage;
    static ForumClient forumClient = new ForumClient();
    boolean forumBusy;
    Command backCommand;
    Command submitCommand;
    Command nextCommand;
    Command prevCommand;
    TextField authorField;
    TextField contentField;
    Command readCommand;
    Command browseCommand;
    Command menuCommand;
    Command confirmCommand;
    static final byte code17 = 17;
    Menu forumMenu;

    public GameData() {
        canvasScale = 61;
        keyCodeB = 62;
        keyCodeC = 63;
        keyCodeD = 77;
        keyCodeE = 78;
        keyCodeF = 79;
        keyCodeG = 93;
        keyCodeH = 94;
        keyCodeI = 95;
        keyCodeJ = 91;
        keyCodeK = 90;
        keyCodeL = 74;
        keyCodeM = 89;
        keyCodeN = 73;
        keyByteA = 61;
        keyByteB = 62;
        keyByteC = 63;
        tileRows = 77;
        tileCols = 78;
        textLabel = 79;
        flipMode = 93;
        spriteCols = 94;
        spriteRows = 95;
        curtainHeight = 0;
        curtainY = 0;
        eventList = new FixedVector(1);
        hintLevel = 1;
        bannerHeight = 9;
        maxPlayers = 2;
        sceneDepth = 0;
        avatars = new Image[2];
        animImages = new Image[2][2];
        portraits = new Image[35];
        frameImages = new Image[4];
        levelImages = new Image[3][1];
        levelImagesB = new Image[3][1];
        levelImagesC = new Image[3][1];
        running = true;
        bytesPerCell = 2;
        cursorIndex = -1;
        blocked = true;
        currentArchive = null;
        flagZ = false;
        currentPath2 = new String(" ");
        doorIds = new int[20];
        doorPos = new int[20];
        mapIndex = 0;
        collisionMap = new int[16][3];
        currentLevel2 = 1;
        speedIndex = 2;
        statIds = new int[3];
        gold = new int[3];
        exp = new int[3];
        attackValues = new int[3];
        luck = new int[3];
        intelligence = new int[3];
        maxRows = 2;
        maxCols = 5;
        panelWidth = 170;
        creditsIndex = 0;
        barProgress = 0;
        menuTimer = 0;
        menuDelay = 0;
        trailLength = 2;
        layers = new FixedVector(20);
        barValues = new int[12];
        barTargets = new int[12];
        loopEnabled = false;
        selectIndex = 0;
        visibleFlag = true;
        tilesetData = new byte[3][5];
        mapData = new byte[3];
        flagD2 = false;
        stringVal = "";
        cursorVisible = false;
        currentLine = 0;
        currentChar = 0;
        needsRedraw = true;
        shakeY2 = 0;
        selectedSlot = -1;
        needsSave = false;
        forumPage = 0;
        // MIDP command types: 2 is Command.BACK and 4 is Command.OK. This decides which soft key
        // the device maps them to.
        this.backCommand = new Command("\u8fd4\u56de", 2, 0);
        this.submitCommand = new Command("\u53d1\u9001", 4, 0);
        this.nextCommand = new Command("\u4e0b\u4e00\u9875", 4, 0);
        this.prevCommand = new Command("\u4e0a\u4e00\u9875", 4, 0);
        setFullScreenMode(true);
        // If the canvas reports no size, fall back to 240x320 so the offsets and pixel buffer
        // below get non-zero sizes.
        if (Scene == 0 && screenHeight == 0) {
            setFullScreenMode(true);
            Scene = 240;
            screenHeight = 320;
        }
        // This centers a 128x128 area, e.g. (240 - 128) / 2 = 56 and (320 - 128) / 2 = 96. A
        // screen smaller than 128 gives a negative offset.
        offsetX = (Scene - 128) / 2;
        offsetY = (screenHeight - 128) / 2;

        // The buffer covers a quarter of the screen rows. At 240x320 that is 240 * 80 = 19200
        // ints.
        pixels = new int[Scene * (screenHeight >> 2)];

        try {
            // Settings load. On first run the store is empty, so both flags start at 1 and are
            // written as the first record. MIDP numbers the first record 1, which getRecord(1) and
            // setRecord(1) rely on.
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0) {
                // This replaces the array itself, so flags takes the length of the stored record
                // rather than staying a fresh byte[2].
                flags = recordStore.getRecord(1);
            } else {
                flags[0] = flags[1] = 1;
                recordStore.addRecord(flags, 0, flags.length);
            }
            // Any record store failure is swallowed. flags then keeps whatever values it had when
            // the exception hit, and the game continues.
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // frameOffsets and frameOffsetsAlt both have 4 entries; the loop uses one length for both.
        // The shift is applied to static arrays, so a second GameData would shift them again.
        for (int i = 0; i < frameOffsets.length; ++i) {
            final int[] frameOffsets2 = frameOffsets;
            final int n = i;
            frameOffsets2[n] += offsetX;
            final int[] frameOffsetsAlt2 = frameOffsetsAlt;
            final int n2 = i;
            frameOffsetsAlt2[n2] += offsetY;
        }
        frameMillis = 60;
        // The loop thread starts before loadResources() is called, so it runs while resources are
        // still loading.
        gameThread = new Thread(this);
        gameThread.start();
        loadResources();
    }

    /**
     * The system hid the canvas, so stop the loop. Only in state 11 does it also switch to the
     * options menu and rewind the music. previousState records 11 so the game can return to it.
     */
    protected void hideNotify() {
        running = false;
        // Other states keep their current screen while hidden.
        if (screenState == 11) {
            currentState = previousState = screenState;
            initOptionsMenu();
            bgMusic.rewind();
        }
    }

    /**
     * Only states 11..99 repaint on return. Music restarts only if currentState is still 11, i.e.
     * nothing moved away from it while hidden.
     */
    protected void showNotify() {
        if (screenState > 10 && screenState < 100) {
            if (currentState == 11) {
                bgMusic.play();
            }
            repaint();
        }
        // running must be set again here because hideNotify cleared it.
        running = true;
        busy = true;
        // The condition is always true, so busy always ends this method as false.
        if (true != false) {
            busy = false;
        }
    }

    /**
     * Sound switch: flags[0] is 1 for on and 0 for off. bgMusic must already exist, or play/rewind
     * throws before the setting is saved.
     */
    public void setSoundEnabled(boolean b) {
        if (b) {
            flags[0] = 1;
            bgMusic.play();
        } else {
            flags[0] = 0;
            bgMusic.rewind();
        }
        // The in-memory flag and the music change first. A failed save leaves them changed for
        // this session only.
        saveSettings();
    }

    /**
     * This overwrites record 1, which the constructor creates on first run. If that record is
     * missing, setRecord throws and the exception is ignored, so nothing is stored.
     */
    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            recordStore.setRecord(1, flags, 0, flags.length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
