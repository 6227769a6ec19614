/*
 * Runs a two-hero tile-map game on an LCDUI canvas. The constructor reads the sound settings and
 * starts a thread whose run loop does the work that screenState selects each frame, while
 * keyPressed, onMenuAction and commandAction change that state from the display thread. Level
 * content comes from script files: loadScript splits a file into lines, and runScript executes one
 * line per frame through runCommand, which loads maps, spawns Role actors, pans the view and opens
 * text scenes. The same mapData bytes drive both drawing (updateMapScroll, paint) and movement
 * rules (moveUnit, tryPushUnit, isPassable). saveGame and loadGame share one field order in record
 * store S1, and forum requests go through a Downloader whose onStatus callbacks become text
 * scenes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas and shared game state. It runs its own loop on gameThread as a Runnable, receives
 * LCDUI commands and download callbacks, and keeps the sound setting in the "ST" record store.
 *
 * Holds game state and resources, runs the frame loop, and reads and writes the save record.
 * screenState selects what each frame does.
 *
 * Main game screen: holds the tile map buffer read from resources, the key state flags, the menus
 * and the screen state machine run from keyPressed, with screenState as the current state.
 *
 * Script-driven game state: holds scene images, the actor lists and script variables, and
 * runCommand executes one script line whose first character selects the action.
 *
 * Holds the play state (two players, the actors, timed events, camera and item counts) and drives
 * the forum screens. It receives form commands and network download callbacks.
 */
public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable {
    public int iconCount = 2;
    /**
     * Each press of key 7 during play spends one potion and sets the current hero's energy to 5,
     * but only while that energy is below 5. The HUD draws digitImages[potions], so the count must
     * stay a valid index into that frame array.
     */
    public int potions = 1;
    public Image[] digitImages;
    public Image potionIcon;
    public boolean digSkl = true;
    public boolean swordSkl = true;
    public boolean turnSkl = true;
    public boolean starSkl = true;
    public int mapHistorySize = 7;
    public int mapHistoryX = 0;
    public int mapHistoryY = 0;
    public int mapHistoryIndex = 0;
    /**
     * The constructor gives these final fields the numbers 61 to 95. These are the same values as
     * the hazard tiles (61–63, 77–79, 93–95) and slide tiles (73, 74, 89, 90, 91), which moveUnit,
     * tryPushUnit and animateTile compare against as literals.
     */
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
    /**
     * Title menu selection, 0 to 4, in the order of mainMenuItems. keyPressed wraps it at both
     * ends, and state 101 of paint draws messages[menuIndex].
     */
    int menuIndex;
    /**
     * The selection before the last move. paint draws its label sliding out while the new one
     * slides in, both shifted by barOffset and barDelta.
     */
    int altMessageIndex;
    int startX;
    /**
     * Slide offsets for the title label. A down move sets barOffset to 0, and run raises it by 3
     * per frame back to the cursor height minus 3. An up move sets barDelta to that height, and
     * run lowers it by 3 per frame to 0. With a 24-pixel cursor, barOffset reaches 21 after seven
     * frames.
     */
    int barOffset;
    int barDelta;
    /**
     * Counts down once per frame in state 101. At the first multiple of 6 reached while blinkFlag
     * is set, blinkFlag drops to 0. Each move resets it to 12, so the arrows change frame six
     * frames after a move.
     */
    int introTimer;
    /**
     * Side length of each square that drawFade paints on its 20-pixel grid. resetFade sets it to
     * 20 and run shrinks it by 2 per frame, so the fade clears in ten frames, about 600 ms at
     * frameMillis 60.
     */
    int fadeCellWidth;
    int fadeCellHeight;
    boolean fadeDone;
    public int curtainHeight;
    public int curtainY;
    /**
     * Holds the int[7] shot records that addEvent builds: type, screen x and y, map x and y, step
     * and direction. updateEvents moves them and drawEvent draws entry 0.
     */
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
    static Image sparkImage;
    /**
     * loadMap drops both layers and rebuilds them only when starsOn is set. For that reason
     * runCommand '3' sets starsOn and starMode before it calls loadMap.
     */
    ParticleSystem starLayer;
    ParticleSystem sparkLayer;
    public boolean starsOn;
    public boolean menuActive;
    /**
     * Either 1 or 2; runCommand '3' turns any other value into 1. In mode 2, run also ticks
     * sparkLayer and paint draws it with sparkImage.
     */
    public int starMode;
    public int bannerHeight;
    public int maxLevel;
    public String[] menuLabels;
    /**
     * Rises once per in-game frame, but only while countFrames is set.
     */
    public int frameCounter;
    boolean loaded;
    public final int maxPlayers;
    /**
     * The four palette components. The keyHeld step in run keeps each within 0 to 255, and the
     * values are packed into packedColor with gray in the top byte.
     */
    public static int paletteGray = 133;
    public static int paletteRed = 0;
    public static int paletteGreen = 0;
    public static int paletteBlue = 0;
    /**
     * One byte per component: gray, red, green and blue from high to low. A gray value above 127
     * overflows the int, but the bit pattern is unchanged, so the start value 133 gives
     * 0x85000000.
     */
    public static int packedColor = GameData.paletteGray * 16777216 + GameData.paletteRed * 65536 + GameData.paletteGreen * 256 + GameData.paletteBlue;
    public int sceneDepth;
    /**
     * Both arrays are static, and the constructor adds offsetX and offsetY to them in place. Each
     * constructor run therefore shifts them again from their current values.
     */
    static int[] frameOffsets = {82, 61, 103, 83};
    static int[] frameOffsetsAlt = {37, 60, 59, 82};
    /**
     * Layout of the packed tables. Each field is bytesPerField (2) bytes, so a role row of 18
     * fields spans 36 bytes, an item row of 10 fields spans 20 bytes and a skill row of 6 fields
     * spans 12 bytes. A two-byte header comes before the first row.
     */
    public static byte roleStride = 36;
    /**
     * Filled by loadResources. The first two bytes are a big-endian row count, and the rows
     * follow, read through readRoleField, readItemField and readSkillField.
     */
    static byte[] roleData;
    static byte[] itemData;
    static byte[] skillData;
    static byte roleRowLength = 18;
    static byte tableDWidth = 2;
    static byte itemRowLength = 10;
    static byte skillRowLength = 6;
    /**
     * The two help pages that title entries 2 and 3 show as infoTexts[menuIndex - 2], wrapped to
     * screenWidth - 30 pixels.
     */
    static final String[] infoTexts = {" \u6309\u952e\u8bf4\u660e -\n 2\u30014\u30016\u30018\u6216\u65b9\u5411\u952e\uff1a \n  \u63a7\u5236\u4eba\u7269\u56db\u65b9\u5411\u79fb\u52a8\n5\u53f7\u952e\u6216\u4e2d\u95f4\u952e\uff1a\n \u4e0e\u9762\u524dNPC\u5bf9\u8bdd\u6216\u62c9\u7bb1\u5b50\n *\u952e\uff1a\n \u4e24\u4e2a\u4e3b\u89d2\u4e92\u76f8\u5207\u6362\n \u6570\u5b57\u952e1\uff1a\n 1\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u571f\u722a\u201d\u53ef\u4ee5\u7834\u574f\u6389\u9762\u524d\u7684\u5ca9\u77f3 \u62162\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u53d8\u5316\u672f\u201d\u53ef\u4ee5\u628a\u53e6\u4e00\u4e2a\u4eba\u53d8\u6210\u4e4c\u9e26\uff0c\u4ece\u800c\u98de\u8fc7\u5e03\u6ee1\u6bd2\u6db2\u7684\u5730\u9762\uff08\u6709\u65f6\u95f4\u9650\u5236\uff09\n\u6570\u5b57\u952e3\uff1a\n 1\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u5149\u7259\u201d\u53ef\u4ee5\u6253\u4e2d\u5899\u4e0a\u7684\u673a\u5173 \u62162\u53f7\u4e3b\u89d2\u7684\u6280\u80fd\u201c\u706b\u672f\u201d\u53ef\u4ee5\u70e7\u6bc1\u8718\u86db\u7f51\n \u6570\u5b57\u952e7 \n \u4f7f\u7528\u836f\u74f6\u53ef\u4ee5\u6062\u590d\u751f\u547d\u503c\n \u5de6\u8f6f\u952e\u548c\u4e2d\u95f4\u952e\uff1a\n \u786e\u5b9a\n\u53f3\u8f6f\u952e:\n \u7cfb\u7edf\u83dc\u5355\n",
            "\u6e38\u620f\u7b80\u4ecb:\u4e3a\u4e86\u6551\u56de\u81ea\u5df1\u5fc3\u7231\u7684\u5973\u5b69\uff0c\u4e00\u4e2a\u6beb\u65e0\u540d\u6c14\u7684\u5c0f\u5c0f\u79c1\u5bb6\u4fa6\u63a2\uff0c\u5e26\u7740\u4e00\u4e2a\u534a\u8def\u9047\u4e0a\u7684\u5f02\u80fd\u8005\uff0c\u5f00\u59cb\u4e86\u4ed6\u4eec\u5728\u5927\u697c\u91cc\u7684\u63a2\u9669\u4e4b\u65c5\u2026\u2026\n\u7248\u672c\u53f7\uff1a1.0.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u72ec\u5bb6\n\u53d1\u884c\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000 00000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@publisher.example\n\n"};
    static final String savedMessage = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String noSaveMessage = "\u6ca1\u6709\u5b58\u6863";
    static final String noRecordMessage = "\u6ca1\u6709\u8bb0\u5f55";
    /**
     * Five entries in the order keyPressed state 101 handles them: 0 starts a new game, 1 opens
     * the saved-stage menu, 2 and 3 show the help pages and 4 exits. initTitleMenu copies them
     * into messages so that entry 1 can be relabelled when there is no save.
     */
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String inventoryTitle = "\u7269\u54c1\u680f";
    static final String[] itemLabels = {"\u67e5\u770b", "\u4f7f\u7528", "\u8fd4\u56de"};
    static final String[] equipLabels = {"\u67e5\u770b", "\u7ec4\u5408", "\u8fd4\u56de"};
    static final String[] browseLabels = {"\u67e5\u770b", "\u6d4f\u89c8", "\u8fd4\u56de"};
    /**
     * initPauseMenu appends forumTitle to these six entries. onMenuAction therefore sees pause
     * menu indices 0 to 6, and index 6 opens the forum.
     */
    static final String[] pauseMenuItems = {"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
            "\u91cd\u65b0\u5f00\u59cb", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Fifteen stage labels. initLevelMenu shows a label only for indices up to bestLevel and a
     * placeholder for the rest.
     */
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
    /**
     * Top-level state read by run, paint and keyPressed. Values used here: -1 script or load in
     * progress, 9 loading screen, 10 and 26 story pictures, 11 play, 12 talk, 14 text scene, 15
     * view pan, 17 forum menu, 18 pause menu, 22 item actions, 23 item list, 24 item detail, 75
     * settings, 76 two-button dialog, 100 splash, 101 title, 102 help, 103 stage select. run
     * treats -1 to 99 as in-game and 100 and above as front-end screens.
     */
    static byte screenState;
    private Thread gameThread;
    /**
     * Minimum duration of one run loop pass, in milliseconds. enterScene lowers it to 50, and
     * closing a text scene sets it back to 60.
     */
    public static int frameMillis;
    public static MidiPlayer bgMusic;
    public static MidiPlayer altMusic;
    static Image[] panelImages;
    static Image dialogImage;
    static Image adImage;
    Image spotlightImage;
    Image backdrop;
    Image banner;
    Image background;
    Image backBuffer;
    Image lineImage;
    Image cursorImage;
    Image hudBar;
    Image lifeIcon;
    Image[] itemIcons;
    Image[] shotImages;
    Image[] arrowImages;
    Image[] avatars;
    Image[][] skillIcons;
    Image[] portraits;
    Image[] frameImages;
    Image[][] levelImages;
    Image[][] levelImagesB;
    Image[][] levelImagesC;
    int frameCounter2;
    /**
     * Archive for the current world. changeArchive replaces it, and loadScript reads from
     * commonArchive instead when a script is missing here.
     */
    static ResourceStore gameResources;
    static ResourceStore commonArchive;
    static ResourceStore levelResources;
    static String[] dialogButtonLabels = {"\u8fdb\u5165", "\u8fd4\u56de"};
    static byte selectedMode;
    /**
     * Capacity of the cachedNames and cachedImages pair. clearImageCache reallocates both at this
     * size and zeroes cacheCount.
     */
    static byte cacheSize = 30;
    static String[] cachedNames = new String[GameData.cacheSize];
    static Image[][] cachedImages = new Image[GameData.cacheSize][1];
    /**
     * These codes are also the pose values used throughout the class: 1 moves +y, 2 moves -x, 3
     * moves -y and 4 moves +x, as stepUnit shows.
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
    // Set by the display thread (hideNotify, showNotify) and read by the game loop.
    volatile boolean running;
    static int keyCounter;
    Image[] tileImages;
    /**
     * The two heroes, built in loadGame as new Role(0, 0) and new Role(1, 1). updateCamera,
     * triggered by the '*' key, switches currentPlayer between them.
     */
    static Role[] players = new Role[2];
    /**
     * Index into players of the hero the keys control. loadMap resets it to 0 and updateCamera
     * flips it.
     */
    public static int currentPlayer = 0;
    /**
     * Every live Role on the map. loadMap adds both heroes first, so after a map load indices 0
     * and 1 are the heroes. moveUnit, paint and updateSprites walk this list, and findUnit
     * searches it by type or kind.
     */
    static FixedVector actors = new FixedVector(35);
    /**
     * Party members only. loadMap adds hero 0, and addSprite and setEquipped append actors whose
     * inParty is set.
     */
    static FixedVector actorList = new FixedVector(3);
    /**
     * Bytes per map cell. Byte 0 is the ground tile, drawn into backBuffer and tested by
     * isPassable. Byte 1 is the overlay tile, which paint draws after the actors. The bytes of
     * cell n start at n * 2 + 4, after the four header bytes.
     */
    byte bytesPerCell;
    /**
     * Map-to-screen offset in pixels. It is 0 or negative, so screen x equals map x plus scrollX.
     * The pan and scroll code keep it between -(mapCols * 16 - screenWidth) and 0.
     */
    public static int scrollX;
    public static int scrollY;
    public int viewOffsetX;
    public int viewOffsetY;
    public int savedX;
    public int savedY;
    String mapName;
    String[] commandNames;
    int[] rowOffsets;
    byte[] mapData;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int screenCols;
    int screenRows;
    /**
     * Held-direction flags. keyPressed sets them and keyReleased clears all of them together.
     * updatePlayer mode 1 reads them to keep walking after each step.
     */
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean busy;
    static boolean blockFlag;
    static boolean hitFlagC;
    static boolean pullHeld;
    static boolean skill1Held;
    static boolean skill3Held;
    int animStep;
    boolean paused;
    /**
     * Type of the unit found in the cell the current hero last probed with moveUnit, or -1. It is
     * set only for the current hero. removeFrontUnit and the talk and skill code look that unit up
     * by this value.
     */
    int frontUnitId;
    /**
     * Cell index where the hero's last probe found an impassable cell, or -1. The '5' key uses it
     * to look up a trigger script in commandNames.
     */
    int blockedCell;
    /**
     * moveUnit sets this true on entry and clears it only when another unit occupies the target
     * cell. keyPressed therefore reads !blocked as "a unit is directly ahead".
     */
    boolean blocked;
    static Image[] rankImages = new Image[3];
    static Image titleImage;
    int readPosition;
    /**
     * Frame counter, raised once per in-game frame and once per splash or title frame. Interval
     * checks such as animTick % 25 and % 3 time animations from it. Story typing and scripts set
     * it back to 0.
     */
    int animTick;
    String currentArchive;
    /**
     * Direction of a pull. moveUnit stores it when the hero meets an active unit while pullHeld is
     * set, and updatePlayer mode 3 steps both the unit and the hero this way.
     */
    byte moveDir;
    /**
     * True only while keyPressed or updatePlayer mode 3 retries moveUnit for a pull. moveUnit
     * checks it when handing a plate over to the pulled unit.
     */
    boolean pulling;
    /**
     * Type of the unit being pushed or pulled. Modes 2 and 3 of updatePlayer step the unit found
     * by this value.
     */
    int movedUnitId;
    /**
     * Cell the current hero occupied at the last setDirection call. Comparing against it makes a
     * cell's trigger script run once on entry rather than on every step.
     */
    int lastTile;
    String currentPath;
    String savedScene;
    /**
     * Path of the archive now held in gameResources. " " is the reset value, so any real path
     * differs from it and changeArchive reloads.
     */
    String loadedArchive;
    int lastSpriteId;
    /**
     * Number of door-like sprites spawned on this map. addSprite gives each the next value as its
     * targetIndex, and loadMap resets the count.
     */
    int doorCount;
    /**
     * Maps door slots to sprite types. addDoor fills slot i with the most recently spawned
     * sprite's type, and cycleDoor, switchDoor and runCommand 's' find the door with
     * findUnit(doorIds[i], 0). removeDoor treats a slot still at 0 as empty.
     */
    private int[] doorIds;
    private int[] doorPos;
    /**
     * Whether S1 holds a record. It decides title entry 1's label and whether that entry opens the
     * stage menu.
     */
    boolean hasSaveData;
    int savedScrollX;
    int savedScrollY;
    int panelCounter;
    int panelCounter2;
    int itemIndex;
    int itemIndex2;
    byte dialogPhase;
    public static Random random = new Random();
    /**
     * Tile column and row that backBuffer was last drawn from. updateMapScroll compares them with
     * the current ones to decide which strip to redraw.
     */
    int lastRenderCol;
    int lastRenderRow;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;
    public static String[] statusLabels;
    public static String[] equipNames;
    public static String[] playerNames;
    boolean spotlightOn;
    boolean actionBlocked;
    public static final byte stateCount = 3;
    public int mapIndex;
    static int itemTypes = 40;
    static byte[][] skillLevels = new byte[3][5];
    /**
     * Sixteen rows of three ints. recordPosition treats each row as the x, y and pose of one past
     * position, newest first. saveGame and loadGame read and write the array column by column as
     * sixteen shorts per column, so values outside the short range are not restored intact.
     */
    int[][] positionHistory;
    /**
     * Byte indices of the items shown in the item list, in list order, followed by -1.
     * getFilteredItemNames and getImages rebuild it. Because the entries are bytes, an item index
     * above 127 would read back negative.
     */
    static byte[] bagItems;
    /**
     * Count of each item type, sized by itemTypes from the item table header. addItem raises a
     * count by one and removeItem never takes one below 0.
     */
    static int[] itemCounts;
    /**
     * Item-table column that the item filters test. An item is listed only when
     * readItemField(index, currentLevel2) is 0 or more and its count is positive. It starts at 1.
     */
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
    ItemGrid statusMenu;
    ItemGrid settingsMenu;
    ItemGrid detailMenu;
    ItemGrid helpMenu;
    ItemGrid pauseMenu;
    ItemGrid optionsMenu;
    ItemGrid saveMenu;
    ItemGrid itemListMenu;
    ItemGrid slotMenu;
    ItemGrid helpTextMenu;
    ItemGrid listMenu;
    ItemGrid dialogMenu;
    ItemGrid bigPanel;
    ItemGrid levelMenu;
    static String[] statusNames;
    String currentName;
    int labelWidth;
    int startX2;
    int introTimer2;
    final int maxRows;
    final int maxCols;
    final int panelWidth;
    /**
     * Index of the first of the up to five lines drawTextList shows. Each confirm press after the
     * reveal moves it forward by 5.
     */
    int sceneLineIndex;
    /**
     * Width of the clip that reveals the text scene. run fills it to 185 within a single frame, so
     * after the first frame every confirm press turns the page.
     */
    int revealWidth;
    int menuTimer;
    int menuDelay;
    boolean flagB;
    /**
     * Direction of the scripted move started by moveSprite. State 11 of run applies it as the
     * moving unit's pose on every tick.
     */
    int spriteX;
    /**
     * Tick counter of that move, tested as spriteY++ <= moveLimit.
     */
    int spriteY;
    /**
     * Last tick index of a scripted move. moveSprite sets it to step * (tileWidth / speed) - 1, so
     * the unit makes moveLimit + 1 moves of moveStep pixels.
     */
    int moveLimit;
    /**
     * Type of the unit a scripted move drives. Commands 'B', 'F' and 'Y' set it before calling
     * moveSprite.
     */
    int moveSpriteId;
    static String[] sceneLines;
    /**
     * Remaining pan in pixels on each axis for screen state 15. Positive values scroll the view
     * toward larger map coordinates.
     */
    int panX;
    int panY;
    int panStep;
    String dialogText;
    public static final byte modeThree = 3;
    public static final byte modeFour = 4;
    public static final byte modeFive = 5;
    private static int menuOffset;
    /**
     * Non-blank trimmed lines of the running script. loadScript fills the list and runScript walks
     * it from scriptLineIndex.
     */
    private static FixedVector scriptLines;
    public static int defaultDelay = 60;
    public static int lastKeyCode = 0;
    /**
     * Script variable names, matched case-insensitively by indexOfName and valueOfName. Each
     * name's value sits at the same index in variableValues, and initVariables zeroes them all
     * before it runs var.s.
     */
    public static String[] variableNames = {"s", "gs", "gs1", "gs2", "gs3", "gs4", "gs5", "gs6", "gs7", "gs8", "gs9", "gs10",
            "r11", "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r0", "jiugui", "pass1", "pass2", "pass3", "pass4",
            "ingle", "door2", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue", "germ1",
            "germ2", "ss", "bao", "step1", "step2", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27",
            "pass", "r28", "r29", "r30", "mt", "R1", "R2"};
    /**
     * Same length as variableNames: 60 entries each.
     */
    public static int[] variableValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Script runner state. In 3, one line runs per frame. In 4 the runner waits while a scene,
     * move or load is in progress. In 5 the script is finished and play waits for the player. Cell
     * triggers in setDirection, the '5' key and most unit interactions in moveUnit act only in
     * state 5.
     */
    public static int scriptState;
    public static String currentScript;
    public int mapWidth;
    public int mapHeight;
    public int playerDirection;
    public int trailLength;
    public static int pendingScreen;
    public static int frameSkip;
    public int gridRows;
    public int gridCols;
    /**
     * Active ParticleSystem effects. paint adds weather, spawnParticles adds bursts, and run
     * advances them and drops the finished ones.
     */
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
    public boolean flagD2;
    public String stringVal;
    public byte fadeStep;
    public boolean storyTyping;
    public String[] menuItems;
    /**
     * Start tick of each story picture in menuItems, set by command 'b'. run shows picture n when
     * animTick equals intArgs[n].
     */
    public int[] intArgs;
    public int lineIndex;
    public static Image bubbleImage;
    public int introStep;
    /**
     * Story pages that paint types out, one per picture. Commands '`' and 'a' fill them, and
     * charIndex holds how many characters of each page are shown.
     */
    public String[] lines;
    public int[] charIndex;
    public Image bgLayer;
    public int currentLine;
    public int currentChar;
    /**
     * Frames since the current page finished typing. Once it reaches 20 times typeIndex, the white
     * fade in paint begins.
     */
    public int textPos;
    /**
     * First visible text row of the typed page. paint raises it by one after an 11-frame pause
     * whenever the text would start an eighth row.
     */
    public int scrollLine;
    /**
     * Length of a screen shake in painted frames, set by command 'n'. paintScene counts shakeTimer
     * up to it.
     */
    public int shakeTicks;
    public int shakeTimer;
    boolean shakeOn;
    public int fadeCounter;
    public int fadeLimit;
    public int pendingAction;
    /**
     * Denominator of the loading bar in state 9. It is the index of the first script line starting
     * with '4' or 'I', or the line count if there is none. runScript sets it to 0 when the script
     * ends, and paint then stops drawing the bar.
     */
    public int loadTotal;
    public int cameraX;
    public int cameraY;
    /**
     * 0 means no weather; 1 to 4 choose the effect set. Command 'q' loads two images for each set
     * and sets weatherCount.
     */
    public int weatherType;
    public int effectCount2;
    public Image[] weatherImages;
    /**
     * While set, run moves the palette component selected in settingsMenu by keyStep every frame.
     * keyReleased clears it, but only in state 75.
     */
    public boolean keyHeld;
    public int comboCount;
    // settings record "ST": flags[0] is the sound switch
    public static byte[] flags = new byte[2];
    public boolean needsRedraw;
    public int shakeAmount;
    public int shakeX2;
    public int waitTicks;
    /**
     * Number of story pictures already shown. lines[typeIndex - 1] and charIndex[typeIndex - 1]
     * belong to the current picture.
     */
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
    /**
     * One int per pixel of a quarter-height screen strip: screenWidth * (screenHeight / 4)
     * entries, which is 240 * 80 on a 240 x 320 screen.
     */
    public static int[] pixels;
    static final String serviceCode = "24";
    /**
     * Base address for forum requests. Settings entries 1 and 2 in onMenuAction replace it and
     * switch the Downloader mode to match.
     */
    static String serverUrl = forumUrl("http://10.0.0.172:80/jhxq/RC?");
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
    static Downloader forumClient = new Downloader();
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

    /**
     * Sets the constant fields, sizes the screen, reads the settings record, starts the game
     * thread and then loads the packed tables. loadResources ends by setting screenState 100,
     * which starts the splash sequence in run.
     */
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
        curtain2Height = 0;
        curtainY2 = 0;
        eventList = new FixedVector(1);
        starMode = 1;
        bannerHeight = 9;
        maxPlayers = 2;
        sceneDepth = 0;
        avatars = new Image[2];
        skillIcons = new Image[2][2];
        portraits = new Image[35];
        frameImages = new Image[4];
        levelImages = new Image[3][1];
        levelImagesB = new Image[3][1];
        levelImagesC = new Image[3][1];
        running = true;
        bytesPerCell = 2;
        blockedCell = -1;
        blocked = true;
        currentArchive = null;
        pulling = false;
        loadedArchive = new String(" ");
        doorIds = new int[20];
        doorPos = new int[20];
        mapIndex = 0;
        positionHistory = new int[16][3];
        currentLevel2 = 1;
        speedIndex = 2;
        speeds = new int[3];
        gold = new int[3];
        exp = new int[3];
        attackValues = new int[3];
        luck = new int[3];
        intelligence = new int[3];
        maxRows = 2;
        maxCols = 5;
        panelWidth = 170;
        sceneLineIndex = 0;
        revealWidth = 0;
        menuTimer = 0;
        menuDelay = 0;
        trailLength = 2;
        layers = new FixedVector(20);
        barValues = new int[12];
        barTargets = new int[12];
        loopEnabled = false;
        selectIndex = 0;
        visibleFlag = true;
        skillGrid = new byte[3][5];
        slotIndex = new byte[3];
        flagD2 = false;
        stringVal = "";
        storyTyping = false;
        currentLine = 0;
        currentChar = 0;
        needsRedraw = true;
        shakeY2 = 0;
        selectedSlot = -1;
        needsSave = false;
        forumPage = 0;
        // The command types decide which soft key the device maps them to.
        this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
        this.submitCommand = new Command("\u53d1\u9001", Command.OK, 0);
        this.nextCommand = new Command("\u4e0b\u4e00\u9875", Command.OK, 0);
        this.prevCommand = new Command("\u4e0a\u4e00\u9875", Command.OK, 0);
        // When both screen sizes are still 0 at this point, the canvas uses 240 x 320.
        setFullScreenMode(true);
        if (screenWidth == 0 && screenHeight == 0) {
            setFullScreenMode(true);
            screenWidth = 240;
            screenHeight = 320;
        }
        // Origin of a centred 128 x 128 area used to place menus and panels. A 240 x 320 screen
        // gives offsetX 56 and offsetY 96.
        offsetX = (screenWidth - 128) / 2;
        offsetY = (screenHeight - 128) / 2;

        pixels = new int[screenWidth * (screenHeight >> 2)];

        try {
            // Store "ST" holds one record containing the flags bytes. On the first start the store
            // is empty, so both flags are written as 1 and sound begins switched on.
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0) {
                // Record 1 replaces the flags array, so from here its length is that of the stored
                // record.
                flags = recordStore.getRecord(1);
            } else {
                flags[0] = flags[1] = 1;
                recordStore.addRecord(flags, 0, flags.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // Converts the static frame offsets to screen coordinates once the centring offsets are
        // known.
        for (int i = 0; i < frameOffsets.length; ++i) {
            frameOffsets[i] += offsetX;
            frameOffsetsAlt[i] += offsetY;
        }
        frameMillis = 60;
        // The thread starts looping while loadResources below is still running on the constructing
        // thread. screenState becomes 100 only at the end of that call.
        gameThread = new Thread(this);
        gameThread.start();
        loadResources();
    }

    /**
     * The display calls this when the canvas is hidden. Setting running to false stops the frame
     * work in run. A hide during play also opens the pause menu and records currentState 11, so
     * showNotify knows to resume the music.
     */
    protected void hideNotify() {
        running = false;
        if (screenState == 11) {
            currentState = previousState = screenState;
            initPauseMenu();
            bgMusic.rewind();
        }
    }

    /**
     * On return, in-game states are repainted, and the music resumes only if the last hide
     * happened during play. busy ends false, so keys are accepted again at once.
     */
    protected void showNotify() {
        if (screenState > 10 && screenState < 100) {
            if (currentState == 11) {
                bgMusic.play();
            }
            repaint();
        }
        running = true;
        busy = true;
        if (true != false) {
            busy = false;
        }
    }

    /**
     * bgMusic must already exist, since both branches call it. The new setting is written out
     * through saveSettings.
     */
    public void setSoundEnabled(boolean b) {
        if (b) {
            flags[0] = 1;
            bgMusic.play();
        } else {
            flags[0] = 0;
            bgMusic.rewind();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor created. Any failure is ignored, and the setting
     * then lasts only for this run.
     */
    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            recordStore.setRecord(1, flags, 0, flags.length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
    /**
     * Passed to setHit whenever a hero is hurt, and saved as the second int of the save record.
     */
    public int maxLives = 2;


    /**
     * Each flag unlocks one skill key: dig and fang for hero 0, morph and fire for hero 1.
     * loadGame clears them, and moveUnit sets one when the hero meets the matching teaching unit.
     */
    public boolean hasDigSkill = true;
    public boolean hasFangSkill = true;
    public boolean hasMorphSkill = true;
    public boolean hasFireSkill = true;
    
    /**
     * Highest stage reached. saveGame raises it to currentLevel and writes it first, and the stage
     * menu unlocks stages 0 to bestLevel.
     */
    public int bestLevel = 0;

    //当前关卡进度
    public int currentLevel = 0;


    int blinkFlag;




    
    



    boolean countFrames;

    



    















    /**
     * Number of used entries in the image cache. loadCachedImages appends new images at this
     * index.
     */
    static byte cacheCount;


















    public static String[] roleNames;
    public static String[] roleSheets;




    /**
     * Per-slot speed. It is saved as a single byte, so values outside -128 to 127 are not restored
     * intact.
     */
    int[] speeds;


    ItemGrid optionMenu;


    int animPhase;







	private static int scriptLineIndex;
	
	
	
    
    /**
     * Five bytes per slot, -1 meaning empty, saved and loaded together with the other slot data.
     */
    public byte[][] skillGrid;
    
    public byte[] slotIndex;
    
    
    
    
    
    
    

    
    
    /**
     * Amount added to the selected palette component per frame while keyHeld is set. A negative
     * step lowers the component.
     */
    public int keyStep;
    
    
    /**
     * Downloader for forum and download requests. loadGame registers this canvas as its listener.
     */
    static Downloader connection = new Downloader();

    /**
     * Loads the item, role and skill tables and their name strings from ma.pak, then sets
     * screenState 100 so run starts the splash. Each table's two-byte header sizes the arrays that
     * hold its names, and the item header also sizes itemCounts and bagItems.
     */
    public void loadResources()
    {
        gameResources = new ResourceStore("/ma.pak");

        banner = gameResources.getImage("/mo.i");
        
        itemData = gameResources.getBytes("/g.arm");
       
        // The first two bytes are a big-endian count. Example: 0x01, 0x2C gives 300. This count
        // sizes itemNames, itemCounts and bagItems, and so the number of item ints in a save
        // record.
        itemTypes = ((itemData[0] << 8) | (itemData[1] & 0xff));

        itemNames = new String[itemTypes];
        itemDescriptions = new String[itemTypes];
       
        splitText("/g.ars", itemTypes, itemNames, itemDescriptions);
        itemCounts = new int[itemTypes];
        bagItems = new byte[itemTypes];
        
        roleData = gameResources.getBytes("/g.spr");
        
        // Same two-byte big-endian header as the item table, giving the number of role rows.
        int roleCount = (roleData[0] << 8) | (roleData[1] & 0xff);
    
        roleNames = new String[roleCount];
        roleSheets = new String[roleCount];
       
        // splitText fills roleNames and roleSheets alternately from one '|'-separated string.
        splitText("/g.sps", roleCount, roleNames, roleSheets);
        
        skillData = gameResources.getBytes("/g.ski");
       
        int skillCount = (skillData[0] << 8) | (skillData[1] & 0xff);
       
        skillNames = new String[skillCount];
        playerNames = new String[skillCount];
        
        splitText("/g.sks", skillCount, skillNames, playerNames);
        
        repaint();
        screenState = 100;
    }

    /**
     * Loads the common HUD, skill, panel and title images, then opens the title menu in state 101.
     * It runs at frame 76 of the splash and again whenever disposeAll(0) returns to the title.
     */
    public void loadGameImages()
    {
        banner = null;

        commonArchive = new ResourceStore("/co.pak");
        gameResources = new ResourceStore("/ma.pak");

        // adImage is read from commonArchive here and then replaced by the copy in gameResources
        // further down, which is the one paint uses.
        adImage = commonArchive.getImage("/ad.i");
        statusBar = commonArchive.getImage("/menuBarImg.i");
        avatars[0] = commonArchive.getImage("/menuBarR0.i");
        avatars[1] = commonArchive.getImage("/menuBarR1.i");
        potionIcon = commonArchive.getImage("/remedy.i");
        // The digit strip is cut into 9 x 13 frames, and the HUD shows digitImages[potions].
        digitImages = splitImages(commonArchive.getImage("/num.i"), 9, 13, -1);
        lifeIcon = commonArchive.getImage("/hp.i");
        skillIcons[0][0] = commonArchive.getImage("/skillDustImg.i");
        skillIcons[0][1] = commonArchive.getImage("/skillLightImg.i");
        skillIcons[1][0] = commonArchive.getImage("/skillChanggeImg.i");
        skillIcons[1][1] = commonArchive.getImage("/skillFireImg.i");
        
        shotImages = splitImages(commonArchive.getImage("/r0magic_2.i"), 16, 16, -1);
        
        portraits[0] = commonArchive.getImage("/tx0.i");
        portraits[1] = commonArchive.getImage("/tx1.i");
        
        backdrop = gameResources.getImage("/ma.i");
        background = gameResources.getImage("/me.i");
        adImage = gameResources.getImage("/ad.i");
        // panelImages holds 13 x 13 slices. drawPanel uses indices 0, 2, 6 and 8 as corners, 1 and
        // 7 as top and bottom edges, and 3 and 5 as side edges.
        panelImages = splitImages(commonArchive.getImage("/r.i"), 13, 13, -1);
        // itemIcons and levelImages[1] are the same array, so getImages and drawItemDetail read
        // the same icons.
        itemIcons = levelImages[1] = splitImages(commonArchive.getImage("/arm.i"), 16, 16, -1);
        // Read before initTitleMenu, which chooses entry 1's label from it.
        hasSaveData = hasSavedData();
        initTitleMenu();

        menuIndex = 0;
        introTimer = 12;
        blinkFlag = 1;
        // Needs cursorImage, which initTitleMenu has just loaded.
        barOffset = cursorImage.getHeight() - 3;
        barDelta = 0;
        resetFade(false);
        screenState = 101;
        System.gc();
    }

    /**
     * Starts play, either from a save through loadGame or as a new game that first shows the story
     * from main.s. busy blocks keys for the whole call.
     */
    public void startScene(boolean fromSave, int level)
    {
        busy = true;
        // -1 keeps run in the in-game branch, where no state-specific work runs while loading.
        screenState = -1;
        // Title images are released before loading to free memory; loadGameImages reloads them on
        // return to the title.
        background = null;
        arrowImages = null;
        backdrop = null;
        adImage = null;
        helpTextMenu = null;
        System.gc();

        if (fromSave)
        {
            loadGame(fromSave, level);
        }
        else
        {
            scriptLines = new FixedVector(90);
            
            animTick = 0;
            
            // Off-screen page that the story typing in paint draws into.
            bgLayer = Image.createImage(screenWidth, screenHeight);
            
            loadScript(commonArchive, "/main.s");
            setScriptState(3);
            // The script's first line loads the text scene that state 10 reads, so a key pressed
            // at once finds it.
            runScript();
            resetFade(false);
            screenState = 10;
        }

        busy = false;
    }

    /**
     * Body of the game thread. Each pass updates the fade and star layers, then handles either the
     * in-game states (-1 to 99) or the front-end screens, then steps the palette when keyHeld is
     * set, and finally waits until frameMillis has passed since startTime.
     */
    public void run()
    {
        while (true)
        {
            // While running is false, the loop does nothing but repeat this test.
            if (running)
            {
                // Shrinks fadeCellWidth and fadeCellHeight by 2 per tick until fadeCellWidth reaches
                // 0 or below. After that fadeDone stays set and the shrink never runs again.
                if (!fadeDone && fadeCellWidth > 0)
                {
                    fadeCellWidth -= 2;
                    fadeCellHeight -= 2;
                    repaint();

                    if (fadeCellWidth <= 0)
                    {
                        fadeDone = true;
                    }
                }
                if (!starsOn)
                {
                }
                else
                {
                    if (starLayer != null)
                    {
                        menuActive = false;
                        starLayer.updateBubbles();
                    }
                    if (starMode == 2)
                    {
                        if (sparkLayer != null)
                        {
                            menuActive = true;
                            sparkLayer.tick();
                        }
                    }
                }
                // Frame time is measured from here, after the fade and star updates.
                long startTime = System.currentTimeMillis();
                if (screenState >= -1 && screenState < 100)
                {
                    frameCounter2++;
                    // One script line runs per frame, before the state's own work.
                    runScript();

                    animTick++;

                    if (countFrames)
                    {
                        frameCounter++;
                    }

                    switch (screenState)
                    {
                        case 10:
                        case 26:
                            if (animTick > 0 && typeIndex < menuItems.length)
                            {
                                // Each picture appears when animTick equals its intArgs entry.
                                // paint keeps setting animTick back to 0 while a page types, so
                                // each wait counts from when paint stops doing so.
                                if (animTick == intArgs[typeIndex])
                                {
                                    showStoryPicture(menuItems[typeIndex], commonArchive);
                                    typeIndex++;
                                    textPos = 0;
                                    scrollLine = 0;
                                }
                            }
                            else if (animTick > intArgs[menuItems.length - 1] + 15
                                     && typeIndex >= menuItems.length)
                            {
                                busy = true;
                                typeIndex = 0;
                                textPos = 0;
                                scrollLine = 0;
                                banner = null;
                                bgLayer = null;
                                storyTyping = false;
                                System.gc();
                                
                                if (screenState == 26)
                                {
                                    disposeAll(0);
                                    busy = false;
                                }
                                else if (screenState == 10)
                                {
                                    loadGame(false, 0);
                                }
                            }
                            break;
                        // Play. A scripted move runs first and holds the script until it ends;
                        // then both heroes, all sprites and the shot events update.
                        case 11:
                            if (actionBlocked)
                            {
                                if (spriteY++ <= moveLimit)
                                {
                                    // The moving unit takes spriteX as its pose on every tick, so
                                    // any other pose change made in between is overridden.
                                    Role role = findUnit(moveSpriteId, 0);
                                    role.setPose(spriteX);
                                    stepUnit(role, role.pose);
                                }
                                else
                                {
                                    setScriptState(3);
                                    actionBlocked = false;
                                }
                            }
                            for (int i = 0; i < 2; i++)
                            {
                                updatePlayer(players[i]);
                            }
                            updateSprites();
                            updateEvents();
                            break;
                        // animPhase cycles 1, 2, 3, 4, 0, and paint adds it to the talk marker's y
                        // to make it bob.
                        case 12:
                            if (animPhase++ > 3)
                            {
                                animPhase = 0;
                            }
                            break;
                        // Particle layers advance here, then again on some fill passes below; this
                        // state skips the common update after the switch.
                        case 14:

                            for (int i = 0; i < layers.size(); i++)
                            {
                                if (((ParticleSystem) layers.getById(i)).finished)
                                {
                                    layers.removeById(i);
                                }
                                else
                                {
                                    ((ParticleSystem) layers.getById(i)).advance();
                                }
                            }

                            // Fills the bar within this one frame, 8 per pass and capped at 185,
                            // redrawing after each pass. Particles advance only on passes where
                            // revealWidth is a multiple of 3. From 0 that is 24, 48, … 168, seven
                            // passes.
                            while (revealWidth < 185)
                            {
                               
                                revealWidth += 8;
                                if (revealWidth > 185)
                                {
                                    revealWidth = 185;
                                }
                                if (revealWidth % 3 == 0)
                                {
                                    for (int i = 0; i < layers.size(); i++)
                                    {
                                        if (((ParticleSystem) layers.getById(i)).finished)
                                        {
                                            layers.removeById(i);
                                        }
                                        else
                                        {
                                            ((ParticleSystem) layers.getById(i)).advance();
                                        }
                                    }
                                }
                                refresh();
                            }
                            break;
                        case 15:
                            // Moves the view by up to panStep per axis each tick toward the
                            // remaining offset. The last step is trimmed so the total equals the
                            // requested amount. Example: panX 10 with step 4 scrolls 4, 4, then
                            // 2.
                            int dx = panStep;
                            int dy = panStep;
                            if (panX > 0)
                            {
                                panX -= dx;
                                if (panX < 0)
                                {
                                    dx += panX;
                                    panX = 0;
                                }
                                scrollX -= dx;
                                // Map width in pixels is mapCols << 4, 16 per tile. scrollX stays
                                // between -(mapCols*16 - screenWidth) and 0. Example: 20 columns and
                                // screenWidth 240 clamp at -80.
                                int maxScroll = (mapCols << 4) - screenWidth;
                                if (Math.abs(scrollX) > maxScroll && scrollX < 0)
                                {
                                    scrollX = -((mapCols << 4) - screenWidth);
                                }
                            }
                            else if (panX < 0)
                            {
                                panX += dx;
                                if (panX > 0)
                                {
                                    dx -= panX;
                                    panX = 0;
                                }
                                scrollX += dx;
                                if (scrollX > 0)
                                {
                                    scrollX = 0;
                                }
                            }
                            if (panY > 0)
                            {
                                panY -= dy;
                                if (panY < 0)
                                {
                                    dy += panY;
                                    panY = 0;
                                }
                                scrollY -= dy;
                                int maxScroll = (mapRows << 4) - screenHeight;
                                if (Math.abs(scrollY) > maxScroll && scrollY < 0)
                                {
                                    scrollY = -((mapRows << 4) - screenHeight);
                                }
                            }
                            else if (panY < 0)
                            {
                                panY += dy;
                                if (panY > 0)
                                {
                                    dy -= panY;
                                    panY = 0;
                                }
                                scrollY += dy;
                                if (scrollY > 0)
                                {
                                    scrollY = 0;
                                }
                            }
                            if (panX == 0 && panY == 0)
                            {
                                busy = false;
                                setScriptState(3);
                                screenState = 11;
                            }

                            break;
                    }
                    
                    // Every in-game state except 14 advances the particle layers once per frame
                    // here.
                    if (screenState != 14)
                    {
                        int i = 0;
                        for (; i < layers.size(); i++)
                        {
                            if (((ParticleSystem) layers.getById(i)).finished)
                            {
                                layers.removeById(i);
                            }
                            else
                            {
                                ((ParticleSystem) layers.getById(i)).advance();
                            }
                        }
                    }
                    // refresh paints synchronously on this thread, so each frame's drawing counts
                    // toward the measured frame time.
                    if (!paused)
                    {
                        refresh();
                    }
                }
                else
                {

                    switch (screenState)
                    {
                        // Splash timing at 60 ms frames: the second image appears at frame 20,
                        // about 1.2 s in, the third at frame 56, and the title loads at frame 76,
                        // about 4.6 s in.
                        case 100:
                            animTick++;
                            if (animTick == 20)
                            {
                                banner = gameResources.getImage("/sp.i");
                            }
                            else if (animTick == 56)
                            {
                                banner = loadImage("/8me8.i");
                            }
                            else if (animTick == 76)
                            {
                                loadGameImages();
                            }
                            repaint();
                            break;
                        // Title: advances the label slide and the blink timer.
                        case 101:
                            introTimer--;
                            if (blinkFlag > 0 && introTimer % 6 == 0)
                            {
                                blinkFlag = 0;
                            }
                            if (barOffset < cursorImage.getHeight() - 3)
                            {
                                barOffset += 3;
                                if (barOffset > cursorImage.getHeight() - 3)
                                {
                                    barOffset = cursorImage.getHeight() - 3;
                                }
                            }
                            if (barDelta > 0)
                            {
                                barDelta -= 3;
                                if (barDelta < 0)
                                {
                                    barDelta = 0;
                                }
                            }
                            animTick++;
                            refresh();
                            break;
                        // Help page: scrolls the help grid by its own timer.
                        case 102:
                            helpTextMenu.tickScroll();
                            repaint();
                            break;
                        case 103:
                            refresh();
                            break;
                    }

                }
                
                if (keyHeld)
                {
                    // While a key is held, the selected settingsMenu row (0 to 3) moves one
                    // component by keyStep per frame, clamped to 0..255.
                    switch (settingsMenu.selected)
                    {
                        case 0:
                            paletteGray += keyStep;
                            if (paletteGray > 255)
                            {
                                paletteGray = 255;
                            }
                            if (paletteGray < 0)
                            {
                                paletteGray = 0;
                            }
                            break;
                        case 1:
                            paletteRed += keyStep;
                            if (paletteRed > 255)
                            {
                                paletteRed = 255;
                            }
                            if (paletteRed < 0)
                            {
                                paletteRed = 0;
                            }
                            break;
                        case 2:
                            paletteGreen += keyStep;
                            if (paletteGreen > 255)
                            {
                                paletteGreen = 255;
                            }
                            if (paletteGreen < 0)
                            {
                                paletteGreen = 0;
                            }
                            break;
                        case 3:
                            paletteBlue += keyStep;
                            if (paletteBlue > 255)
                            {
                                paletteBlue = 255;
                            }
                            if (paletteBlue < 0)
                            {
                                paletteBlue = 0;
                            }
                            break;
                    }
                    // Recomputed from the clamped components after every step.
                    packedColor = paletteGray * 0x1000000 +
                                   paletteRed * 0x10000 +
                                   paletteGreen * 0x100 +
                                   paletteBlue;
                }

                // 等待直到本帧的时间用完
                while (System.currentTimeMillis() - startTime < frameMillis)
                {
                    // Yields until frameMillis has passed, so at 60 ms a pass runs at most about
                    // 16 times per second.
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Sums charWidth over every character; an empty string gives 0.
     */
    public static int measureWidth(String text, Font font)
    {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) 
        {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws the text eight times one pixel off in each direction in the outline colour, then once
     * in place in the fill colour. LCDUI treats an anchor of 0 as TOP | LEFT.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int outlineColor, int fillColor)
    {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y - 1, 0);
        g.drawString(str, x, y - 1, 0);
        g.drawString(str, x + 1, y - 1, 0);
        g.drawString(str, x - 1, y, 0);
        g.drawString(str, x + 1, y, 0);
        g.drawString(str, x - 1, y + 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.drawString(str, x + 1, y + 1, 0);
        g.setColor(fillColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Splits text into lines of about width pixels in the static font and also breaks at '\n'.
     * With 10-pixel characters and width 30, "abcdef" becomes "abc" and "def", because the running
     * width reaches 30 at index 3. An empty text gives an empty array.
     */
    public static String[] wrapText(String text, int width)
    {
        int lineStart = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        int lineCount = 0;

        FixedVector lines = new FixedVector(90);

        for (int i = 1; i < text.length(); i++)
        {
            lineWidth += font.charWidth(text.charAt(i));

            // The character at a break starts the next line, and a newline character itself is
            // skipped.
            if (lineWidth >= width || text.charAt(i) == '\n')
            {
                lastBreak = i;
                lines.add(new String(text.substring(lineStart, lastBreak)));
                lineStart = i;

                if (text.charAt(i) == '\n')
                {
                    lineStart++;
                }

                lineCount++;
                lineWidth = 0;
            }
        }

        // Whatever follows the last break becomes the final line.
        if (lastBreak < text.length())
        {
            if (text.charAt(lastBreak) == '\n')
            {
                lastBreak++;
            }
            lines.add(new String(text.substring(lastBreak, text.length())));
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            result[i] = (String) lines.getById(i);
        }

        return result;
    }

    /**
     * Builds a fresh party and stat set and runs var.s to reset the script variables. It then
     * either restores the S1 record and loads the stage script, or loads start.s for a new game.
     * The loaded script runs frame by frame from run.
     */
    public void loadGame(boolean fromSave, int level)
    {
        if (bgMusic == null)
        {
            bgMusic = new MidiPlayer("/bg.mid");
        }
        if (!introPlayed)
        {
            // Music starts here unless introPlayed is set, which disposeAll(1) does.
            bgMusic.play();
        }

        connection.setListener(this);
        introPlayed = false;
        currentLevel = level;

        // Only hero 0 starts in the party; hero 1 is outside it.
        players[0] = new Role(0, 0);
        players[1] = new Role(1, 1);
        players[0].inParty = true;
        players[1].inParty = false;
        players[0].depthOffset = 3;
        players[1].depthOffset = 3;
        hasDigSkill = false;
        hasFangSkill = false;
        hasMorphSkill = false;
        hasFireSkill = false;

        for (int i = 0; i < 3; i++)
        {
            gold[i] = 0;
            exp[i] = 0;
            speeds[i] = 1;
            // Stats come from rows 0 to 2 of the role table: field 1 fills attackValues, 2 hpMax,
            // 3 maxMana, 4 defense, 5 agility, 7 luck and 8 intelligence.
            attackValues[i] = readRoleField(i, 1);
            hpMax[i] = readRoleField(i, 2);
            hpCurrent[i] = hpMax[i];
            maxMana[i] = readRoleField(i, 3);
            curMana[i] = maxMana[i];
            defense[i] = readRoleField(i, 4);
            agility[i] = readRoleField(i, 5);
            luck[i] = readRoleField(i, 7);
            intelligence[i] = readRoleField(i, 8);
        }

        // Applied after the table loop so these starting values override what readRoleField supplied.
        speeds[0] = 2;
        gold[0] = 700;
        exp[0] = 1333;
        maxMana[2] = curMana[2] = 2000;

        // -1 marks empty skill and slot entries.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                skillGrid[i][j] = -1;
            }
            slotIndex[i] = -1;
        }

        scrollY = 0;
        scrollX = 0;

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                skillLevels[i][j] = -1;
            }
        }

        for (int i = 0; i < itemCounts.length; i++)
        {
            itemCounts[i] = 0;
            bagItems[i] = -1;
        }

        // Needs commonArchive, which the title screen has already loaded.
        initVariables();

        if (fromSave)
        {
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore("S1", true);
                if (store.getNumRecords() > 0)
                {
                    // scriptState is 5 while the record is read, and 3 once loading finishes or when
                    // the store is empty. On an exception a new game starts instead.
                    scriptState = 5;
                    scriptLines.clear();
                    loadTotal = 0;
                    System.gc();
                    loadedArchive = " ";
                    refresh();
                    
                    // Record 1 is the only record. saveGame overwrites it, or adds it as the first
                    // record of an empty store, which gets ID 1.
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                    DataInputStream dataIn = new DataInputStream(byteIn);

                    // Both scroll values were set to 0 above, so the saved copies are 0.
                    savedScrollX = scrollX;
                    savedScrollY = scrollY;
                    // Fields are read in exactly the order saveGame writes them, so any change
                    // must be made in both methods.
                    bestLevel = dataIn.readInt();
                    maxLives = dataIn.readInt();
                    hasDigSkill = dataIn.readBoolean();
                    hasFangSkill = dataIn.readBoolean();
                    hasMorphSkill = dataIn.readBoolean();
                    hasFireSkill = dataIn.readBoolean();

                    // One int per item type, so a record only lines up when itemTypes equals the
                    // count in use when it was saved.
                    for (int i = 0; i < itemCounts.length; i++)
                    {
                        itemCounts[i] = dataIn.readInt();
                    }
                    
                    for (int i = 0; i < 3; i++)
                    {
                        for (int j = 0; j < 5; j++)
                        {
                            skillLevels[i][j] = dataIn.readByte();
                        }
                        for (int j = 0; j < 5; j++)
                        {
                            skillGrid[i][j] = dataIn.readByte();
                        }
                        slotIndex[i] = dataIn.readByte();
                        gold[i] = dataIn.readInt();
                        exp[i] = dataIn.readInt();
                        attackValues[i] = dataIn.readInt();
                        speeds[i] = dataIn.readByte();
                        hpMax[i] = dataIn.readInt();
                        hpCurrent[i] = dataIn.readInt();
                        maxMana[i] = dataIn.readInt();
                        curMana[i] = dataIn.readInt();
                        defense[i] = dataIn.readInt();
                        agility[i] = dataIn.readInt();
                        luck[i] = dataIn.readInt();
                        intelligence[i] = dataIn.readInt();
                        
                        for (int k = 0; k < 16; k++)
                        {
                            // 16 shorts per slot go into column i of positionHistory, in the same
                            // order saveGame writes them.
                            positionHistory[k][i] = dataIn.readShort();
                        }
                    }

                    scriptLineIndex = 0;
                    
                    dataIn.close();
                    byteIn = null;
                    dataIn = null;
                    store.closeRecordStore();
                    store = null;
                    System.gc();
                    
                    scriptState = 3;
                    // The stage script loads into scriptLines, and scriptState 3 lets run execute
                    // it from the next frame.
                    loadScript(commonArchive, "/" + level + ".s");
                    return;
                }
                else
                {
                    // An empty store sets scriptState 3 and returns without loading a stage
                    // script.
                    scriptState = 3;
                    store.closeRecordStore();
                    return;
                }
            }
            catch (Exception e)
            {
                // A record that can't be read, such as a short one, starts a new game.
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored)
                {
                }
                // Falls back to a new game, which loads start.s.
                loadGame(false, 0);
                return;
            }
        }
        else
        {
            loadScript(commonArchive, "/start.s");
        }
    }

    /**
     * Writes the progress fields through a DataOutputStream, stores them as record 1 of S1 and
     * shows the saved message as a text scene. Any exception is printed and no message is shown.
     * With 40 item types the record is 436 bytes: 12 header bytes, 160 bytes of item counts and 88
     * bytes per slot.
     */
    public void saveGame()
    {
        try
        {
            RecordStore store = null;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            
            // The first int is the highest level reached. currentLevel replaces bestLevel only
            // when it is larger.
            if (currentLevel > bestLevel)
            {
                bestLevel = currentLevel;
                dataOut.writeInt(currentLevel);
            }
            else
            {
                dataOut.writeInt(bestLevel);
            }
            
            dataOut.writeInt(maxLives);
            dataOut.writeBoolean(hasDigSkill);
            dataOut.writeBoolean(hasFangSkill);
            dataOut.writeBoolean(hasMorphSkill);
            dataOut.writeBoolean(hasFireSkill);

            // One int per item type, itemTypes of them in all.
            for (int i = 0; i < itemCounts.length; i++)
            {
                dataOut.writeInt(itemCounts[i]);
            }
            
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    dataOut.writeByte(skillLevels[i][j]);
                }
                for (int j = 0; j < 5; j++)
                {
                    dataOut.writeByte(skillGrid[i][j]);
                }
                // Each slot holds 10 skill bytes, the slot byte, three ints, the speed byte, eight
                // ints and 16 shorts: 88 bytes.
                dataOut.writeByte(slotIndex[i]);
                dataOut.writeInt(gold[i]);
                dataOut.writeInt(exp[i]);
                dataOut.writeInt(attackValues[i]);
                dataOut.writeByte(speeds[i]);
                dataOut.writeInt(hpMax[i]);
                dataOut.writeInt(hpCurrent[i]);
                dataOut.writeInt(maxMana[i]);
                dataOut.writeInt(curMana[i]);
                dataOut.writeInt(defense[i]);
                dataOut.writeInt(agility[i]);
                dataOut.writeInt(luck[i]);
                dataOut.writeInt(intelligence[i]);
                
                for (int j = 0; j < 16; j++)
                {
                    dataOut.writeShort(positionHistory[j][i]);
                }
            }

            // The save is the sole record, ID 1, which is the record loadGame reads. It is
            // written in place, so a failed save leaves the old one.
            store = RecordStore.openRecordStore("S1", true);
            byte[] data = byteOut.toByteArray();
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            
            store.closeRecordStore();
            store = null;
            
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;

            enterScene("游戏已保存", 2000);
            // Makes the title offer the saved-stage entry on its next visit.
            hasSaveData = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Also empties actors and actorList, so every Role is dropped along with the cached sprite
     * frames.
     */
    public static void clearImageCache()
    {
        actors.clear();
        actorList.clear();
        cachedNames = null;
        cachedImages = null;
        System.gc();
        cachedNames = new String[cacheSize];
        cachedImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Returns the frames for name, splitting the image only on the first request or after the
     * entry was nulled. Lookup is by exact name, so a later call with different frame sizes gets
     * the first split.
     */
    public static Image[] loadCachedImages(ResourceStore res, String name, int frameWidth, int frameHeight)
    {
        int index = -1;

        for (int i = 0; i < cacheCount; i++)
        {
            if (name.compareTo(cachedNames[i]) == 0)
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            // New names go to slot cacheCount, which clearImageCache resets to 0.
            cachedNames[cacheCount] = name;
            cachedImages[cacheCount] = splitImages(res.getImage(name), frameWidth, frameHeight, -1);
            cacheCount++;

            return cachedImages[cacheCount - 1];
        }
        else
        {
            if (cachedImages[index] == null)
            {
                cachedImages[index] = splitImages(res.getImage(name), frameWidth, frameHeight, -1);
            }
            
            return cachedImages[index];
        }
    }

    public int lookupIndex(String name)
    {
        return parseIntSafe(name);
    }

    public String intToString(int value)
    {
        return String.valueOf(value);
    }

    /**
     * A path equal to loadedArchive returns at once without reloading. Otherwise tiles and cached
     * images are released and the old store is dropped before the new one opens, to limit peak
     * memory. Returns true in both cases.
     */
    public boolean changeArchive(String path)
    {
        currentArchive = path;

        if (loadedArchive.compareTo(path) == 0)
        {
            return true;
        }

        clearTiles();
        clearImageCache();
        gameResources = null;
        System.gc();
        loadedArchive = path;
        gameResources = new ResourceStore(path);
        setScriptState(3);
        return true;
    }

    /**
     * Column of the first visible tile; it is 0 until a map sets tileWidth. Example: scrollX -40
     * with 16-pixel tiles gives column 2.
     */
    public final int getScrollCol()
    {
        if (tileWidth <= 0)
        {
            return 0;
        }
        return Math.abs(scrollX) / tileWidth;
    }

    /**
     * Row of the first visible tile, divided by 16 with a shift. Example: scrollY -40 gives row 2.
     */
    public final int getScrollRow()
    {
        if (tileHeight <= 0)
        {
            return 0;
        }
        return Math.abs(scrollY) >> 4;
    }

    public final int getVisibleCols()
    {
        // When the map's right edge meets the view edge, no column is partly shown, so no extra
        // one is counted. Example: 20 columns (320 px), screenWidth 240, scrollX -80.
        if ((mapCols << 4) + scrollX == screenWidth)
        {
            return screenCols;
        }
        else
        {
            return screenCols + 1;
        }
    }

    /**
     * Same rule as getVisibleCols, applied to rows: one extra row unless the map's bottom edge
     * meets the view's bottom edge.
     */
    public final int getVisibleRows()
    {
        if ((mapRows << 4) + scrollY == screenHeight)
        {
            return screenRows;
        }
        else
        {
            return screenRows + 1;
        }
    }

    /**
     * offset 0 reads the ground byte and 1 the overlay byte of cell (col, row). The absolute value
     * is returned, so a negative byte, which isPassable treats as blocked, still draws the tile of
     * its absolute value.
     */
    public final int getTileValue(int col, int row, int offset)
    {
        return Math.abs(mapData[((mapCols * row + col) << 1) + offset + 4]);
    }
    
    public int energyRefills = 1;
    int selIndex;
    int prevSelIndex;
    int menuAnimFlag;
    int menuOffsetDown;
    int menuOffsetUp;
    int countDown;
    ParticleSystem sysOnImage;
    ParticleSystem sysOffImage;
    public boolean isBMRS;
    public int keyNumber;
    static byte curStatus;
    public static int curFrame;
    Image sceneImage;
    Image image;
    Image m_arrow;
    static ResourceStore palace_r;
    static ResourceStore island_r;
    byte lastStatus;
    Image[] LeftObj;
    public static int curRoleID = 0;
    static FixedVector vecNPC = new FixedVector(35);
    static FixedVector vecEnemy = new FixedVector(3);
    byte OBJ_CAN_CHANGE_NUM;
    public static int curCameraX;
    public static int curCameraY;
    String scriptMap;
    String[] trigEvents;
    int[] trigIds;
    byte[] ml;
    int size_X;
    int size_Y;
    int TileSize_X;
    int TileSize_Y;
    int tilesHor;
    int tilesVer;
    static boolean upKey;
    static boolean downKey;
    static boolean leftKey;
    static boolean rightKey;
    static boolean playing;
    static boolean lockKey;
    static boolean AttackKey;
    int frontCell;
    boolean onTrigger;
    int frameTick;
    boolean isDigging;
    String tilesName;
    int unitCount;
    int npcCount;
    boolean isLimitTime;
    boolean isTeam;
    boolean inputBlocked;
    ItemGrid menuA;
    ItemGrid subMenu;
    ItemGrid menuD;
    ItemGrid menuC;
    ItemGrid itemMenu;
    ItemGrid menuDialog;
    ItemGrid recordMenu;
    static String[] tutorialTexts;
    int storyScroll;
    int tutorialIndex;
    int storyLine;
    int storyReveal;
    static String[] storyTexts;
    public static int sceneType;
    public static String currentScriptName;
    public FixedVector vecSprite;
    public boolean eventFlag;
    public String[] pageLines;
    public int[] lineOffsets;
    public int currentPage;
    public static Image fullScreenImage;
    public int startIndex;
    boolean itemPicked;
    public int levelScore;
    public int levelTimer;
    public int levelKills;
    public boolean isShowCursor;
    public int levelBonus;
    public static Sprite arrowSprite;
    ItemGrid storyMenu;

    /**
     * Every interval frames, moves the overlay byte of one cell to the next code in the cycle;
     * codes outside the cycle stay as they are. interval must be positive, since animTick is taken
     * modulo it.
     */
    public final void animateTile(int col, int row, byte unused, byte unused1, int interval) {
        if (animTick % interval == 0) {
            // 动画瓦片循环：61 62 63 77 78 79 93 94 95
            if (mapData[(mapCols * row + col << 1) + 1 + 4] == 61) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 62;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 62) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 63;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 63) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 77;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 77) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 78;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 78) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 79;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 79) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 93;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 93) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 94;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 94) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 95;
            } else if (mapData[(mapCols * row + col << 1) + 1 + 4] == 95) {
                mapData[(mapCols * row + col << 1) + 1 + 4] = 61;
            }
        }
    }

    /**
     * readPosition serves as the read cursor into mapData. Each call returns one signed byte and
     * advances it by one.
     */
    public byte readByte() {
        byte b = mapData[readPosition];

        readPosition++;

        return b;
    }

    /**
     * Loads map world from gameResources and tiles objName, and resets per-level state. Script state
     * is 4 while loading and 3 once done. Always returns true.
     */
    public boolean loadMap(String world, String objName) {
        // Holds the script runner while the map loads, so no script line runs in between.
        setScriptState(4);
        for (int i = 0; i < barValues.length; i++) {
            barValues[i] = 0;
        }
        backBuffer = null;
        lineImage = null;

        // 瓦片缓冲和数组
        if (starLayer != null) {
            starLayer = null;
        }
        if (sparkLayer != null) {
            sparkLayer = null;
        }
        if (starsOn) {
            if (starLayer == null)
                starLayer = new ParticleSystem(20);
            if (sparkLayer == null)
                sparkLayer = new ParticleSystem(10);
        }

        System.gc();
        // Empties actors and actorList; the heroes are added back below.
        clearImageCache();
        arrowSprite = null;
        needsRedraw = true;

        layers.clear();

        // Clears every held-key flag, the spotlight and shake effects and the stage counters for
        // the new map.
        pullHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        lockKey = false;
        actionBlocked = false;
        shakeOn = false;
        spotlightOn = false;
        eventFlag = false;

        scrollY = 0;
        scrollX = 0;
        levelTimer = 0;
        levelScore = 0;
        levelKills = 0;
        levelBonus = 0;
        spotlightImage = null;
        bubbleImage = null;
        weatherImages = null;
        mapData = null;

        System.gc();

        scriptMap = currentScript;
        commandNames = null;

        lastSpriteId = 0;
        doorCount = 0;
        currentPlayer = 0;

        // 角色初始化
        players[0].resetState();
        players[1].resetState();

        // Leaves lastSpriteId at 2, so the first addSprite on this map assigns 3.
        lastSpriteId++;
        lastSpriteId++;
        // actorList gets only player 0, which puts it at index 0 for getPlayer(0).
        actors.add(players[0]);
        actors.add(players[1]);
        actorList.add(players[0]);

        // 读取地图
        readPosition = 0;
        mapData = gameResources.getBytes(world);

        // Four signed header bytes: columns, rows, tile width and tile height. A value above 127
        // would read negative.
        mapCols = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();

        // Skips the per-cell layers. For example, 20 x 15 cells with bytesPerCell 2 skips
        // 600 bytes.
        readPosition += mapCols * mapRows * bytesPerCell;

        // 读取事件
        byte eventCount = readByte();
        commandNames = new String[eventCount];
        trigIds = new int[eventCount];
        int ID = 0;
        for (int i = 0; i < eventCount; i++) {
            // Java evaluates operands left to right, so the first byte read is the high byte.
            int nId = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            trigIds[ID] = nId;

            // Decodes the name with the platform's default encoding.
            String script = new String(mapData, readPosition, nameLength);
            readPosition += nameLength;

            commandNames[ID] = script;
            ID++;
        }
        // 加载地图贴图
        this.tilesName = objName;

        // Tiles load only when tileImages is null. A previous world's tiles stay unless clearTiles
        // ran first.
        if (tileImages == null) {
            loadTiles(objName);
        }

        // 地图贴图显示大小
        screenCols = Painter.screenWidth >> 4;
        screenRows = Painter.screenHeight >> 4;

        if (backBuffer == null) {
            // One tile larger than the screen in each direction, 256 x 336 for a 240 x 320 screen
            // with 16-pixel tiles, so a partly shown tile fits at each edge.
            backBuffer = Image.createImage((screenCols + 1) * tileWidth, (screenRows + 1) * tileHeight);
        }

        if (lineImage == null) {
            // A strip one tile high; updateMapScroll copies rows through it when shifting
            // backBuffer down or right.
            lineImage = Image.createImage((screenCols + 1) << 4, 16);
        }

        savedScrollY = 0;
        savedScrollX = 0;

        setScriptState(3);
        return true;
    }

    public void clearTiles() {
        tileImages = null;
        System.gc();
    }

    /**
     * Looks in gameResources first, then commonArchive, and splits the image into 16x16 cells.
     */
    public void loadTiles(String s) {
        clearTiles();
        Image img = gameResources.getImage(s);
        if (img == null)
            img = commonArchive.getImage(s);
        tileImages = splitImages(img, 16, 16, -1);
        img = null;
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose script is non-null, or -1. trigIds must
     * be set by loadMap first.
     */
    public int getMapIndex(int tID) {
        for (int i = 0; i < trigIds.length; i++) {
            if (tID == trigIds[i]) {
                if (commandNames[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * -6 and -5 are the device codes this class treats as confirm.
     */
    public static boolean isConfirmKey(int keyCode) {
        return keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5;
    }

    /**
     * Key handler for every screen, called on the display thread. It acts on screenState, mostly
     * by setting flags, menus and states that the game thread then acts on.
     */
    public void keyPressed(int keyCode) {
        // No key is handled while busy is set.
        if (busy) {
            return;
        }

        // '*' 键计数
        if (keyCode == KEY_STAR && (keyNumber++ > 2 || keyNumber == 0))
            keyNumber = 1;

        // 按状态分发具体逻辑
        switch (screenState) {
            case 10:
            case 26: // 全屏图片阅读
                // Skips to the end of the text. Needs a non-empty menuItems, or index -1 throws.
                animTick = intArgs[menuItems.length - 1] + 16;
                typeIndex = menuItems.length;
                break;

            // Play: every key is ignored while a scripted move runs.
            case 11:
                if (actionBlocked) {
                    return;
                }

                switch (keyCode) {
                    case -6:
                        // The pause menu opens only while the map needs no redraw. previousState 11
                        // marks gameplay as where to come back.
                        if (needsRedraw) {
                            break;
                        }
                        initPauseMenu();
                        previousState = 11;
                        break;

                    case -5:
                    case KEY_NUM5:
                        pullHeld = true;
                        // Talking or pulling happens only in script state 5 and only while the
                        // player is idle (animMode 0).
                        if (scriptState == 5) {
                            int mode = players[currentPlayer].animMode;
                            if (mode == 0) {
                                pulling = false;
                                // The result is ignored. The lookups below read frontUnitId after
                                // this call, so the call must stay before them.
                                if (moveUnit(players[currentPlayer]))
                                    ;
                                if (!blocked && !players[currentPlayer].flying) {
                                    if (findUnit(frontUnitId, 0) != null && findUnit(frontUnitId, 0).energy > 0) {
                                        // Only character 0 reacts to an active unit ahead. It
                                        // retries the move with pulling set, and success starts
                                        // animMode 3.
                                        if (findUnit(frontUnitId, 0).active && currentPlayer == 0) {
                                            players[currentPlayer].setOppositePose(players[currentPlayer].pose);
                                            pulling = true;
                                            if (moveUnit(players[currentPlayer])) {
                                                pulling = false;
                                                players[currentPlayer].setOppositePose(players[currentPlayer].pose);
                                                players[currentPlayer].setAnimMode(3);
                                            } else {
                                                pulling = false;
                                                players[currentPlayer].setOppositePose(players[currentPlayer].pose);
                                            }
                                        } else if (findUnit(frontUnitId, 0) != null &&
                                                findUnit(frontUnitId, 0).kind != 7 &&
                                                findUnit(frontUnitId, 0).kind != 8 &&
                                                findUnit(frontUnitId, 0).kind != 14 &&
                                                findUnit(frontUnitId, 0).kind != 6 &&
                                                findUnit(frontUnitId, 0).kind != 10 &&
                                                findUnit(frontUnitId, 0).kind != 11 &&
                                                findUnit(frontUnitId, 0).scriptPath != null) {
                                            findUnit(frontUnitId, 0).setOppositePose(players[currentPlayer].pose);
                                            loadScript(gameResources, findUnit(frontUnitId, 0).scriptPath);
                                        }
                                        setScriptState(3);
                                    }
                                } else if (blockedCell >= 0 && blockedCell < mapCols * mapRows) {
                                    // When the hero faces an impassable cell rather than a unit,
                                    // that cell's trigger script loads. screenState is -1 only
                                    // while loadScript runs.
                                    int mapIndex = getMapIndex(blockedCell);
                                    if (mapIndex > -1) {
                                        previousState = screenState;
                                        screenState = -1;
                                        loadScript(gameResources, "/" + commandNames[mapIndex]);
                                        screenState = previousState;
                                        setScriptState(3);
                                    } else {
                                        System.out.println("没脚本");
                                    }
                                }
                            }
                        }
                        break;

                    // Each direction key sets its held flag, turns the idle hero and starts walk
                    // mode 1 when the first step is possible. updatePlayer mode 1 then keeps
                    // walking while the flag stays set.
                    case -4:
                    case KEY_NUM6: {
                        rightHeld = true;
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0) {
                            players[currentPlayer].setPose(4);
                            if (moveUnit(players[currentPlayer])) {
                                players[currentPlayer].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -3:
                    case KEY_NUM4: {
                        leftHeld = true;
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0) {
                            players[currentPlayer].setPose(2);
                            if (moveUnit(players[currentPlayer])) {
                                players[currentPlayer].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -2:
                    case KEY_NUM8: {
                        downHeld = true;
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0) {
                            players[currentPlayer].setPose(1);
                            if (moveUnit(players[currentPlayer])) {
                                players[currentPlayer].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -1:
                    case KEY_NUM2: {
                        upHeld = true;
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0) {
                            players[currentPlayer].setPose(3);
                            if (moveUnit(players[currentPlayer])) {
                                players[currentPlayer].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    // Switches control to the other hero through updateCamera, which pans the view
                    // to that hero.
                    case KEY_STAR: {
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0) {
                            updateCamera();
                        }
                        break;
                    }

                    // Starts skill mode 5, dig for hero 0 or morph for hero 1, when that skill has
                    // been learned and the hero is not flying.
                    case KEY_NUM1: {
                        skill1Held = true;
                        int mode = players[currentPlayer].animMode;
                        if (mode == 0 && !players[currentPlayer].flying &&
                                (currentPlayer == 0 && hasDigSkill || currentPlayer == 1 && hasMorphSkill)) {
                            players[currentPlayer].setAnimMode(5);
                        }
                        break;
                    }

                    case KEY_NUM3: {
                        skill3Held = true;
                        int mode = players[currentPlayer].animMode;
                        // '3' starts animMode 6. Character 0 also needs shotSteps at or below 0.
                        if (mode == 0 && !players[currentPlayer].flying &&
                                (currentPlayer == 0 && hasFangSkill || currentPlayer == 1 && hasFireSkill)) {
                            if (currentPlayer == 1) {
                                players[currentPlayer].setAnimMode(6);
                            } else if (currentPlayer == 0 && players[currentPlayer].shotSteps <= 0) {
                                players[currentPlayer].setAnimMode(6);
                            }
                        }
                        break;
                    }

                    case KEY_NUM7:
                        if (potions > 0 && players[currentPlayer].energy < 5) {
                            potions--;
                            players[currentPlayer].energy = 5;
                        }
                        break;

                    case KEY_NUM0:
                        // '0' opens the item bag, or tells that it is empty.
                        if (hasVisibleItems()) {
                            initItemMenu();
                        } else {
                            enterScene(noItemText, 2000);
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Talk: confirm or down shows the next two lines, matching the two lines paint draws.
            // After the last pair, play resumes and the script runs on.
            case 12:
                if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8) {
                    break;
                }
                dialogStart += 2;
                if (dialogStart >= talkLines.length) {
                    previousState = 12;
                    setScriptState(3);
                    screenState = 11;
                }
                break;

            case 14:
                // Runs before the key filter, so any key refocuses itemListMenu when the story came
                // from state 23.
                if (previousState == 23 && itemListMenu != null) {
                    itemListMenu.focus();
                }
                if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8) {
                    break;
                }
                // The first press shows the whole page; after that, each press moves forward by
                // five lines.
                if (revealWidth < 170) {
                    revealWidth = 170;
                } else if (sceneLineIndex < sceneLines.length) {
                    revealWidth = 0;
                    sceneLineIndex += 5;
                }
                // After the last page, frameMillis returns to 60 and screenState goes back to the
                // state enterScene recorded.
                if (sceneLineIndex >= sceneLines.length) {
                    revealWidth = 170;
                    storyScroll = 0;
                    frameMillis = 60;
                    screenState = previousState;
                    // With neither pauseMenu nor itemListMenu open, play resumes instead of the
                    // saved state.
                    if (pauseMenu == null && itemListMenu == null) {
                        screenState = 11;
                    }
                    setScriptState(3);
                }
                break;

            // Forum menu: left, up, '2' and '4' become up (-1), while right, down, '6' and '8'
            // become down (-2), so the grid only moves vertically. The key reaches the grid before
            // -7 closes it and returns to the pause menu.
            case 17:
                if (keyCode == KEY_NUM2 || keyCode == -3 || keyCode == KEY_NUM4) {
                    keyCode = -1;
                }
                if (keyCode == -4 || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
                    keyCode = -2;
                }
                forumMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    forumMenu = null;
                    counter = 0;
                    System.gc();
                    pauseMenu.focus();
                    screenState = 18;
                }
                break;

            // Pause menu: keys are ignored until showTicks exceeds 3, and -7 closes the menu back
            // to play.
            case 18:
                if (pauseMenu.showTicks <= 3)
                    break;

                pauseMenu.handleKey(keyCode);

                if (keyCode == -7) {
                    pauseMenu = null;
                    System.gc();

                    if (helpMenu != null) {
                        helpMenu.focus();
                    }
                    screenState = 11;
                }
                break;

            // Item action menu: -7 returns to the item list.
            case 22:
                if (detailMenu.showTicks <= 3)
                    break;

                detailMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    itemListMenu.focus();
                    if (detailMenu != null) {
                        detailMenu = null;
                    }
                    screenState = 23;
                }
                repaint();
                break;

            case 23:
                if (itemListMenu.showTicks <= 3)
                    break;

                itemListMenu.handleKey(keyCode);
                // Returns right away, so itemListMenu is not used after being cleared.
                if (keyCode == -7) {
                    if (itemListMenu != null) {
                        itemListMenu = null;
                    }
                    System.gc();
                    screenState = 11;
                    return;
                }
                // '#' refreshes the list icons, and getImages rebuilds bagItems at the same time.
                if (keyCode == KEY_POUND) {
                    itemListMenu.icons = getImages();
                }
                break;

            // Item detail: -7 returns to the item list.
            case 24:
                if (keyCode == -7) {
                    screenState = 23;
                }
                repaint();
                break;

            // Settings: same close pattern as the forum menu, returning to the pause menu.
            case 75:
                if (settingsMenu.showTicks <= 3)
                    break;

                settingsMenu.handleKey(keyCode);

                if (keyCode == -7) {
                    settingsMenu = null;
                    counter = 0;
                    System.gc();

                    pauseMenu.focus();
                    screenState = 18;
                }
                break;

            // Two-button dialog: -7 leaves for the title through disposeAll(0).
            case 76:
                dialogMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    disposeAll(0);
                }
                break;

            case 101: // 游戏主菜单
                if (keyCode == KEY_NUM2 || keyCode == -3 || keyCode == KEY_NUM4) {
                    keyCode = -1;
                }
                if (keyCode == -4 || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
                    keyCode = -2;
                }
                // 按键驱动选中项移动与确认
                switch (keyCode) {
                    case -6: // 确认
                    case -5:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                startScene(false, -1);
                                break;

                            case 1:
                                // With a save, reads only its first int, bestLevel, to unlock
                                // stages in the level menu. Without a save it starts a new game,
                                // like entry 0.
                                if (hasSaveData) {
                                    previousState = screenState;
                                    // 读取最高分
                                    try {
                                        RecordStore store = RecordStore.openRecordStore("S1", true);
                                        byte[] record = store.getRecord(1);
                                        ByteArrayInputStream stream = new ByteArrayInputStream(record);
                                        DataInputStream ds = new DataInputStream(stream);

                                        bestLevel = ds.readInt();

                                        ds.close();
                                        ds = null;
                                        stream = null;
                                        store.closeRecordStore();
                                        store = null;
                                        System.gc();
                                    } catch (Exception e) {

                                    }
                                    initLevelMenu();
                                    screenState = 103;
                                    break;
                                }
                                startScene(false, -1);
                                break;

                            case 2:
                            case 3: {
                                // 弹出帮助或其他菜单
                                String[] helpText = wrapText(infoTexts[menuIndex - 2], Painter.screenWidth - 30);

                                helpTextMenu = new ItemGrid(null, helpText, 12, 24, 8, 1, Painter.screenWidth);
                                helpTextMenu.enabled = false;
                                helpTextMenu.framed = false;
                                helpTextMenu.scrolling = true;
                                helpTextMenu.cellHeight = 25;
                                resetFade(false);

                                screenState = 102;
                                break;
                            }

                            case 4:
                                // Ends the application.
                                AppMidlet.exit();
                                break;

                            default:
                                break;
                        }
                        break;

                    case -2: // 下移
                        barOffset = 0;
                        introTimer = 12;
                        blinkFlag = 1;
                        altMessageIndex = menuIndex;
                        // menuIndex wraps from 4 to 0. introTimer and blinkFlag restart the move
                        // animation.
                        menuIndex++;
                        if (menuIndex > 4)
                            menuIndex = 0;
                        break;

                    case -1: // 上移
                        // The upward animation starts at the cursor image height minus 3, and
                        // menuIndex wraps from 0 to 4.
                        barDelta = cursorImage.getHeight() - 3;
                        introTimer = 12;
                        blinkFlag = 1;
                        altMessageIndex = menuIndex;
                        menuIndex--;
                        if (menuIndex < 0)
                            menuIndex = 4;
                        break;

                    default:
                        break;
                }

                repaint();
                serviceRepaints();
                break;

            // Help page: keys scroll it, and -7 restarts the title animation on the way back.
            case 102: // 帮助/信息
                helpTextMenu.handleKey(keyCode);

                if (keyCode == -7) {
                    resetFade(false);
                    introTimer = 12;
                    blinkFlag = 1;
                    screenState = 101; // 返回主菜单
                }

                repaint();
                break;

            // Stage menu: -7 returns to the state it came from, restarting the title animation
            // when that state was 101.
            case 103: // 最高分
                levelMenu.handleKey(keyCode);

                if (keyCode == -7) {
                    screenState = previousState;

                    if (previousState == 101) { // 返回主菜单
                        resetFade(false);
                        introTimer = 12;
                        blinkFlag = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any key release clears every held flag at once, not only the released key's, so lifting one
     * of two held directions stops both.
     */
    public void keyReleased(int keyCode) {
        if (busy) {
            return;
        }
        skill3Held = false;
        skill1Held = false;
        pullHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        lockKey = false;
        // keyHeld is cleared only in state 75.
        if (screenState == 75) {
            keyHeld = false;
        }
    }

    public void refreshRenderer() {
        layers.clear();
    }

    /**
     * Index 0 is players[0], as added in loadMap.
     */
    public Role getPlayer(int objID) {
        return (Role) actorList.getById(objID);
    }


	/**
	 * 玩家最大生命值
	 */
	/**
	 * 最后场景
	 */
	
	public int lastStage = 7;
	/**
	 * 击掌计时器 计时完毕换场景
	 */
	public  int completeTicks = 0;
	/**
	 * 当前场景
	 */

	int baseState;



	int frameTimer;





	/**
	 * 游戏状态
	 */




	static int backgroundColor = 0;

	/**
	 * 游戏人物列表
	 */
	/**
	 * 当前玩家角色
	 */
	/**
	 * 当前场景滚动
	 */

	/**
	 * 地图列数 行数
	 */
	/**
	 * 瓦片的尺寸
	 */

	static boolean rightHeld;



	/**
	 * 随机数
	 */

	/**
	 * 上次绘制时的地图坐标
	 */
	/**
	 * 细节菜单
	 */
	/**
	 * 物品列表菜单
	 */

	static final String appId ="24";
	ItemGrid forumMenu;
	static final String messageSent = "消息发送成功！";
	static byte requestType;
	
	
	/**
	 * Handles a chosen entry of whichever menu is source. The pause, forum, settings, dialog, item
	 * list, item action and stage menus each have their own branch.
	 */
	public void onMenuAction(Object source, int arg1, int menuIndex) {
		if (source == pauseMenu) {
			switch (menuIndex) {
			case 0:
				// pauseMenu is cleared before enterScene, so when the help scene ends keyPressed
				// finds it null and, with no item list open, returns to play.
				pauseMenu = null;
				System.gc();
				if (helpMenu != null)
					helpMenu.focus();
				enterScene("2、4、6、8或方向键： 控制人物四方向移动 5号键或中间键：与面前NPC对话或拉箱子 *键： 两个主角互相切换  数字键1和3： 释放主角的技能",
						2000);
				break;
			case 1:
				pauseMenu = null;
				System.gc();
				if (helpMenu != null)
					helpMenu.focus();
				screenState = 11;
				break;
			case 2:
				// saveGame opens the saved-message scene and the pause menu is cleared afterwards,
				// so that scene also ends in play.
				saveGame();
				pauseMenu = null;
				if (helpMenu != null) {
					helpMenu = null;
				}
				System.gc();
				break;
			case 3:
				pauseMenu = null;
				// Reloads the current stage's script, which runs from the next frame.
				loadScript(commonArchive,"/" + currentLevel + ".s");
				break;
			case 4:
				initSettingsMenu();
				break;
			case 5:
				// Back to the title: disposeAll(0) frees the stage and reloads the title images.
				screenState = -1;
				helpMenu = null;
				System.gc();
				resetFade(false);
				disposeAll(0);
				break;
			case 6:
				initForumMenu();
				break;
			}
		} else if (source == forumMenu) {
			// requestType is set before startDownload so that onStatus shows the matching texts.
			// Entry 0 fetches notices, 1 fetches page 1 of the board, 3 fetches page 1 of the
			// digest, and 2 opens the posting form.
			switch (forumMenu.getSelectedIndex()) {
			case 0: {
				requestType = 1;
				connection.startDownload((serverUrl + "c=getNotify&j="+appId).trim());
				screenState = 11;
				break;
			}
			case 1: {
				requestType = 3;
				connection.startDownload((serverUrl + "c=getMSG&j="+appId+"&type=0&rc=5&page=1").trim());
				screenState = 11;
				break;
			}
			case 3: {
				requestType = 3;
				connection.startDownload((serverUrl + "c=getMSG&j="+appId+"&type=1&rc=5&page=1").trim());
				screenState = 11;
				break;
			}
			case 2: {
				showPostForm();
				break;
			}
			}
		} else if (source == settingsMenu) {
			switch (menuIndex) {
			// Toggles sound according to flags[0] and rewrites the menu label.
			case 0:
				if (flags[0] == 1) {
					setSoundEnabled(false);
				} else {
					setSoundEnabled(true);
				}
				updateSoundLabel();
				break;
			case 1:
				// Entries 1 and 2 each choose one forum address and the matching Downloader mode.
				serverUrl = forumUrl("http://10.0.0.172:80/jhxq/RC?");
				connection.setMode(0);
				enterScene("已经使用CNWAP连接", 2000);
				break;
			case 2:
				serverUrl = forumUrl("http://game-server.example:8080/jhxq/RC?");
				connection.setMode(1);
				enterScene("已经使用CNNET连接", 2000);
				break;
			}
		}
		 else if (source == dialogMenu) {
			// Entry 0 restarts the stage, 1 quits to the title, and 2 and 3 end the running script
			// and resume play.
			switch (menuIndex) {
			case 0:
				loadScript(commonArchive,"/" + currentLevel + ".s");
				break;
			case 1:
				bigPanel = null;
				dialogMenu = null;
				disposeAll(0);
				break;
			case 2:
				scriptState = 5;
				scriptLineIndex = scriptLines.size();
				bigPanel = null;
				dialogMenu = null;
				screenState = 11;
				break;
			case 3:
				scriptState = 5;
				scriptLineIndex = scriptLines.size();
				bigPanel = null;
				dialogMenu = null;
				screenState = 11;
				break;
			}
		}
		 else if(source==itemListMenu){
			 String[] labels = null;
			 // Items whose field 1 is 4, 9, 12 or 28 get the combine labels; all others get the
			 // use labels.
			 if (readItemField(bagItems[itemListMenu.getSelectedIndex()], 1) == 4
						|| readItemField(bagItems[itemListMenu.getSelectedIndex()], 1) == 9
						|| readItemField(bagItems[itemListMenu.getSelectedIndex()], 1) == 12
					|| readItemField(bagItems[itemListMenu.getSelectedIndex()], 1) == 28)
					labels = equipLabels;
				else
					labels = itemLabels;
				detailMenu = new ItemGrid(null, labels, 0,0,
						itemLabels.length, 1, 58);
				detailMenu.cellHeight = 28;
				detailMenu.cellWidth = 58;
				detailMenu.left = offsetX + 60;
				detailMenu.top = offsetY + 22;
				detailMenu.reset();
				screenState = 22;	
		 }
		 else if (source == detailMenu) {
				// Index of the chosen item, taken from the item list selection.
				byte armType = bagItems[itemListMenu.getSelectedIndex()];
				detailMenu.getSelectedIndex();

				switch (menuIndex) {
				case 0:
					if (detailMenu != null) {
						detailMenu = null;
						System.gc();
					}

					screenState = 24;
					break;
				case 1:
					// Field 1 of the item decides what use does: 1 spends item 1 and runs arm2.s,
					// 2 and 3 run arm2s.s and arm3s.s, and the combine items check isComboMet.
					if (readItemField(armType, 1) == 1) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						removeItem(1);
						loadScript(commonArchive,"/arm2.s");
						enterScene("皮包里有本日记和一张奇怪的图纸", 2000);

					}

					else if (readItemField(armType, 1) == 2) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						loadScript(commonArchive,"/arm2s.s");
						enterScene("你打开了日记", 1000);

					} else if (readItemField(armType, 1) == 3) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						loadScript(commonArchive,"/arm3s.s");
						enterScene("你打开图纸", 1000);

					}

					else {
						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						int type = readItemField(armType, 1);
						if (type == 4 || type == 9 || type == 12 || type == 28) {
							// 组合 checks the item's pair: 12 and 28 are combo 0, 4 and 9 combo 1.
							startTalk("劳伦斯", isComboMet(type == 12 || type == 28 ? 0 : 1) ? successText : failText, 2000);
						} else {
							startTalk("劳伦斯","似乎没什么作用", 2000);
						}
					}
					break;
				case 2:
					if (detailMenu != null) {
						detailMenu = null;
						System.gc();
					}
					itemListMenu.focus();
					screenState = 23;
					break;
				}
				repaint();
			}
		else if(source==levelMenu){
			// Only levels up to bestLevel can be started from this grid.
			if(menuIndex<=bestLevel){
				currentLevel =menuIndex;
					// Reads the save through loadGame and starts the chosen stage's script.
					startScene(true,menuIndex);
				
			}
		}
	}

	/**
	 * serviceRepaints waits until the pending paint has run, so the frame is drawn before the
	 * caller continues.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}
	
	
	/**
	 * bgMusic is played without a null check, so it must be set before this is called.
	 * updateBackground has the same requirement for altMusic.
	 */
	public void updateForeground() {
		if(altMusic !=null){
		altMusic.rewind();
		}
		bgMusic.play();

	}

	public void updateBackground() {
		if(bgMusic!=null){
		bgMusic.rewind();
		}
		altMusic.play();
	}
	

	
	
	/**
	 * Removes the unit whose type is frontUnitId; teaching units are removed this way after
	 * teaching.
	 */
	public void removeFrontUnit() {
		 removeSpriteAt(frontUnitId, 0);
	}
	
	
	
/**
 * Per-frame update of one hero, called from state 11 for both heroes. It handles defeat, hurt
 * blinking and the flight timer, then advances animMode: 0 idle, 1 walk, 2 push, 3 pull, 5 dig or
 * morph, 6 shot or fire, 7 change into the flying form.
 */
public void updatePlayer(Role role) {

		if (role.energy <= 0) {
			// showDialog switches to state 76, so run stops calling this method until the dialog
			// is answered.
			showDialog ("游戏失败", 0);
		}
		
		// A hurt hero blinks by toggling visible every frame until hurtTimer reaches 0. A dead
		// hero is then hit again with maxLives, and a living one has its hit state cleared.
		if (role.beingHit) {
			role.visible = !role.visible;
			role.hurtTimer -= 1;
			if (role.hurtTimer == 0 && role.dead) {
				role.setHit(true,maxLives);
			} else if (role.hurtTimer == 0 && !role.dead) {
				role.setHit(false, 0);
			}
		}
		// flightTicks counts down once per tick while in the flying form. Case 7 sets it to 100, and
		// case 0 reverts the form once it reaches 0.
		if (role.flying)
			role.flightTicks -= 1;
		// 按动画模式更新角色
		switch (role.animMode) {

		case 0:
			if (players[1].onExit
					&& players[0].onExit) {
				busy = true;
				skill3Held =false;
				skill1Held=false;
				pullHeld=false;
				rightHeld=false;
				leftHeld=false;
				downHeld=false;
				upHeld=false;
				blockFlag=false;
				// The check comes before the increment, so the next stage or the ending script
				// loads exactly once, when completeTicks equals 100. The counter then keeps rising
				// while both players stay onExit.
				if (completeTicks ==100&&currentLevel<lastStage) {
					currentLevel+=1;
					screenState =9;
					loadScript(commonArchive,"/" + currentLevel + ".s");
				} else if(completeTicks ==100&&currentLevel ==lastStage){
					loadScript(commonArchive,"/gameComplete.s");
				}
				completeTicks++;
			}
			
			// The flying form animates every third frame. When its time runs out it returns to the
			// 16 x 32 walking form and moves up 16 pixels, undoing the shift made in mode 7.
			if (role.flying) {
				if(animTick%3==0){
					role.frameTick++;
				}
				if (role.flightTicks <= 0) {
					
				role.flying = false;
				role.frameCount = 3;
				role.actionTicks = role.interval << 16;
				role.spriteWidth = 16;
				role.spriteHeight = 32;
				role.offsetX = 0;
				role.offsetY = 16;
				role.posY -= 16;
				role.frames = role.idleFrames;
				    role.setAnimMode(0);
				}
			}

			if (role.onExit) {

				// A hero on the exit spins: frameTick rises by 3 each frame, so frameTick mod 4
				// runs 0, 3, 2, 1 and the pose runs up, down, right, left.
				role.frameTick += 3;
				if (role.frameTick % 4 == 0)
					role.setPose(3);
				else if (role.frameTick % 4 == 3)
					role.setPose(1);
				else if (role.frameTick % 4 == 2)
					role.setPose(4);
				else if (role.frameTick % 4 == 1)
					role.setPose(2);

			}

			break;
		case 1:
			if (role.actionTicks > 0) {
				
				// Each walking tick moves the hero through setDirection, which also fires cell
				// triggers.
				setDirection(role.pose);
				role.actionTicks--;
				if (role.actionTicks == 0 && role.flying && !role.sliding&&role.flightTicks <=0){

				    role.setAnimMode(7);
				}
					// Held directions are checked in a fixed priority order: upHeld (pose 3),
					// downHeld (1), leftHeld (2), rightHeld (4). A successful move restarts the
					// countdown. A failed move leaves it at 0, so the next tick drops back to mode
					// 0.
					if (((role.actionTicks == 0) && (upHeld || downHeld
							|| leftHeld || rightHeld)) && !role.sliding) {
						
						if (upHeld)
							role.setPose(3);

						else if (downHeld)
							role.setPose(1);

						else if (leftHeld)
							role.setPose(2);
						else if (rightHeld)
							role.setPose(4);
				
						if (moveUnit(role)){
							role.actionTicks = role.interval;
						}

					}
				// A sliding role keeps moving in its slideDir direction instead of following
				// input.
				if(role.actionTicks ==0&&role.sliding){
					role.pose =role.slideDir;
					if(moveUnit(role))
					{
						role.actionTicks = role.interval;
					}
				}
			} else
				role.setAnimMode(0);
			break;

		// Push: the box and the hero step together each tick. If the same direction is still held
		// when a step ends, the push repeats when tryPushUnit allows it.
		case 2:

			if (role.actionTicks > 0) {

				stepUnit(findUnit(movedUnitId, 0),
						findUnit(movedUnitId, 0).pose);
				stepHero(role.type, role.pose);
				
				role.actionTicks--;
				if (((role.actionTicks == 0) && ((upHeld && role.pose == 3)
						|| (downHeld && role.pose == 1) || (leftHeld && role.pose == 2) || (rightHeld &&role.pose==4)))
						) {
					if(tryPushUnit(findUnit(movedUnitId, 0)))
					role.actionTicks = role.interval;

				}

			} else

				role.setAnimMode(0);
			break;

		// Pull: the pulled unit and the hero step in moveDir, and while pullHeld stays set each
		// finished step tries another.
		case 3:

			if (role.actionTicks > 0) {

				stepUnit(findUnit(movedUnitId, 0), moveDir);
					stepHero(role.type, moveDir);

				role.actionTicks--;
				if (pullHeld && role.actionTicks == 0) {
					
				role.setOppositePose(role.pose);

					// pulling is true only for the duration of this moveUnit call and is cleared on
					// both outcomes.
					pulling = true;

					if (moveUnit(role)) {

						pulling = false;
						role.setOppositePose(role.pose);

						role.actionTicks = role.interval;

					} else {
						pulling = false;
						role.setOppositePose(role.pose);
					}
				}
			} else {

				pulling = false;
				role.setAnimMode(0);

			}

			break;

		// Dig or morph: frameTick advances every fourth tick. When the action ends, moveUnit
		// probes the cell ahead so that frontUnitId names the unit there.
		case 5:
			if (role.actionTicks > 0) {
				if(role.actionTicks%4==0)
				role.frameTick++;
				role.actionTicks--;

			} else {
				if (moveUnit(players[currentPlayer])) {

				}
				if (currentPlayer == 0) {
					// Hero 0's dig sets a kind-10 unit ahead to pose 1, the pose in which moveUnit
					// lets heroes pass it.
					if (findUnit(frontUnitId,
							0) != null
							&& findUnit(frontUnitId,
									0).kind == 10) {
						findUnit(frontUnitId,
								0).setPose(1);
					}

				} else if (currentPlayer == 1) {
					// Hero 1's morph aimed at hero 0 starts hero 0's change of form and hands
					// control to hero 0 through updateCamera.
					if (frontUnitId == 0) {
						players[0].setAnimMode(7);
						updateCamera();
					}
				}
				role.setAnimMode(0);
			}
			break;
		case 6:
			if (role.actionTicks > 0) {
				
				if(role.actionTicks%4==0)
				role.frameTick--;
				
				role.actionTicks--;

			} else {
				// Hero 1's fire sets a kind-11 unit ahead to pose 1, which moveUnit's rule for
				// kinds 10 and 11 treats as passable.
				if (currentPlayer == 1) {
					if (moveUnit(players[currentPlayer])) {

					}

					if (findUnit(frontUnitId,
							0) != null
							&& findUnit(frontUnitId,
									0).kind == 11) {
						findUnit(frontUnitId,
								0).setPose(1);
					}
					role.setAnimMode(0);
					
				} else if (currentPlayer == 0) {

					// shotSteps gates the event, and the mode only resets to 0 inside this block.
					// While shotSteps is above 0, the role stays in mode 6.
					if (players[currentPlayer].shotSteps <= 0) {
						// A shot lasts 8 steps of 8 pixels, 64 pixels or four tiles in all.
						players[currentPlayer].shotSteps = 8;
					int	x =0;
					int	y =0;
						
						 x = players[0].posX
								+ players[0].offsetX;
						 y = players[0].posY
								+ players[0].offsetY;
						// Start points by pose: down at the hero, left 16 left and 8 up, up 16 up,
						// right 16 right and 8 up. The screen coordinates add scrollX and scrollY;
						// the map coordinates do not.
						switch (role.pose) {

						case 1:
							addEvent(currentPlayer,
									x
											+ scrollX,
									y
											+ scrollY,
									players[currentPlayer].posX,
									players[currentPlayer].posY,
									8,
									players[currentPlayer].pose);
							break;
						case 2:

							addEvent(currentPlayer,
									x
											+ scrollX
											- 16,
									y
											+ scrollY
											- 8,
									players[currentPlayer].posX - 16,
									players[currentPlayer].posY - 8,
									8,
									players[currentPlayer].pose);

							break;
						case 3:
							addEvent(currentPlayer,
									x
											+ scrollX,
									y
											+ scrollY
											- 16,
									players[currentPlayer].posX,
									players[currentPlayer].posY - 16,
									8,
									players[currentPlayer].pose);

							break;
						case 4:
							addEvent(currentPlayer,
									x
											+ scrollX
											+ 16,
									y
											+ scrollY
											- 8,
									players[currentPlayer].posX + 16,
									players[currentPlayer].posY - 8,
									8,
									players[currentPlayer].pose);

							break;
						}
						
						role.setAnimMode(0);
					}
					
				}
			}
			break;

		case 7:
			// actionTicks counts up from below 8 to 8, advancing the frame every third tick, and
			// then switches to the 16x16 flying form. If the form is already loaded, the mode
			// simply returns to 0.
			if (!role.flying) {
				if(role.actionTicks<8){
				if(role.actionTicks%3==0)
				role.frameTick++;
				role.actionTicks++;
				if (role.actionTicks ==8) {
					role.flying = true;
					role.animState = 4;
					role.frameCount = 2;
					role.actionTicks = role.interval << 16;
					role.spriteWidth = 16;
					role.spriteHeight = 16;
					role.offsetX = 0;
					role.offsetY = 0;
					role.posY += 16;
					role.frames = role.flyFrames;
					role.flightTicks =100;
					role.setAnimMode(0);
				}
			}
				break;
			}

			role.setAnimMode(0);
			break;
		}
	}
	
	/**
	 * Keeps backBuffer in step with the view by moving its content one tile and drawing only the
	 * newly exposed row or column. A pending needsRedraw makes it redraw everything instead.
	 */
	public void updateMapScroll() {

		if (needsRedraw) {
			renderOffscreen();
			needsRedraw = false;
			return;
		}
		int k;
		int m;
		int firstCol;
		int firstRow;
		int visibleCols, visibleRows;
		int lastCol, lastRow;

		firstCol = getScrollCol();

		firstRow = getScrollRow();

		visibleCols = getVisibleCols();

		visibleRows = getVisibleRows();

		// When the first visible tile has not changed, the buffer still matches the view and
		// nothing is drawn.
		if ((lastRenderCol != firstCol)
				|| (lastRenderRow != firstRow)) {
			lastCol = firstCol + visibleCols - 1;

			lastRow = firstRow + visibleRows - 1;

			Graphics gScroll = backBuffer.getGraphics();
			Graphics gLine = lineImage.getGraphics();

			gLine.setColor(backgroundColor);

			// Diagonal move: the content shifts one tile on both axes, and one row and one column
			// are redrawn.
			if (lastRenderCol != firstCol
					&& lastRenderRow != firstRow) {
				if ((lastRenderCol > firstCol)
						&& (lastRenderRow > firstRow)) {
					// Moving content down or right would overwrite rows that are not yet copied,
					// so each row goes through lineImage starting from the bottom. Moves toward
					// the top-left draw backBuffer straight onto itself.
					for (k = screenRows - 1; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						drawImage(gLine, backBuffer, 0,
								-k << 4);
						drawImage(gScroll, lineImage,
								tileWidth, (k + 1)
										<< 4);
					}

					for (k = firstRow; k < firstRow
							+ visibleRows; k++) {
						drawTile(gScroll, firstCol, k,
								firstCol, firstRow);
					}

					for (k = firstCol + 1; k < firstCol
							+ visibleCols; k++) {
						drawTile(gScroll, k, firstRow,
								firstCol, firstRow);
					}
				} else if ((lastRenderCol < firstCol)
						&& (lastRenderRow > firstRow)) {
					for (k = screenRows - 1; k >= 0; k--) {
						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						drawImage(gLine, backBuffer,
								-tileWidth, -k << 4);
						drawImage(gScroll, lineImage, 0,
								(k + 1) << 4);
					}

					for (k = firstRow + 1; k < (firstRow
							+ visibleRows); k++) {
						drawTile(gScroll, lastCol,
								k, firstCol, firstRow);
					}

					for (k = firstCol; k < (firstCol
							+ visibleCols); k++) {
						drawTile(gScroll, k, firstRow,
								firstCol, firstRow);
					}
				} else if ((lastRenderCol > firstCol)
						&& (lastRenderRow < firstRow)) {
					drawImage(gScroll, backBuffer,
							tileWidth, -tileHeight);

					for (k = firstRow; k < (firstRow
							+ visibleRows); k++) {
						drawTile(gScroll, firstCol, k,
								firstCol, firstRow);
					}

					for (k = firstCol + 1; k < (firstCol
							+ visibleCols); k++) {
						drawTile(gScroll, k,
								lastRow, firstCol,
								firstRow);
					}
				} else if ((lastRenderCol < firstCol)
						&& (lastRenderRow < firstRow)) {
					drawImage(gScroll, backBuffer,
							-tileWidth, -tileHeight);

					for (k = firstRow; k < (firstRow
							+ visibleRows); k++) {
						drawTile(gScroll,
								lastCol, k,
								firstCol, firstRow);
					}

					for (k = firstCol; k < (firstCol
							+ visibleCols - 1); k++) {
						// The limit is one short because the column loop above already drew the
						// corner tile at (lastCol, lastRow).
						drawTile(gScroll, k,
								lastRow, firstCol,
								firstRow);
					}
				}
				lastRenderCol = firstCol;
				lastRenderRow = firstRow;
			} else {
				// Single-axis moves; each branch updates only the index that changed.
				if (lastRenderCol < firstCol) {
					drawImage(gScroll, backBuffer,
							-tileWidth, 0);

					for (m = firstRow; m < (firstRow
							+ visibleRows); m++) {
						drawTile(gScroll, lastCol,
								m, firstCol, firstRow);
					}
					lastRenderCol = firstCol;

				} else if (lastRenderCol > firstCol) {
					for (k = screenRows; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						drawImage(gLine, backBuffer, 0,
								-k << 4);
						drawImage(gScroll, lineImage,
								tileWidth, (k) << 4);
					}

					for (m = firstRow; m < (firstRow
							+ visibleRows); m++) {
						drawTile(gScroll, firstCol, m,
								firstCol, firstRow);
					}
					lastRenderCol = firstCol;
				} else if (lastRenderRow < firstRow) {
					drawImage(gScroll, backBuffer, 0,
							-tileHeight);

					for (m = firstCol; m < (firstCol
							+ visibleCols); m++) {
						drawTile(gScroll, m, lastRow,
								firstCol, firstRow);
					}
					lastRenderRow = firstRow;
				} else if (lastRenderRow > firstRow) {
					for (k = screenRows; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						drawImage(gLine, backBuffer, 0,
								-k << 4);
						drawImage(gScroll, lineImage, 0,
								(k + 1) << 4);
					}

					for (m = firstCol; m < (firstCol
							+ visibleCols); m++) {
						drawTile(gScroll, m, firstRow,
								firstCol, firstRow);
					}
					lastRenderRow = firstRow;
				}
			}
		}
	}
	
	/**
	 * Redraws one ground tile into a buffer whose top-left tile is (firstCol, firstRow); cells
	 * outside the map are skipped. Ground value 0 leaves the background colour, and value n draws
	 * tileImages[n - 1].
	 */
	public void drawTile(Graphics g, int tileX, int tileY,
			int firstCol, int firstRow) {
		if (tileX < mapCols && tileY < mapRows
				&& tileX >= 0 && tileY >= 0) {
			g.setColor(backgroundColor);
			g.fillRect((tileX - firstCol) << 4,
					(tileY - firstRow) << 4,
					tileWidth, tileHeight);
			if (getTileValue(tileX, tileY, 0) != 0) {
				drawImage(
						g,
						tileImages[getTileValue(tileX,
								tileY, 0) - 1],
						(tileX - firstCol) << 4,
						(tileY - firstRow) << 4);
			}
		}
	}
	
	/**
	 * Draws backBuffer shifted by the part of the scroll inside the first tile, plus shake jitter.
	 * Example: scrollX -40 with 16-pixel tiles gives -40 / 16 = -2, so dx = -40 + 32 = -8.
	 */
	public void paintScene(Graphics g) {
		int dx, dy;
		int kx = 0;
		int ky = 0;
		dx = scrollX + Math.abs(((scrollX / tileWidth) << 4));
		dy = scrollY + Math.abs(((scrollY / tileHeight) << 4));
		// 震屏效果
		if (shakeOn && shakeTimer < shakeTicks) {
			// nextInt() % 2 is -1, 0 or 1, so the view jumps by at most one pixel.
			kx = (random.nextInt() % 2);
			ky = (random.nextInt() % 2);
			shakeTimer++;
		}

		drawImage(g, backBuffer, dx + kx, dy + ky);

		if ((players[1]) != null&&(players[0]) != null) {
			if (players[1].onExit
					&& players[0].onExit
					&& busy) {
				int x = 0;
				// Exit effect: 208 one-pixel rows are redrawn with random sideways offsets smaller
				// than completeTicks pixels, so the shake widens as completeTicks rises.
				for (int i = 0; i < 208; i++) {
					int distance;
					distance = Math.abs(random.nextInt() % (completeTicks ))
							* ((Math.abs(random.nextInt() % 2) == 0) ? 1
									: (-1));
					g.setClip(x + distance, i, screenWidth, 1);
					drawImage(g, backBuffer, dx + kx
							+ distance, dy + ky);

				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

	}
	
	public Image[] statusIcons;
	public Image iconImage;
	int arrowIndex;
	int boomOffset;
	int saveStateCounter;
	public int curtain2Height;
	public int curtainY2;
	ParticleSystem fg;
	ParticleSystem fgL;
	Image pauseIcon;
	Image bgImage;
	Image chapterBg;
	Image menuBackground;
	Image titleLogo;
	Image statusBar;
	Image[] playerFaces;
	Image[][] moveIconL;
	static final byte MODE_DETAIL = 22;
	int Xmin;
	int Ymin;
	int animFrame;
	int lastAction;
	public static Random rand = new Random();
	public static String[] stringTable;
	ItemGrid pushBtn;
	ItemGrid confirmMenu2;
	ItemGrid topMenu;
	static String[] helpText;
	int dialogIndex;
	int dialogStart;
	private static int loadedCount;
	private static FixedVector names;
	public FixedVector layers2;
	public byte storyFade;
	public int counter;
	public int cursorDelay;
	public int weatherCount;
	public int actionCount;
	public int pageDelay;

	private static final int LOADING_COLOR = 16768000;

	/**
	 * Draws in four passes by screenState. The first draws the map, actors, effects and HUD for
	 * in-game states, the second the overlay menus, the third the state-specific screens, and the
	 * last draws the fade on top of everything.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 22:
			case 23:
			case 24:
			case 25:
			case 75:
			case 76:
				// Effects spawn only on every eighth frame. Types 3 and 4 also need animTick % 5
				// == 0.
				if (weatherType > 0 && frameCounter2 % 8 == 0) {
					int speedX = 0, particleY = 0, speedY = 0;
					if (weatherType == 1) {
						ParticleSystem effect = new ParticleSystem(weatherImages, weatherCount, 0);
						for (int i = 0; i < weatherCount; i++) {
							// x is spread across the screen width. One draw in four (side 0) starts
							// up to 63 px off the left edge, and one in four (side 3) starts off
							// the right edge.
							int particleX = Math.abs(rand.nextInt() % screenWidth);
							int side = Math.abs(rand.nextInt() % 4);
							if (side == 0)
								particleX = -1 * Math.abs(rand.nextInt() % 64);
							else if (side == 3)
								particleX = Math.abs(rand.nextInt() % 64) + screenWidth;
							effect.addParticle(i, particleX, rand.nextInt() % 30 - 30, -(Math.abs(rand.nextInt() % 3) + 1),
									8, screenHeight / 2);
						}
						layers.add(effect);
					} else if (weatherType == 2) {
						ParticleSystem effect = new ParticleSystem(weatherImages, weatherCount, 0);
						for (int i = 0; i < weatherCount; i++) {
							int particleX = Math.abs(rand.nextInt() % screenWidth);
							int side = Math.abs(rand.nextInt() % 4);
							if (side == 0)
								particleX = -1 * Math.abs(rand.nextInt() % 64);
							else if (side == 3)
								particleX = Math.abs(rand.nextInt() % 64) + screenWidth;
							effect.addParticle(i, particleX,
									-1 * Math.abs(rand.nextInt() % 30), rand.nextInt() % 3,
									4 - i % 2, screenHeight / 2);
						}
						layers.add(effect);
					} else if (weatherType == 3) {
						ParticleSystem effect = new ParticleSystem(weatherImages, weatherCount, 0);
						// rand.nextInt() % 2 is -1, 0 or 1, so speedX is 0, 1 or 2.
						speedX = rand.nextInt() % 2 + 1;
						speedY = -1;
						for (int i = 0; i < weatherCount; i++) {
							int particleX = Math.abs(rand.nextInt() % screenWidth);
							int side = Math.abs(rand.nextInt() % 4);
							particleY = screenHeight;
							if (side == 0) {
								particleX = -30;
								particleY = Math.abs(rand.nextInt() % screenHeight);
							} else if (side == 3) {
								particleX = Math.abs(rand.nextInt() % 64) + screenWidth;
							}
							effect.addParticle(i, particleX, particleY, speedX, speedY, screenHeight);
						}
						if (animTick % 5 == 0)
							layers.add(effect);
					} else if (weatherType == 4) {
						ParticleSystem effect = new ParticleSystem(weatherImages, weatherCount, 0);
						speedX = rand.nextInt() % 2 + 1;
						speedY = 0;
						for (int i = 0; i < weatherCount; i++) {
							int particleX = Math.abs(rand.nextInt() % screenWidth);
							int side = Math.abs(rand.nextInt() % 4);
							particleY = screenHeight;
							if (side == 0) {
								particleX = -60;
								particleY = Math.abs(rand.nextInt() % screenHeight);
							} else if (side == 3) {
								particleX = -60;
								particleY = Math.abs(rand.nextInt() % screenHeight);
							}
							effect.addParticle(i, particleX, particleY, speedX, speedY, screenHeight);
						}
						if (animTick % 5 == 0)
							layers.add(effect);
					}
				}
				// The map shows under the item screens only when they were opened from play.
				if (screenState != 23 && screenState != 22 || previousState == 11) {
					try {
						if (mapCols != 0 && mapRows != 0 && screenState != 9) {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							updateMapScroll();
							paintScene(g);
							// sort actors by their lower edge so the nearer ones are drawn last
							int[] rank = new int[actors.size()], slot = new int[actors.size()];
							// Actors are ranked by lower edge plus depthOffset, so depthOffset can
							// push an actor in front of or behind others.
							for (int i = 0; i < rank.length; i++) {
								rank[i] = ((Role) actors.getById(i)).posY + ((Role) actors.getById(i)).spriteHeight
										+ ((Role) actors.getById(i)).depthOffset;
								slot[i] = i;
							}
							for (int i = 0; i < actors.size() - 1; i++) {
								int min = rank[i];
								int index = slot[i];
								int pos = i;
								for (int j = i + 1; j < actors.size(); j++) {
									if (rank[j] < min) {
										min = rank[j];
										index = slot[j];
										pos = j;
									}
								}
								rank[pos] = rank[i];
								rank[i] = min;
								slot[pos] = slot[i];
								slot[i] = index;
							}
							for (int i = 0; i < slot.length; i++) {
								Role r = (Role) actors.getById(slot[i]);
								if (r.visible) {
									if (r != null && isOnScreen(r)) {
										r.draw(g, scrollX, scrollY);
										// Hazard contact is tested here, so only actors that are
										// visible and on screen can hurt a hero.
										handleTrigger(r);
									}
								}
							}
							if (players[currentPlayer].shotSteps > 0) {
								drawEvent(g);
							}
							// The overlay layer is drawn after the actors so it covers them, with
							// one column beyond getVisibleCols included.
							int firstRow = getScrollRow();
							for (int y = firstRow; y < firstRow + getVisibleRows(); y++) {
								for (int x = getScrollCol(); x < getScrollCol() + getVisibleCols() + 1; x++) {
									if (getTileValue(x, y, 1) == 0)
										continue;
									drawImage(g, tileImages[getTileValue(x, y, 1) - 1], (x << 4) + scrollX,
											(y << 4) + scrollY);
								}
							}
							if (starsOn) {
								if (starLayer != null)
									starLayer.drawStars(g, starMode);
								if (starMode == 2 && sparkLayer != null) {
									sparkLayer.setAcceleration(0, 0);
									if (sparkImage != null)
										sparkLayer.drawImages(g, sparkImage);
								}
							}
							if (spotlightOn) {
								// darken everything but a 64x64 window around the current player
								int x1 = players[currentPlayer].scrollX + players[currentPlayer].spriteWidth / 2 - 32;
								int y1 = players[currentPlayer].scrollY + players[currentPlayer].spriteHeight / 2 - 32;
								g.setColor(0);
								g.fillRect(0, 0, screenWidth, y1);
								g.fillRect(0, y1 + 64, screenWidth, screenHeight);
								g.fillRect(0, y1, x1, 64);
								g.fillRect(x1 + 64, y1, screenWidth, screenHeight);
								// One spotlightImage is placed in each corner of the window,
								// mirrored to fit that corner.
								drawImage(g, spotlightImage, x1, y1);
								drawImage(g, spotlightImage, x1 + (64 - spotlightImage.getWidth()), y1, Sprite.TRANS_MIRROR);
								drawImage(g, spotlightImage, x1 + (64 - spotlightImage.getWidth()), y1 + (64 - spotlightImage.getHeight()),
										Sprite.TRANS_ROT180);
								drawImage(g, spotlightImage, x1, y1 + (64 - spotlightImage.getHeight()), Sprite.TRANS_MIRROR_ROT180);
							}
						}
						for (int i = 0; i < layers.size(); i++) {
							((ParticleSystem) layers.getById(i)).draw(g);
						}
						if (itemListMenu != null) {
							// While counter is 1 or less, only a small 20 x 20 panel is drawn and
							// the break skips the rest of this case, HUD included. counter rises
							// by one per such paint.
							if (counter <= 1) {
								drawPanel(g, (screenWidth - 20) / 2, ((screenHeight - 20) / 2), 20, 20, false);
								counter++;
								break;
							}
							drawItemBar(g);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (dialogText != null) {
						drawOutlinedString(g, dialogText, 2, 2, 0, pureYellowColor);
					}
					int barOffset = 10;
					// The shift binds looser than the minus, so this is (screenWidth - width) / 2, which
					// centres the bar. The later icons are offsets from its left edge.
					g.drawImage(statusBar, screenWidth - statusBar.getWidth() >> 1,
							screenHeight - statusBar.getHeight() - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(avatars[currentPlayer], (screenWidth - statusBar.getWidth() >> 1) + 3,
							screenHeight - statusBar.getHeight() + 3 - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(potionIcon, (screenWidth - statusBar.getWidth() >> 1) + 145,
							screenHeight - statusBar.getHeight() + 4 - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(digitImages[potions],
							(screenWidth - statusBar.getWidth() >> 1) + 162, screenHeight - statusBar.getHeight() + 10 - barOffset,
							Graphics.TOP | Graphics.LEFT);
					// One life icon per point of energy, 10 pixels apart.
					for (int i = 0; i < players[currentPlayer].energy; i++) {
						g.drawImage(lifeIcon, (screenWidth - statusBar.getWidth() >> 1) + 33 + 10 * i,
								screenHeight - statusBar.getHeight() + 4 - barOffset, Graphics.TOP | Graphics.LEFT);
					}
					if (currentPlayer == 0 && hasDigSkill || currentPlayer == 1 && hasMorphSkill) {
						g.drawImage(skillIcons[currentPlayer][0],
								(screenWidth - statusBar.getWidth() >> 1) + 90, screenHeight - statusBar.getHeight() + 6 - barOffset,
								Graphics.TOP | Graphics.LEFT);
					}
					if (currentPlayer == 0 && hasFangSkill || currentPlayer == 1 && hasFireSkill) {
						g.drawImage(skillIcons[currentPlayer][1],
								(screenWidth - statusBar.getWidth() >> 1) + 116, screenHeight - statusBar.getHeight() + 6 - barOffset,
								Graphics.TOP | Graphics.LEFT);
					}
					// The flight bar always shows player 0, at half its flightTicks in pixels, whichever
					// player is current.
					g.fillRect((screenWidth - statusBar.getWidth() >> 1) + 33, screenHeight - 7 - barOffset, players[0].flightTicks >> 1, 5);
				}
				break;
			default:
				break;
		}
		switch (screenState) {
			case 22:
				detailMenu.paint(g);
				break;
			case 24:
				drawItemDetail(g);
				break;
			default:
				break;
		}
		switch (screenState) {
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (loadTotal <= 0)
					return;
				g.setColor(LOADING_COLOR);
				int loadW = scriptLineIndex * 115 / loadTotal;
				if (loadW > 115)
					loadW = 115;
				if (scriptLines != null)
					g.fillRect(offsetX + 6, screenHeight / 2 + offsetY, loadW, 5);
				drawOutlinedString(g, "加载中...", offsetX + 4, screenHeight / 2 + offsetY + 20, backgroundColor, whiteColor);
				// When both players are onExit, the loading bar and text are covered.
				if (players[1] != null && players[0] != null) {
					if (players[1].onExit) {
						if (players[0].onExit) {
							g.setColor(backgroundColor);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
					}
				}
				break;
			case 12: {
				// The portrait index is the speaker's kind, found by name.
				int spriteHIndex = idLookup(
						currentName,
						1);
				int unitWidth = findUnit(spriteHIndex, 1).spriteWidth;
				drawPanel(g, 1, screenHeight - 51 - (screenHeight / 3), screenWidth - 2, 51, true);
				g.setClip(2, (screenHeight - 63) - (screenHeight / 3), 60, 60);
				drawImage(g, portraits[spriteHIndex], 2, (screenHeight - 63) - (screenHeight / 3));
				g.setClip(0, 0, screenWidth, screenHeight);
				int lineY = 0;
				// At most two lines are drawn, from dialogStart, 18 pixels apart.
				for (int m = dialogStart; m < talkLines.length; m++) {
					drawOutlinedString(g, talkLines[m],
							58,
							screenHeight - 67 + 25 + (m - dialogStart) * 18 - (screenHeight / 3),
							backgroundColor,
							whiteColor);
					if (++lineY >= 2)
						break;
				}
				drawImage(g, adImage, screenWidth - 14,
						screenHeight - 22 + animPhase - (screenHeight / 3));
				break;
			}
			case 14:
				drawTextList(g);
				break;
			case 17:
				if (forumMenu != null) {
					forumMenu.paint(g);
				}
				break;
			case 18:
				if (pauseMenu != null)
					pauseMenu.paint(g);
				break;
			case 75:
				settingsMenu.paint(g);
				if (counter <= 1)
					counter++;
				break;
			case 76:
				// The top curtain grows and the bottom one rises by 5 pixels per paint. The dialog
				// is drawn only once both curtains have reached their stops.
				if (curtain2Height < bigPanel.top) {
					curtain2Height += 5;
				}
				if (curtainY2 > (screenHeight >> 1) + dialogMenu.getGridHeight()) {
					curtainY2 -= 5;
				}
				g.setColor(backgroundColor);
				g.fillRect(0, 0, screenWidth, curtain2Height);
				g.fillRect(0, curtainY2, screenWidth, screenHeight / 3);
				if (curtain2Height >= bigPanel.top
						&& curtainY2 <= (screenHeight >> 1) + dialogMenu.getGridHeight()) {
					dialogMenu.paint(g);
					bigPanel.paint(g);
				}
				break;
			default:
				break;
		}
		switch (screenState) {
			case 10:
			case 26: {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (bgLayer == null)
					break;
				Graphics g1 = bgLayer.getGraphics();
				if (storyTyping) {
					// type the current story text eight characters per line
					if (lines != null && typeIndex <= lines.length && lines[typeIndex - 1] != null
							&& charIndex[typeIndex - 1] < lines[typeIndex - 1].length()) {
						// Eight characters per row. When the text is about to start the eighth row
						// (index 7), paint waits 11 paints and then scrolls up one row; for
						// example charIndex 56 is row 7, character 0.
						currentLine = charIndex[typeIndex - 1] / 8;
						currentChar = charIndex[typeIndex - 1] % 8;
						if (currentLine > 6 && currentChar == 0) {
							if (pageDelay < 11) {
								pageDelay++;
								animTick = 0;
								g.drawImage(bgLayer, 0, 0, Graphics.TOP | Graphics.LEFT);
								break;
							}
							pageDelay = 0;
							scrollLine++;
						}
						g1.setColor(0);
						g1.fillRect(0, 0, screenWidth, screenHeight);
						if (banner != null)
							g1.drawImage(banner, (screenWidth - banner.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
						g1.setColor(redColor);
						g1.setFont(storyFont);
						g1.setClip(0, 120, screenWidth, screenHeight - 120);
						currentLine = charIndex[typeIndex - 1] / 8;
						currentChar = charIndex[typeIndex - 1] % 8;
						if (currentLine >= 0 && currentChar >= 0) {
							// Full rows from scrollLine, 24 pixels apart starting at y 120,
							// followed by the partial row up to currentChar.
							for (int i = scrollLine; i <= currentLine - 1; i++) {
								drawOutlinedString(g1, ""
										+ lines[typeIndex - 1].substring(i * 8, i * 8 + 8),
										10,
										120 + (i - scrollLine) * 24, 150, whiteColor);
							}
							drawOutlinedString(g1, "" + lines[typeIndex - 1].substring(currentLine
									* 8, currentLine * 8 + currentChar + 1),
									10,
									120 + (currentLine - scrollLine) * 24, 150, whiteColor);
						}
						animTick = 0;
						charIndex[typeIndex - 1]++;
					}
					if (bgLayer != null) {
						g.drawImage(bgLayer, 0, 0, Graphics.TOP | Graphics.LEFT);
						if (typeIndex <= lines.length && charIndex[typeIndex - 1] < lines[typeIndex - 1].length() - 1) {
							for (int i = 0; i < 2; i++) {
								if (i == 1) {
									int begin = 0;
									if (currentLine > 0)
										begin = currentLine * 8;
									drawOutlinedString(g1,
											"" + lines[typeIndex - 1].substring(begin, currentLine
													* 8 + currentChar + 1),
											10,
											120 + (currentLine - scrollLine) * 24, 150,
											whiteColor);
								}
							}
						}
					}
					if (charIndex[typeIndex - 1] >= lines[typeIndex - 1].length()) {
						textPos++;
						if (textPos >= 20 * typeIndex) {
							// The fade colour is storyFade in the alpha byte over white. The
							// byte steps by 8 and wraps, so the alpha runs 0x00, 0x08 … 0x78, then
							// 0x80 … 0xF0, then 0xF8 (storyFade -8), which this range test pins
							// at -1: -1 << 24 | 0xffffff is 0xFFFFFFFF, opaque white, and it stays
							// there.
							if (storyFade > -10 && storyFade < 0)
								storyFade = -1;
							else
								storyFade += 8;
							fillPanel(g, storyFade << 24 | 0xffffff, 0, 0, screenWidth, screenHeight,
									false);
							break;
						}
						animTick = 0;
					}
				}
				break;
			}
			case 100:
				g.setColor(whiteColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (banner != null) {
					g.drawImage(banner, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 101: {
				// Centring assumes every character is as wide as the label's first one. Example: 4
				// characters of 12 pixels on a 240-pixel screen give x 96.
				int temp = font.charWidth(messages[menuIndex].charAt(0));
				int phaseM = animTick % 3;
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(cursorImage, screenWidth - cursorImage.getWidth() >> 1,
						(screenHeight - cursorImage.getHeight() - 11), Graphics.TOP | Graphics.LEFT);
				g.drawImage(arrowImages[blinkFlag], (screenWidth - cursorImage.getWidth() >> 1) - arrowImages[animTick % 2].getWidth(),
						screenHeight - cursorImage.getHeight() - 13, Graphics.TOP | Graphics.LEFT);
				g.drawImage(arrowImages[blinkFlag],
						(screenWidth - cursorImage.getWidth() >> 1) + cursorImage.getWidth(),
						screenHeight - cursorImage.getHeight() - 13, Graphics.TOP | Graphics.LEFT);
				g.setClip((screenWidth - messages[menuIndex].length() * temp) >> 1,
						(screenHeight - cursorImage.getHeight() - 10 + 2),
						cursorImage.getWidth(), (cursorImage.getHeight() - 7));
				drawOutlinedString(g, messages[menuIndex], (screenWidth - messages[menuIndex].length() * temp) >> 1,
						screenHeight - 10 - barOffset - barDelta, 0, 16704405);
				drawOutlinedString(g, messages[altMessageIndex],
						(screenWidth - messages[altMessageIndex].length() * temp) >> 1,
						(screenHeight - cursorImage.getHeight() - 10 + 2) - barOffset -
								barDelta,
						0,
						16704405);
				drawOutlinedString(g, messages[altMessageIndex],
						(screenWidth - messages[altMessageIndex].length() * temp) >> 1,
						screenHeight + cursorImage.getHeight() - 10 - 4 - barOffset - barDelta, 0,
						16704405);
				if (phaseM < 3) {
					if (phaseM == 0 || phaseM == 1)
						phaseM = 0;
					if (phaseM == 2) {
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				break;
			}
			case 102:
				g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				helpTextMenu.paint(g);
				break;
			case 103:
				g.setColor(backgroundColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(pureYellowColor);
				if (levelMenu != null)
					levelMenu.paint(g);
				break;
			default:
				break;
		}

		// The fade grid is drawn last so it covers every screen.
		if (!fadeDone) {
			drawFade(g);
		}
	}

	/**
	 * Returns the position of the first actor whose kind equals id, or -1. list == 0 searches
	 * actorList; any other value searches actors.
	 */
	public int indexOfById(int id, int list) {
		FixedVector searched = actors;
		if (list == 0) {
			searched = actorList;
		}
		for (int i = 0; i < searched.size(); i++) {
			if (id == ((Role) searched.getById(i)).kind) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the first actor named name. opt 0 returns its type and 1 its kind; any other opt, or
	 * no match, gives -1.
	 */
	public int idLookup(String name, int opt) {
		for (int i = 0; i < actors.size(); i++) {
			if (name.compareTo(((Role) actors.getById(i)).name) == 0) {
				if (opt == 0) {
					return ((Role) actors.getById(i)).type;
				}
				if (opt == 1) {
					return ((Role) actors.getById(i)).kind;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets the current player's facing to direction and steps the hero, running a cell's script on entry.
	 */
	public void setDirection(int direction) {
		// For up and left, the probe point moves 4 pixels toward the top-left of the hero's
		// centre.
		int inset = 0;
		if (direction == 3 || direction == 2) {
			inset = 4;
		}
		int cell = cellIndex(players[currentPlayer].posX + players[currentPlayer].offsetX
				+ (players[currentPlayer].hitWidth >> 1) - inset,
				players[currentPlayer].posY + players[currentPlayer].offsetY
						+ (players[currentPlayer].hitHeight >> 1) - inset);
		int script = getMapIndex(cell);
		// run the script of a newly entered cell
		if (script != -1 && lastTile != cell && scriptState == 5) {
			loadScript(gameResources, "/" + commandNames[script]);
			scriptState = 3;
		}
		lastTile = cell;
		players[currentPlayer].facing = direction;
		pendingAction = 0;
		stepHero(currentPlayer, players[currentPlayer].pose);
		actionCount++;
	}








    static final String[] SOUND_MENU = { "音效" };
    static final String[] TOGGLE_MENU = { "开", "关" };




    /** 当前地图屏幕偏移 */



    /** 当前地图列数 */

    /** 当前地图行数 */












    static String[] talkLines;



    /** 检测寻路方法。 */
    public boolean moveUnit(Role actor) {

        // Types 0 and 1 are the two heroes; only they carry the per-move state (blockedCell,
        // frontUnitId, frontKind) that is reset here before each probe.
        if (actor.type == 0 || actor.type == 1) {
            // Only the heroes reset these fields before a probe.
            actor.sliding = false;
            blockedCell = -1;
            actor.frontKind = -1;
            actor.onExit = false;
            frontUnitId = -1;

        }
        // Each probe looks one tile ahead.
        final int step = 16;
        blocked = true;
        // The cell tested is the one holding the centre of the actor's hit box after a one-tile
        // move.
        int probeX = actor.posX + actor.offsetX;
        int probeY = actor.posY + actor.offsetY;
        int nextX = actor.posX + actor.offsetX;
        int nextY = actor.posY + actor.offsetY;
        int targetCell = 0;
        switch (actor.pose) {
        case 1:
            probeY += step;
            nextY += step;
            targetCell = cellIndex(probeX + actor.hitWidth / 2, probeY
                    + actor.hitHeight / 2);
            // The blocked cell is recorded only for the heroes, for the '5' key to use.
            if (!isPassable(targetCell)) {
                if (actor.type == 0 || actor.type == 1)
                    blockedCell = targetCell;
                blocked = true;
                return false;
            }
            break;
        case 2:
            probeX -= step;
            nextX -= step;
            targetCell = cellIndex(probeX + actor.hitWidth / 2, probeY
                    + actor.hitHeight / 2);
            if (!isPassable(targetCell)) {
                if (actor.type == 0 || actor.type == 1)
                    blockedCell = targetCell;
                blocked = true;
                return false;
            }
            break;
        case 3:
            probeY -= step;
            nextY -= step;
            targetCell = cellIndex(probeX + actor.hitWidth / 2, probeY
                    + actor.hitHeight / 2);

            if (!isPassable(targetCell)) {
                if (actor.type == 0 || actor.type == 1)
                    blockedCell = targetCell;
                blocked = true;
                return false;
            }
            break;
        case 4:
            probeX += step;
            nextX += step;
            targetCell = cellIndex(probeX + actor.hitWidth / 2, probeY
                    + actor.hitHeight / 2);
            if (!isPassable(targetCell)) {
                if (actor.type == 0 || actor.type == 1)
                    blockedCell = targetCell;
                blocked = true;
                return false;
            }
            break;
        }
        // Edge check in pixels: with 20 columns, an x of 320 or more is off the map.
        if (((nextX < 0) || (nextY < 0)
                || ((nextX >= (mapCols << 4)) || (nextY >= (mapRows << 4))))) {
            if (actor.type == 0 || actor.type == 1)
                frontUnitId = -1;
            blocked = true;
            return false;
        } else {
            // (targetCell << 1) + 4 is the first byte of the target cell: two bytes per cell after a
            // 4-byte header, so cell 10 reads byte 24.
            if (!actor.flying
                    && (this.mapData[((targetCell << 1) + 4)] == 61
                            || this.mapData[((targetCell << 1) + 4)] == 62
                            || this.mapData[((targetCell << 1) + 4)] == 63
                            || this.mapData[((targetCell << 1) + 4)] == 77
                            || this.mapData[((targetCell << 1) + 4)] == 78
                            || this.mapData[((targetCell << 1) + 4)] == 79
                            || this.mapData[((targetCell << 1) + 4)] == 93
                            || this.mapData[((targetCell << 1) + 4)] == 94 || this.mapData[((targetCell << 1) + 4)] == 95)) {
                // A hero who is not pulling may step onto these tiles but is marked dead and
                // hit; every other mover is refused.
                if (!pullHeld && actor.type <= 1) {
                    if (actor.type == 0 || actor.type == 1) {
                        actor.dead = true;
                        actor.setHit(true, maxLives);

                    }
                    return true;
                } else
                    return false;

            }

            // 这些地块会强制改变移动方向
            if ((this.mapData[((targetCell << 1) + 4)] == 91
                    || this.mapData[((targetCell << 1) + 4)] == 90
                    || this.mapData[((targetCell << 1) + 4)] == 89
                    || this.mapData[((targetCell << 1) + 4)] == 74 || this.mapData[((targetCell << 1) + 4)] == 73)) {
                // Slide tiles: 91 keeps the current direction, 90 sends the hero up, 89 down, 74
                // left and 73 right. A hero holding '5' is refused, and any other mover is always
                // refused.
                if (actor.type == 0 || actor.type == 1) {
                    if (pullHeld) {
                        return false;
                    }
                    actor.sliding = true;
                    actor.frameTick = 4;
                    actor.slideDir = actor.pose;
                    if (this.mapData[((targetCell << 1) + 4)] == 90)
                        actor.slideDir = 3;
                    else if (this.mapData[((targetCell << 1) + 4)] == 89)
                        actor.slideDir = 1;
                    else if (this.mapData[((targetCell << 1) + 4)] == 74)
                        actor.slideDir = 2;
                    else if (this.mapData[((targetCell << 1) + 4)] == 73)
                        actor.slideDir = 4;
                } else {
                    return false;
                }
            }

            boolean cellFree = true;
            for (int i = 0; i < actors.size(); i++) {
                Role other = (Role) actors.getById(i);
                // Indices 0 and 1 are always tested even after a hit; other units drop out once
                // inParty is set.
                if (!other.inParty || i <= 1) {
                    // && binds tighter than ||. The test covers any other actor that is on screen,
                    // and when the mover is an enemy (kind 15, 16, 17 or 22) it covers every
                    // listed actor, the mover included.
                    if (!other.equals(actor)
                            && isOnScreen((Role) actors.getById(i))
                            || actor.kind == 15 || actor.kind == 16
                            || actor.kind == 17 || actor.kind == 22) {
                        int otherCell = cellIndex(other.offsetX + other.posX
                                + (other.hitWidth >> 1), other.offsetY
                                + other.posY + (other.hitHeight >> 1));
                        if (targetCell == otherCell) {
                            cellFree = false;
                            blocked = false;

                        }

                        if (cellFree)
                            continue;
                        if (actor.equals(players[currentPlayer])) {

                            frontUnitId = other.type;
                            actor.frontKind = other.kind;
                            // master is the first actor whose type equals the occupant's type, so
                            // with duplicate types it may not be the occupant itself.
                            Role master = findUnit(frontUnitId, 0);
                            // All unit interactions for the hero are gated on scriptState 5; in any
                            // other script state an occupied cell simply blocks (return false below).
                            if (master != null && scriptState == 5) {
                                // Switch kinds 28 to 33 map to index 0 to 5, which switchDoor uses
                                // to pair this door slot with the one 1, 2 or 3 places after or
                                // before it.
                                if ((master.kind == 28
                                        || master.kind == 29
                                        || master.kind == 30
                                        || master.kind == 31
                                        || master.kind == 32 || master.kind == 33)
                                        && !pullHeld) {
                                    int index = 0;
                                    if (master.kind == 28)
                                        index = 0;
                                    else if (master.kind == 29)
                                        index = 1;
                                    else if (master.kind == 30)
                                        index = 2;
                                    else if (master.kind == 31)
                                        index = 3;
                                    else if (master.kind == 32)
                                        index = 4;
                                    else if (master.kind == 33)
                                        index = 5;
                                    master.setOppositePose(master.pose);
                                    switchDoor(master.targetIndex, index);
                                    return true;

                                }
                                // Skill units need a non-null scriptPath. Kinds 25 and 26 teach
                                // only player 1, kinds 23 and 24 only player 0; the wrong hero
                                // gets a message and is then blocked by the final return false.
                                if (master.kind == 26
                                        && master.scriptPath != null) {
                                    if (currentPlayer == 1) {
                                        hasFireSkill = true;
                                        removeFrontUnit();
                                        enterScene(
                                                "按数字键3可以使用火咒，看见前边挡路的蜘蛛网了没？试试吧",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (master.kind == 25
                                        && master.scriptPath != null) {
                                    if (currentPlayer == 1) {
                                        hasMorphSkill = true;
                                        removeFrontUnit();
                                        enterScene(
                                                "按数字键1可以使用变形术，不能把自己变形- -！",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (master.kind == 24
                                        && master.scriptPath != null) {
                                    if (currentPlayer == 0) {
                                        hasFangSkill = true;
                                        removeFrontUnit();
                                        enterScene(
                                                "按数字键3可以使用技能光牙，虽然不具备攻击力但运用得好可以打开远程的机关",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (master.kind == 23
                                        && master.scriptPath != null) {
                                    if (currentPlayer == 0) {
                                        hasDigSkill = true;
                                        removeFrontUnit();
                                        enterScene("按数字键1可以使用技能土爪，可以破坏掉水晶",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else {
                                    // Kind 20 is walkable and sets the hero's onExit,
                                    // restarting completeTicks at 0.
                                    if (master.kind == 20) {

                                        completeTicks = 0;
                                        actor.onExit = true;
                                        return true;

                                    }
                                    // Kinds 18 and 19 can be walked through unless '5' is held.
                                    if ((master.kind == 18 || master.kind == 19)
                                            && !pullHeld) {
                                        return true;
                                    }
                                    // Touching kind 15, 16 or 17 hurts the hero and blocks the
                                    // move.
                                    if ((master.kind == 15
                                            || master.kind == 16 || master.kind == 17)
                                            && !actor.beingHit) {
                                        actor.setHit(true, maxLives);
                                        return false;
                                    }
                                    // Kinds 10 to 13 block unless they are in pose 1.
                                    if (master.kind == 12
                                            || master.kind == 13) {
                                        return master.pose == 1;
                                    }
                                    if (master.kind == 10
                                            || master.kind == 11) {
                                        return master.pose == 1;
                                    }
                                    // Kinds 7, 8 and 14 are passable in pose 1; in any other pose
                                    // they hurt the hero and block.
                                    if ((master.kind == 7
                                            || master.kind == 8 || master.kind == 14)
                                            && !pullHeld) {
                                        if (master.pose == 1)
                                            return true;
                                        if (!actor.beingHit)
                                            actor.setHit(true, maxLives);
                                        return false;
                                    }
                                    // Kind 6 toggles the hero's onPlate flag; plateId keeps the
                                    // kind-6 unit's type so the door can be cycled back later by
                                    // findUnit(plateId, 0).
                                    if (master.kind == 6 && !pullHeld) {
                                        master.setOppositePose(master.pose);
                                        if (actor.onPlate) {
                                            actor.onPlate = false;
                                            cycleDoor(master.targetIndex);
                                            return true;
                                        }
                                        actor.onPlate = true;
                                        actor.plateId = master.type;
                                        cycleDoor(master.targetIndex);
                                        return true;
                                    }
                                    // Kind 4 makes the hero slide in that unit's pose.
                                    if (master.kind == 4) {
                                        actor.sliding = true;
                                        actor.frameTick = 4;
                                        actor.slideDir = master.pose;
                                        return true;
                                    }
                                    // 推动可移动的单位
                                    if (master.active && currentPlayer == 0) {
                                        int mode = players[currentPlayer].animMode;
                                        if (mode == 0
                                                && !players[currentPlayer].flying) {
                                            // While pullHeld is set, the push is recorded (moveDir,
                                            // movedUnitId) instead of moving the unit.
                                            if (pullHeld) {
                                                if (master.onPlate) {
                                                    master.onPlate = false;
                                                    cycleDoor(findUnit(
                                                            master.plateId, 0).targetIndex);
                                                }
                                                players[currentPlayer]
                                                        .setOppositePose(players[currentPlayer].pose);
                                                moveDir = players[currentPlayer].pose;
                                                movedUnitId = frontUnitId;
                                                players[currentPlayer]
                                                        .setOppositePose(players[currentPlayer].pose);
                                                return true;
                                            }
                                            // The box takes the hero's pose, and if it can move
                                            // the hero enters push mode 2. The method still
                                            // returns false below, so the caller does not start a
                                            // walk; mode 2 moves both.
                                            master.setPose(players[currentPlayer].pose);
                                            if (tryPushUnit(findUnit(frontUnitId, 0))) {
                                                movedUnitId = frontUnitId;
                                                players[currentPlayer].setAnimMode(2);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!actor.equals(players[currentPlayer])
                                && (actor.kind == 15 || actor.kind == 16
                                        || actor.kind == 17 || actor.kind == 22)) {
                            // Enemy movers (kinds 15, 16, 17, 22) hit a hero that is not already
                            // being hit; against other units only a kind-6 unit with a scriptPath
                            // reacts.
                            if ((other.type != 0 && other.type != 1)
                                    || other.beingHit) {
                                if (other.kind == 6
                                        && other.scriptPath != null) {
                                    actor.onPlate = true;
                                    actor.plateId = other.type;
                                    cycleDoor(other.targetIndex);
                                    return true;
                                }
                            } else {
                                other.setHit(true, maxLives);
                            }
                        }
                        // Any other occupied cell blocks.
                        return false;
                    }
                }
            }
            // Reached only when no unit occupies the target cell; this undoes a kind-6 onPlate
            // state when the hero leaves it.
            if ((actor.kind == 0 || actor.kind == 1)) {
                if (actor.onPlate
                        && (upHeld || downHeld || leftHeld
                                || rightHeld)) {
                    actor.onPlate = false;
                    findUnit(actor.plateId, 0).setOppositePose(
                            findUnit(actor.plateId, 0).pose);
                    cycleDoor(findUnit(actor.plateId, 0).targetIndex);
                } else if (actor.onPlate && this.pullHeld && pulling) {
                    // When a hero standing on a plate pulls, the plate passes to the pulled unit.
                    actor.onPlate = false;
                    findUnit(movedUnitId, 0).onPlate = true;
                    findUnit(movedUnitId, 0).plateId = actor.plateId;

                } else if (actor.animMode == 3
                        && movedUnitId > 0
                        && findUnit(movedUnitId, 0).onPlate
                        && findUnit(movedUnitId, 0).plateId > 0) {
                    findUnit(movedUnitId, 0).onPlate = false;

                    findUnit(actor.plateId, 0).setOppositePose(
                            findUnit(actor.plateId, 0).pose);
                    cycleDoor(findUnit(actor.plateId, 0).targetIndex);
                }
                // Any successful step clears the dead flag.
                if (actor.dead)
                    actor.dead = false;
            } else {

                // A non-hero mover leaving a plate releases it and cycles its door.
                if (actor.onPlate) {
                    actor.onPlate = false;
                    cycleDoor(findUnit(actor.plateId, 0).targetIndex);
                    return true;
                }

            }
            return true;
        }

    }

    /**
     * Returns true if the pushed unit can enter the next cell in its pose. Unlike tryMove, a
     * pushed unit never enters the special tiles, and blockedCell is set even when the cell is
     * passable.
     */
    public boolean tryPushUnit(Role box) {
        if (box.type == 0 || box.type == 1) {
            blockedCell = -1;
        }
        final int step = 16;
        // Starts false, unlike in moveUnit, and is set true only by an impassable cell.
        blocked = false;
        int probeX = box.posX + box.offsetX;
        int probeY = box.posY + box.offsetY;
        int nextX = box.posX + box.offsetX;
        int nextY = box.posY + box.offsetY;
        int targetCell = 0;
        switch (box.pose) {
        case 1:
            probeY += step;
            nextY += step;
            targetCell = cellIndex(probeX + box.hitWidth / 2, probeY + box.hitHeight
                    / 2);
            if (box.type == 0 || box.type == 1)
                blockedCell = targetCell;
            if (!isPassable(targetCell)) {
                blocked = true;
                return false;
            }
            break;
        case 2:
            probeX -= step;
            nextX -= step;
            targetCell = cellIndex(probeX + box.hitWidth / 2, probeY + box.hitHeight
                    / 2);
            if (box.type == 0 || box.type == 1)
                blockedCell = targetCell;
            if (!isPassable(targetCell)) {
                blocked = true;
                return false;
            }
            break;
        case 3:
            probeY -= step;
            nextY -= step;
            targetCell = cellIndex(probeX + box.hitWidth / 2, probeY + box.hitHeight
                    / 2);

            if (box.type == 0 || box.type == 1)
                blockedCell = targetCell;
            if (!isPassable(targetCell)) {
                blocked = true;
                return false;
            }
            break;
        case 4:
            probeX += step;
            nextX += step;
            targetCell = cellIndex(probeX + box.hitWidth / 2, probeY + box.hitHeight
                    / 2);

            if (box.type == 0 || box.type == 1)
                blockedCell = targetCell;
            if (!isPassable(targetCell)) {
                blocked = true;
                return false;
            }
            break;
        }
        if (((nextX < 0) || (nextY < 0)
                || ((nextX >= (mapCols << 4)) || (nextY >= (mapRows << 4)))))
            return false;
        else {
            if ((this.mapData[((targetCell << 1) + 4)] == 61
                    || this.mapData[((targetCell << 1) + 4)] == 62
                    || this.mapData[((targetCell << 1) + 4)] == 63
                    || this.mapData[((targetCell << 1) + 4)] == 77
                    || this.mapData[((targetCell << 1) + 4)] == 78
                    || this.mapData[((targetCell << 1) + 4)] == 79
                    || this.mapData[((targetCell << 1) + 4)] == 93
                    || this.mapData[((targetCell << 1) + 4)] == 94 || this.mapData[((targetCell << 1) + 4)] == 95)) {
                return false;

            }
            if ((this.mapData[((targetCell << 1) + 4)] == 91
                    || this.mapData[((targetCell << 1) + 4)] == 90
                    || this.mapData[((targetCell << 1) + 4)] == 89
                    || this.mapData[((targetCell << 1) + 4)] == 74 || this.mapData[((targetCell << 1) + 4)] == 73)) {
                return false;

            }

            boolean cellFree = true;
            for (int i = 0; i < actors.size(); i++) {
                Role other = (Role) actors.getById(i);

                // Only other actors on screen are tested.
                if (other.equals(box)
                        || !isOnScreen((Role) actors.getById(i)))
                    continue;
                int otherCell = cellIndex(other.offsetX + other.posX
                        + (other.hitWidth >> 1), other.offsetY
                        + other.posY + (other.hitHeight >> 1));
                if (targetCell == otherCell) {
                    cellFree = false;

                }
                if (cellFree)
                    continue;
                else {
                    Role master = findUnit(other.type, 0);
                    if (master != null) {
                        // A pushed box that reaches a switch or a plate triggers it, as a hero
                        // would.
                        if ((master.kind == 28
                                || master.kind == 29
                                || master.kind == 30
                                || master.kind == 31
                                || master.kind == 32 || master.kind == 33)
                                && !pullHeld) {
                            int switchIndex = 0;
                            if (master.kind == 28)
                                switchIndex = 0;
                            else if (master.kind == 29)
                                switchIndex = 1;
                            else if (master.kind == 30)
                                switchIndex = 2;
                            else if (master.kind == 31)
                                switchIndex = 3;
                            else if (master.kind == 32)
                                switchIndex = 4;
                            else if (master.kind == 33)
                                switchIndex = 5;

                            master.setOppositePose(master.pose);
                            switchDoor(master.targetIndex, switchIndex);
                            return true;
                        } else if ((master.kind == 6)) {
                            // Pushing onto a kind-6 unit moves the onPlate state to the pushed
                            // unit, with plateId holding the kind-6 unit's type.
                            box.onPlate = true;
                            box.plateId = master.type;
                            cycleDoor(master.targetIndex);
                            return true;
                        }

                    }
                    // Any other occupant blocks the box.
                    return false;
                }
            }

            // When any of upHeld to rightHeld is set, the onPlate state moves from the pushed unit back
            // to the hero; plateId -1 marks the pushed unit as holding none.
            if (box.onPlate && (upHeld || downHeld || leftHeld || rightHeld)) {
                box.onPlate = false;
                players[currentPlayer].onPlate = true;
                players[currentPlayer].plateId = box.plateId;
                box.plateId = -1;
            } else if (players[currentPlayer].onPlate
                    && (upHeld || downHeld || leftHeld || rightHeld)) {
                players[currentPlayer].onPlate = false;

                findUnit(players[currentPlayer].plateId, 0).setOppositePose(
                        findUnit(players[currentPlayer].plateId, 0).pose);
                cycleDoor(findUnit(players[currentPlayer].plateId, 0).targetIndex);
            }
            return true;
        }
    }

    /**
     * soundLabels[0] is overwritten with the colon form, so a later initSettingsMenu starts from
     * that text.
     */
    public void updateSoundLabel() {
        String label = TOGGLE_MENU[0];
        if (flags[0] == 0)
            label = TOGGLE_MENU[1];
        soundLabels[0] = "音效：";
        settingsMenu.captions[0] = soundLabels[0] + label;
    }

    /**
     * The move test passes for about one value in probability, so with 1 it always passes. The
     * direction is abs(nextInt % 4) + 1, giving 1 to 4 about equally often. A probability of 0
     * throws.
     */
    public void randomWalk(Role actor, int probability) {
        int direction = 0; // no move
        if (random.nextInt() % probability == 0) {
            direction = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (direction) {
        case 1:
            actor.setPose(1);
            break;
        case 2:
            actor.setPose(2);
            break;
        case 3:
            actor.setPose(3);
            break;
        case 4:
            actor.setPose(4);
            break;
        default:
            break;
        }
    }

    /**
     * Invisible actors neither move nor advance their animation.
     */
    public void stepUnit(Role actor, byte pose) {
        if (!actor.visible)
            return;
        switch (pose) {
        case 1:
            actor.posY += actor.moveStep;
            break;
        case 2:
            actor.posX -= actor.moveStep;
            break;
        case 3:
            actor.posY -= actor.moveStep;
            break;
        case 4:
            actor.posX += actor.moveStep;
            break;
        default:
            break;
        }
        actor.frameTick++;
    }

    /**
     * A cell is blocked when its ground byte is 0 or any of its bytes is negative. An index
     * outside mapData throws inside the try, and the cell then counts as passable.
     */
    public boolean isPassable(int idx) {
        try {
            if (this.mapData[((idx << 1) + 4)] == 0)
                return false;
            for (int i = 0; i < bytesPerCell; ++i) {
                if (mapData[(idx << 1) + i + 4] < 0)
                    return false;

            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Row-major index. Example: point (40, 20) with 16-pixel tiles and 20 columns is row 1, column
     * 2, cell 22.
     */
    public int cellIndex(int posX, int posY) {
        return (((posY / tileHeight) * mapCols) + (posX / tileWidth));

    }

    /**
     * True when the actor's sprite box overlaps the view rectangle that starts at (|scrollX|,
     * |scrollY|).
     */
    public boolean isOnScreen(Role actor) {

        if (((actor.posX + actor.spriteWidth) > Math.abs(scrollX))
                && ((actor.posY + actor.spriteHeight) > Math.abs(scrollY))
                && ((actor.posX) < Math.abs(scrollX) + Painter.screenWidth)
                && ((actor.posY) < Math.abs(scrollY) + Painter.screenHeight)) {
            return true;

        }

        return false;
    }

    /**
     * True when the hero's centre is at or past the middle of the screen in the direction of
     * travel, so stepHero tries to scroll instead. Example: on a 240-pixel screen, moving right
     * with centre x 130 gives true. Poses other than 1 to 4 give true.
     */
    public boolean isNearScreenEdge(int type, int pose) {
        int cX = players[type].scrollX + players[type].spriteWidth / 2;
        int cY = players[type].scrollY + players[type].spriteHeight / 2;
        int wscaled = Painter.screenWidth / 2;
        int hscaled = Painter.screenHeight / 2;
        if (pose == 4) {
            if (cX < wscaled)
                return false;
            return true;
        } else if (pose == 2) {
            if (cX > wscaled)
                return false;
            return true;
        } else if (pose == 1) {
            if (cY < hscaled)
                return false;
            return true;
        } else if (pose == 3) {
            if (cY > hscaled)
                return false;
            return true;
        }
        return true;
    }

    /**
     * Any exception, such as an index error, gives null.
     */
    public Role findUnit(int key, int mode) {
        try {
            int index = findUnitIndex(key, mode);
            if (index < 0)
                return null;
            return (Role) actors.getById(index);
        } catch (Exception e) {
            return null;
        }
    }

    /** mode 为 0 时按 type 查找，为 1 时按 kind 查找。 */
    public int findUnitIndex(int key, int mode) {
        // The first match in actors wins.
        for (int i = 0; i < actors.size(); i++) {
            if (mode == 0 && ((Role) actors.getById(i)).type == key)
                return i;
            if (mode == 1 && ((Role) actors.getById(i)).kind == key)
                return i;
        }

        return -1;
    }

    /**
     * Scrolls the view by step in the given direction unless the map edge has been reached, and
     * returns whether it scrolled. Example for pose 1: with 30 rows (480 pixels), a 320-pixel
     * screen and step 2, scrolling continues while scrollY is above -160.
     */
    public boolean scrollMap(int pose, int step) {
        switch (pose) {
        case 1:
            if (scrollY - step > Painter.screenHeight - mapRows * tileHeight
                    - step) {
                scrollY -= step;
                return true;
            }
            return false;
        case 2:
            if (scrollX < 0) {
                scrollX += step;
                return true;
            }
            return false;
        case 3:
            if (scrollY < 0) {
                scrollY += step;
                return true;
            }
            return false;

        case 4:
            if (scrollX - step > Painter.screenWidth - (mapCols << 4) - step) {
                scrollX -= step;
                return true;
            }
            return false;
        default:
            // Other poses count as scrolled.
            return true;
        }
    }

    private void stepHero(int type, int pose) {

        // The walk frame advances on every other tick only, and not while sliding or in screen
        // state 9.
        if ((animTick % 2) != 0 && !players[type].sliding
                && screenState != 9)
            players[type].frameTick++;

        // Near the middle of the screen the map scrolls and the hero's position shifts with it. At
        // a map edge, or away from the middle, clampMove moves the hero within the screen.
        if (isNearScreenEdge(type, pose)) {
            if (scrollMap(pose, players[type].moveStep)) {
                players[type].shiftPosition(pose);
            } else
                players[type].clampMove(pose, 0, 0, Painter.screenWidth,
                        Painter.screenHeight);
        } else
            players[type].clampMove(pose, 0, 0, Painter.screenWidth,
                    Painter.screenHeight);

    }

    /**
     * Places a hero at tile (eventX, eventY) with fresh state and the view at 0. It then calls
     * stepHero right and then down once per moveStep of each loop range, recording each position
     * in positionHistory.
     */
    public void placeHero(int type, int eventX, int eventY) {
        mapWidth = eventX;
        mapHeight = eventY;
        playerDirection = players[type].pose;
        resetPlayer(type);
        scrollY = scrollX = 0;
        players[type].resetState();
        players[type].active = false;
        for (int i = players[type].posX; i < eventX << 4; i += players[type].moveStep) {
            stepHero(type, 4);
            recordPosition(type);
        }
        for (int i = players[type].posY; i < eventY << 4; i += players[type].moveStep) {
            stepHero(type, 1);
            recordPosition(type);
        }

    }

    /**
     * Opens the talk box for the speaker head with body wrapped into lines. keyPressed state 12
     * pages through them two at a time, and paint looks up the speaker's portrait by name.
     */
    public void startTalk(String head, String body, int newFigure) {
        dialogStart = 0;
        currentName = head;
        idLookup(currentName, 0);
        // Talk text is wrapped 75 pixels narrower than Painter.screenWidth.
        talkLines = wrapText(body, Painter.screenWidth - 75);
        // screenState is already 12 when setScriptState(4) runs.
        screenState = 12;
        setScriptState(4);
    }


	/**
	 * Holds only actors created with inParty set. Script commands with a relative index count from
	 * its last entry, so its size decides which actor they reach.
	 */



    


    static Image[] iconCache = new Image[3];






	public int shakeTime;

	public static int loadCount = 0;

    /**
     * Opens text scene state 14 with text wrapped to 170 pixels. The previous state is kept for
     * the return, and the script waits in state 4 until keyPressed closes the scene. duration is
     * stored in startX2.
     */
    public void enterScene(String text, int duration) {
        busy = true;
        frameMillis = 50;
        revealWidth = 0;
        sceneLineIndex = 0;

        previousState = screenState;
        startX2 = duration; //将参数赋值给对应字段
        introTimer2 = 0;
        flagB = false;

        sceneLines = wrapText(text, 170);//将字符串按照宽度分行
        busy = false;

        screenState = 14;
        setScriptState(4);
    }

    /**
      * 移动精灵
      */
     public void moveSprite(int dir, int step) {
         spriteX = dir;
         spriteY = 0;
         int speed = findUnit(moveSpriteId,0).moveStep;
         if (moveSpriteId != 0) {
			findUnit(moveSpriteId,0).pose = (byte) dir;
         }
         //角色移动起来按照step给定的步骤行走
         moveLimit = step * (tileWidth / speed) - 1;
         actionBlocked = true;

         setScriptState(4);
     }

    /**
     * Releases the stage's images, map and script. Mode 0 also rewinds the music and reloads the
     * title. Mode 1 only releases and sets introPlayed, so the next loadGame does not restart the
     * music. Other modes do nothing.
     */
    public void disposeAll(int mode) {
        if (mode == 0 || mode == 1) {
            loadedArchive = " ";

            tileImages = null;
            commandNames = null;
            pauseMenu = null;
            dialogText = null;

            clearImageCache();
            mapData = null;
            cursorSprite = null;
            backBuffer = null;
            lineImage = null;
            statusBar = null;
            potionIcon = null;
            digitImages = null;
            avatars[1] = avatars[0] = null;
            skillIcons[0][1] = skillIcons[0][0] = skillIcons[1][1] = skillIcons[1][0] = null;
            for (int j = 0; j < shotImages.length; j++) {
                shotImages[j] = null;
            }
            lifeIcon = null;
            cursorImage = null;
            // These are the portrait slots that loadGameImages and addSprite fill.
            portraits[0] = portraits[1] = portraits[2] = portraits[21] = portraits[27] = portraits[34] = null;
            System.gc();

            scriptLines.clear();
            scriptLineIndex = -1;
            loadCount = 0;

            if (mode == 0) {
                if (bgMusic != null) {
                    bgMusic.rewind();
                }

                introPlayed = false;
                loadGameImages();
            } else {
                introPlayed = true;
            }
        }
    }

    public Role addSprite(int actorType, int facing, int tileX, int tileY,
                            boolean inParty, boolean active, String tag1,
                            String tag2) {
        // Incremented before the Role is built, so this sprite's id equals lastSpriteId. addDoor
        // and saveDoorPos record that value right after the spawn.
        lastSpriteId++;
        // Script state 4 is held while the actor lists change and is released to 3 at the end. removeDoor
        // uses the same bracket.
        setScriptState(4);
        Role actor = new Role(actorType, lastSpriteId);
        actor.setPose(facing);
        actor.visible = true;
        actor.inParty = inParty;
        actor.active = active;
        actor.scriptPath = tag1;
        actor.deathPath = tag2;

        // Tile coordinates become pixels.
        actor.posX = tileX * tileWidth;
        actor.posY = tileY * tileHeight;
        // Portraits for these types load from "/tx<type>.i" into the slot with the same index.
        if ( (actorType == 2) || (actorType == 21) || (actorType == 27) ||
             (actorType == 34)) {
            portraits[actorType] = commonArchive.getImage("/tx" + actorType + ".i");
        }
        // A negative depthOffset lowers the actor's sort key in paint, so it is drawn before
        // actors whose lower edge is level with its own.
        if (actorType == 7 || actorType == 10) {
            actor.depthOffset = -2;
        } else if (actorType == 20) {
            actor.depthOffset = -40;
        } else if ( (actorType == 6) || (actorType == 3) || (actorType == 9) ||
                   (actorType == 28) || (actorType == 29) || (actorType == 30) ||
                   (actorType == 31) || (actorType == 32) || (actorType == 33)) {
            // Door-like types take the next targetIndex in spawn order.
            actor.depthOffset = -2;
            actor.targetIndex = doorCount;
            doorCount++;
        } else if ( (actorType == 11) || (actorType == 14)) {
            actor.posX -= actor.offsetX;
            actor.posY -= actor.offsetY;
        }
        // Party heroes 1 and 2 raise R1 or R2 from 0 to 1, and finishLoading later moves 1 to 2.
        if (inParty) {
            if (actorType == 1) {
                if (valueOfName("R1") == 0) {
                    setVariable("R1", 1);
                }
            } else if (actorType == 2) {
                if (valueOfName("R2") == 0) {
                    setVariable("R2", 1);
                }
            }
        }
        actor.setPose(facing);
        actors.add(actor);
		if(actor.inParty) {
			actorList.add(actor);
		}
        setScriptState(3);
        return actor;
    }

    /**
     * Toggles the door in slot doorId. A kind-4 unit instead turns its pose 3, 2, 1, 4 and back to
     * 3.
     */
    public void cycleDoor(int doorId) {
        if (findUnit(doorIds[doorId], 0).kind != 4) {
			findUnit(doorIds[doorId],0).setOppositePose(
					findUnit(doorIds[doorId],0).pose);
        } else {
			byte facing = findUnit(doorIds[doorId],0).pose;
            if (facing == 3) {
				findUnit(doorIds[doorId],0).setPose(2);
            } else if (facing == 2) {
				findUnit(doorIds[doorId],0).setPose(1);
            } else if (facing == 1) {
				findUnit(doorIds[doorId],0).setPose(4);
            } else if (facing == 4) {
				findUnit(doorIds[doorId],0).setPose(3);
            }
        }
    }

    /**
     * 门动画
     */
    public void switchDoor(int i, int j) {
        // Toggles slot i and a partner slot chosen by j: i + 1, i + 2 or i + 3 for j 0 to 2, and i
        // - 1, i - 2 or i - 3 for j 3 to 5. Example: i 4 and j 4 toggle slots 4 and 2.
        switch (j) {
            case 0:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 1],0).setOppositePose(
                        findUnit(doorIds[i + 1],0).pose);

                break;
            case 1:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 2],0).setOppositePose(
                        findUnit(doorIds[i + 2],0).pose);

                break;
            case 2:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 3],0).setOppositePose(
                        findUnit(doorIds[i + 3],0).pose);

                break;
            case 3:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 1],0).setOppositePose(
                        findUnit(doorIds[i - 1],0).pose);

                break;
            case 4:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 2],0).setOppositePose(
                        findUnit(doorIds[i - 2],0).pose);

                break;
            case 5:
                findUnit(doorIds[i],0).setOppositePose(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 3],0).setOppositePose(
                        findUnit(doorIds[i - 3],0).pose);

                break;
        }
    }

    void saveDoorPos(int i) {
        doorPos[i] = lastSpriteId;
    }

    void addDoor(int i) {
        // Slot i now names the most recent sprite, which cycleDoor and switchDoor find with
        // findUnit(doorIds[i], 0).
        doorIds[i] = lastSpriteId;
        System.out.println("adddoor[i]= " + doorIds[i]);
    }

    void removeDoor(int i) {
        setScriptState(4);
        // A slot value of 0 means no door, and a door already removed is skipped.
        if (doorIds[i] != 0) {
			if(findUnit(doorIds[i],0)!=null) {
				System.out.println("deldoor[i] == " + doorIds[i]);
				removeSpriteAt(doorIds[i], 0);
			}
        }
        setScriptState(3);
    }

    /**
     * 精灵移动位置
     */
    public void startPan(int offsetX, int offsetY, int speed) {
        panX = offsetX;
        panY = offsetY;
        panStep = speed;

        screenState = 15;
        setScriptState(4);
    }

    public void setMapCell(int layer, int col, int row, int value) {
        int cell = row * mapCols + col;
        // Two bytes per cell follow a 4-byte header, and layer picks which of the pair is written.
        // With mapCols 10, col 3, row 2 and layer 1, the cell index is 23 and the byte index is 23 * 2 + 1
        // + 4 = 51.
        mapData[cell * 2 + layer + 4] = (byte)value;
    }

    public void clearTile(int x, int y) {

        // Nulling the name stops getMapIndex from matching this cell, so its trigger no longer
        // fires.
        int i = getMapIndex(y * mapCols + x);
        if (i >= 0) {
            commandNames[i] = null;
        }
    }
    public void removeSpriteAt(int i, int j) {
        //Here we remove the actor
        int k = players[currentPlayer].animMode;
        if (k != 2) {
            frontUnitId = -1;
        }
        int l = 0;
        // j 0 searches by type and j 1 by kind.
        if (j == 0) {
            l = findUnitIndex(i, 0);
        }
        if (j == 1) {
            l = findUnitIndex(i, 1);
        }
        if (l >= 0) {
            actors.removeById(l);
        } else {
            return;
        }
    }

    public void addItem(int i, boolean flag) {
        // Out-of-range indices are ignored; when flag is set, the gained-item text is also shown.
        if (i < 0 || i >= itemCounts.length) {
            return;
        }
        itemCounts[i]++;
        if (flag) {
            enterScene(new StringBuffer("\u5f97\u5230\uff1a").append(
                    (itemNames[i])).toString(), 1000);
        }
    }

    public void removeItem(int i) {
        if (itemCounts[i] > 0) {
            itemCounts[i]--;
        }
    }
    /**
     * Enters loading state 9 with keys locked until finishLoading, command 'I', releases them.
     * needsRedraw makes the next frame redraw the whole map.
     */
    public void showText(String str) {
        busy = true;
        screenState = 9;

        if (players != null) {
            players[currentPlayer].facing = 1;
        }

        dialogText = str; //保存文字

        animTick = 0; //重置计数器
        needsRedraw = true;
    }
 /**
  * Ends loading: R1 and R2 values of 1 become 2, play starts in state 11 with a fresh fade, and
  * keys unlock.
  */
 public void finishLoading() {
        if (valueOfName("R1") == 1) {
            setVariable("R1", 2);
        }
        if (valueOfName("R2") == 1) {
            setVariable("R2", 2);
        }

        screenState = 11;

        resetFade(false);

        busy = false;
        System.out.println("loadFinish");
    }

    public void initVariables() {
        scriptLines = new FixedVector(90);

        for (int i = 0; i < variableValues.length; i++) {
            variableValues[i] = 0; //初始化将所有变量值定义为0
        }

        loadScript(commonArchive, "/var.s"); //读入脚本文件
        scriptState = 3;

        // loadScript leaves scriptState at 3. Script lines run until one of them (';' or '6') sets
        // scriptState to 5.
        while (scriptState != 5) {
            runScript();
        }
    }

    private void addLabel(String str) {
        scriptLines.add(str);
    }

    private void resetLoad() {
        setScriptState(5);
        scriptLines.clear(); //清除所有标签
        loadTotal = 0;
        System.gc();
    }

    private boolean loadScript(ResourceStore store, String file) {
        loadTotal = 0;
        if (store.findIndex(file) < 0) {
            store = commonArchive;
        }
        scriptState = 4;

        if (file == null) {
            return false;
        }
        if (file.trim().length() <= 0) {
            return false;
        }
        currentScript = file;
        // The appended '\r' terminates the last line.
        String strArray = store.getString(file)+'\r';
        int i = 0;
        int startNdx = 0;
        scriptLineIndex = 0;
        scriptLines.clear();
        for (; i < strArray.length(); i++) {
            if (strArray.charAt(i) == '\r') {
                String s = new String(strArray.substring(startNdx, i).trim());
                // startNdx stays on the '\r', which trim then removes from the next line along
                // with any '\n'.
                startNdx = i;
                if (s.trim().length() <= 0) {
                    continue;
                }
                // Example: lines starting "3", "<", "<", "I" set loadTotal to 3.
                if ( ( (s.charAt(0) == '4') || (s.charAt(0) == 'I')) &&
                    loadTotal == 0) {
                    loadTotal = scriptLines.size();
                }
                scriptLines.add(s);
            }
        }
        if (loadTotal == 0) {
            loadTotal = scriptLines.size();
        }
        scriptState = 3;
        return true;
    }

    /**
     * key must be one of variableNames; an unknown name gives index -1.
     */
    private void setVariable(String key, int val) {
        int i = indexOfName(key);
        variableValues[i] = val;
    }

    /**
     * Runs one script line. The first character picks the command, and the rest is a comma list
     * read by getField, getIntField and getBoolField, with field 1 as its first item.
     */
    public final void runCommand(String cmd) {
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return; //忽略标签
        }

        System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
        switch (cmd.charAt(0)) {
        // Example: "0 1,3,4" places hero 1 at tile (3, 4).
        case '0':
            placeHero(getIntField(cmd, 1),
                    getIntField(cmd, 2),
                    getIntField(cmd, 3));
            break;
        case '1':
            // Talk line: speaker, text and a number.
            startTalk(getField(cmd, 1), getField(cmd, 2),
                      getIntField(cmd, 3));
            break;
        case '2':
            // Disposal mode passed to disposeAll.
            disposeAll(getIntField(cmd, 1));
            break;
        case '3':
            // Fields: map file, tile image, stars flag and star mode. The stars are set first
            // because loadMap reads them.
            starsOn = getBoolField(cmd, 3);
            starMode = getIntField(cmd, 4);
            // Any star mode outside 1 to 2 becomes 1.
            if (starMode <= 0 || starMode > 2) {
                starMode = 1;
            }
            loadMap(getField(cmd, 1), getField(cmd, 2));
            break;
        case '4':
            // Text scene: text, duration, and a flag stored in flagB.
            int textArg = getIntField(cmd, 2); //文本跑马灯
            enterScene(getField(cmd, 1), textArg);
            flagB = getBoolField(cmd, 3);
            break;
        case '5':
            break;
        case '6':
            savedScene = currentArchive;
            // The load below sets scriptState to 4 and then 3 and resets scriptLineIndex to 0. The -1 after
            // it is meant to be advanced to the first line of the new script.
            scriptState = 5;
            loadScript(gameResources, getField(cmd, 1));
            scriptLineIndex = -1;
            break;
        case '7':
            break;
        case '8':
            // Assignment, as "8name=a op b" or "8name=value". Example: "8s=gs+3" sets s to gs plus
            // 3, and "8s=-5" finds '-' with an empty left operand worth 0, giving -5. Operators
            // are tried in list order, not by position.
            final String[] operations = {"+", "-", "*", "/", "%"};
            String expr = cmd.substring(1, cmd.length());
            int varIndex = indexOfName( getNthField(expr, 1, "=").
                                      trim()); // 左值
            int eqPos = expr.indexOf('=');
            int opPos = 0;
            int opIndex = -1;
            for (int i = 0; i < operations.length; i++) {
                opPos = expr.indexOf(operations[i]);
                if (opPos >= 0) {
                    opIndex = i;
                    break;
                }
            }
            if (opIndex >= 0) {
                String leftText = expr.substring(eqPos + 1, opPos).trim(); //第一个操作数
                String rightText = expr.substring(opPos + 1,
                                                    expr.length()).trim(); //第二个操作数

                int leftValue = 0;
                int rightValue = 0;

                // An operand whose variable value is 0 falls back to parsing the text as a number.
                leftValue = valueOfName(leftText);
                if (leftValue == 0) {
                    leftValue = parseIntSafe(leftText);
                }

                rightValue = valueOfName(rightText);
                if (rightValue == 0) {
                    rightValue = parseIntSafe(rightText);
                }

                int result = 0;
                switch (opIndex) {
                case 0: //add
                    result = leftValue + rightValue;
                    break;
                case 1: //subtract
                    result = leftValue - rightValue;
                    break;
                case 2: //multiply
                    result = leftValue * rightValue;
                    break;
                case 3: //divide
                    if (rightValue != 0) {
                        result = leftValue / rightValue;
                    } else {
                        System.out.println("cmd error!");
                    }
                    break;
                case 4: //modulus
                    // A zero divisor is handled as in divide.
                    if (rightValue != 0) {
                        result = leftValue % rightValue;
                    } else {
                        System.out.println("cmd error!");
                    }
                    break;
                default:
                    break;

                }
                setVariable(variableNames[varIndex], result);
                break;
            } else { //没有操作符
                String rightText = expr.substring(eqPos + 1, expr.length()).
                    trim();
                if (indexOfName(rightText) >= 0) {
                    setVariable(variableNames[varIndex], valueOfName(rightText));
                } else {
                    setVariable(variableNames[varIndex], parseIntSafe(rightText));
                }
                break;
            }

        case '9':
            // A true condition jumps to the label in field 2, and runScript then moves past the
            // label line. A false one with no label field skips to just after the next line
            // reading exactly "a".
            if(evaluateCondition(getField(cmd,1))) {
                selectLabel(getField(cmd,2));
            } else {
                if(getField(cmd,2).length()>0) {
                    break;
                }
                for (int i = scriptLineIndex; i < scriptLines.size(); i++) {
                    String s = (String) scriptLines.getById(i);
                    if (s.compareTo("a") != 0) {
                        scriptLineIndex++;
                    } else {
                        break;
                    }
                }
            }
            break;
        case ':':
            // Jumps to a label.
            selectLabel(getField(cmd, 1));
            break;
        case ';':
            // Ends the script, and play waits in state 5.
            scriptState = 5;
            scriptLineIndex = scriptLines.size();
            break;
        case '<':
            {
                // Spawn: kind, facing letter, tile x and y, party flag, active flag, then two
                // script paths.
                int kind = getIntField(cmd, 1);
                String facing = getField(cmd, 2);
                int tileX = getIntField(cmd, 3);
                int tileY = getIntField(cmd, 4);
                int dir = parseDirection(facing.toLowerCase());
                boolean inParty = getBoolField(cmd, 5);
                boolean active = getBoolField(cmd, 6);
                String tag1 = getField(cmd, 7);
                String tag2 = getField(cmd, 8);
                addSprite(kind, dir,
                          tileX,
                          tileY,
                          inParty, active, tag1,
                          tag2);
                break;
            }
        case '=':
            // Pans the view by (field 1, field 2) pixels at field 3 pixels per frame, with keys
            // locked.
            busy = true;
            startPan(getIntField(cmd, 1), getIntField(cmd, 2),
                        getIntField(cmd, 3));
            break;
        case '>':
            {
                int player = getIntField(cmd, 1);
                String dir = getField(cmd, 2).toLowerCase();
				players[player].setPose(parseDirection(dir));
            }
            break;
        case '?':
            {
                // Sets one map byte and redraws backBuffer at once.
                int layer = getIntField(cmd, 1);
                int col = getIntField(cmd, 2);
                int row = getIntField(cmd, 3);
                int value = getIntField(cmd, 4);
                setMapCell(layer, col, row, value);
                renderOffscreen();
                break;
            }
        case '@':
            {
                // Remove: with field 2 false the id is relative, so with 3 party members an id of
                // 1 becomes 3.
                int id = getIntField(cmd, 1);
                if (!getBoolField(cmd, 2)) {
                    id = actorList.size() - 1 + id;
                }
                removeSpriteAt(id, 0);
            }
            break;
        case 'A':
            {
                // Door pose: when field 3 is true, field 1 is a door slot; otherwise it is a
                // sprite type.
                int doorId = getIntField(cmd, 1);
                if (getBoolField(cmd, 3)) {
                    findUnit(doorIds[doorId],0).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                } else {
                    findUnit(doorId,0).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                }
            }
            break;

        case 'B':
            // Scripted move of a unit; field 4 false makes the id relative.
            moveSpriteId = getIntField(cmd, 1);
            if (!getBoolField(cmd, 4)) {
                moveSpriteId = actorList.size() - 1 + moveSpriteId;
            }
            moveSprite(parseDirection(getField(cmd, 2).toLowerCase()),
                       getIntField(cmd, 3));
            break;

        case 'C':
            {
                int id = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    id = actorList.size() - 1 + id;
                }
                // Sets a unit's active flag, which lets hero 0 push or pull it.
                findUnit(id,0).active = getBoolField(cmd, 2);
            }
            break;

        case 'D':
            break;
        case 'E':
            removeFrontUnit();
            break;
        case 'F':
            // Scripted move of hero 0. flagG takes the flagD2 value that command 'f' set, and
            // flagD2 is cleared.
            flagG = flagD2;
            if (flagG) {
                flagD2 = false;
            }
            moveSpriteId = 0;
            moveSprite(parseDirection(getField(cmd, 1).toLowerCase()),
                       getIntField(cmd, 2));
            break;
        case 'H':
            // Loading screen showing field 1 as text.
            showText(getField(cmd, 1));
            break;
        case 'I':
            finishLoading();
            break;
        case 'K':
            {
                int id = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    id = actorList.size() - 1 + id;
                }
                findUnit(id,0).sheetPath = getField(cmd, 2);
            }
            break;
        case 'L':
            {
                int id = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    id = actorList.size() - 1 + id;
                }
                findUnit(id,0).scriptPath = (getField(cmd, 2).trim());
            }
            break;
        case 'M':
            String archive = getField(cmd, 1);
            changeArchive(archive);
            break;
        case 'N':
            break;
        case 'O':
            addItem((byte) getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'P':
            spotlightOn = getBoolField(cmd, 1);
            // The spotlight image loads even when field 1 turns the spotlight off.
            spotlightImage = commonArchive.getImage("/mk.i");
            cameraX = 180;
            cameraY = 180;
            break;
        case 'S':
            clearTile(getIntField(cmd, 1), getIntField(cmd, 2));
            break;
        case 'T':
            break;
        case 'U':
            // Save. return ends this call, and runScript still moves to the next line.
            saveGame();
            return;
        case 'V':
            break;
        case 'W':
            // An empty text scene used as a pause; durations of 0 or less become 1000.
            int duration = getIntField(cmd, 1); //跑马灯
            if (duration <= 0) {
                duration = 1000;
            }
            enterScene("", duration);
            break;
        case 'X':
            // Remove by name, with field 2 choosing type or kind.
            removeSpriteAt(idLookup(getField(cmd, 1), getIntField(cmd, 2)),
                           getIntField(cmd, 2));
            break;
        case 'Y':
            // Scripted move of the unit named in field 1.
            moveSpriteId = idLookup(getField(cmd, 1), 0);
            System.out.println("sprMoveID = " + moveSpriteId);
            moveSprite(parseDirection(getField(cmd, 2).toLowerCase()),
                       getIntField(cmd, 3));
            break;
        case '[':
            String varName = getField(cmd, 1);
            if (indexOfName(varName) == -1) {
                break;
            }
            // Random value from 0 to n - 1 for the n in field 2; an n of 0 throws.
            variableValues[indexOfName(varName)] =
                Math.abs(random.nextInt() % getIntField(cmd, 2)); //随机
            break;
        case '\\':
            break;
        case '^':
            // Bubble for a role: image, frame size, frame count, timer and which list to search.
            setBubble(getIntField(cmd, 1), getField(cmd, 2),
                         getIntField(cmd, 3), getIntField(cmd, 4),
                         getIntField(cmd, 5), getIntField(cmd, 6),
                         getIntField(cmd, 7));
            break;
        case '_':
            bgMusic.rewind();
            break;
        case '`':
            {
                // Story pages: a count, then the pages. 'a' does the same and also switches to
                // state 26.
                int size = getIntField(cmd, 1);
                lines = new String[size];
                charIndex = new int[size];
                for (int j2 = 0; j2 < size; j2++) {
                    lines[j2] = getField(cmd, j2 + 2);
                }
            }
            break;
        case 'a':
            {
                int size = getIntField(cmd, 1);
                lines = new String[size];
                charIndex = new int[size];
                for (int j2 = 0; j2 < size; j2++) {
                    lines[j2] = getField(cmd, j2 + 2);
                }
                screenState = 26;
            }
            break;
        case 'b':
            // Story pictures: a count, then path and start-tick pairs, as in
            // "b2,/p1.i,10,/p2.i,40".
            animTick = 0;
            bgLayer = Image.createImage(Painter.screenWidth, Painter.screenHeight);
            {
                int size = getIntField(cmd, 1);
                if (size > 0) {
                    menuItems = new String[size];
                    intArgs = new int[size];
                    int index = 0;
                    for (int l2 = 0; l2 < menuItems.length; l2++) {
                        menuItems[l2] = getField(cmd, index + 2);
                        intArgs[l2] = getIntField(cmd, index + 3);
                        index += 2;
                    }
                }
            }
            break;
        case 'c':
            {
                int id = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    id = actorList.size() - 1 + id;
                }
				// Sets a unit's moveStep in pixels per tick.
				findUnit(id,0).moveStep = (getIntField(cmd, 2));
            }
            break;
        case 'd':
            // Adds or removes a party member by kind.
            setEquipped(getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'e':
            break;
        case 'f':
            // Stores a pending flag for command 'F', plus the shake amount and shake time.
            boolean pending = getBoolField(cmd, 1);
            shakeAmount = getIntField(cmd, 2);
            shakeTime = getIntField(cmd, 3);
            if (pending) {
                flagD2 = true;
            } else {
                flagD2 = false;
            }
            break;
        case 'g':
            break;
        case 'h':
            showPartyBubble(getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'i':
            break;
        case 'j':
            spawnParticles(getIntField(cmd, 1), getIntField(cmd, 2),
                           getIntField(cmd, 3), getIntField(cmd, 4), 0, 0,
                           false);
            break;
        case 'k':
            break;
        case 'l':
            break;
        case 'm':
            break;
        case 'n':
            // Starts a shake lasting field 1 frames.
            shakeTicks = getIntField(cmd, 1);
            shakeTimer = 0;
            shakeOn = true;
            break;
        case 'o':
            removeItem(getIntField(cmd, 1));
            break;
        case 'p':
            cameraX = getIntField(cmd, 1);
            cameraY = getIntField(cmd, 2);
            break;
        case 'q':
            // Weather type and its two images; weatherCount is the number of particles per spawn.
            weatherType = getIntField(cmd, 1);
            if (weatherType > 0) {
                if (weatherType == 1) {
                    weatherImages = new Image[2];
                    weatherImages[0] = commonArchive.getImage("/mg81.i");
                    weatherImages[1] = commonArchive.getImage("/mg82.i");
                    weatherCount = 2;
                } else if (weatherType == 2) {
                    weatherImages = new Image[2];
                    weatherImages[0] = commonArchive.getImage("/snow1.i");
                    weatherImages[1] = commonArchive.getImage("/snow2.i");
                    weatherCount = 30;
                } else if (weatherType == 3) {
                    weatherImages = new Image[2];
                    weatherImages[0] = commonArchive.getImage("/cloud1.i");
                    weatherImages[1] = commonArchive.getImage("/cloud2.i");
                    weatherCount = 2;
                } else if (weatherType == 4) {
                    weatherImages = new Image[2];
                    weatherImages[0] = commonArchive.getImage("/mist1.i");
                    weatherImages[1] = commonArchive.getImage("/mist2.i");
                    weatherCount = 3;
                }
            }
            break;

        case 'r':
            stringVal = getField(cmd, 1);
            break;
        case 's':
            {
                int door = getIntField(cmd, 1);
                // Toggles the door in a slot.
                findUnit(doorIds[door],0).setOppositePose(findUnit(doorIds[door],0).pose);
            }
            break;
        case 't':
            {
                int id = getIntField(cmd, 1);
                // The id is always relative here; sets the pose and spawnX.
                id = actorList.size() - 1 + id;

                findUnit(id,0).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                findUnit(id,0).spawnX = getIntField(cmd, 3);
            }
            break;
        case 'u':
            break;
        case 'v':
            break;
        case 'w':
            break;
        case 'x':
            break;
        case 'y':
            // Drops the stage image sets.
            levelImages[0] = levelImagesB[0] = levelImagesC[0] = null; //清空
            System.gc();
            levelReady = false;
            System.out.println("loadProcessFinish");
            break;
        case 'z':
            // Sets the stage number used by saving, restarting and stage completion.
            currentLevel = getIntField(cmd, 1);
            break;
        case '{':
            addDoor(getIntField(cmd, 1));
            break;
        case '|':
            // Two-button dialog with text and mode.
            showDialog(getField(cmd, 1), getIntField(cmd, 2));
            break;
        case '}':
            removeDoor(getIntField(cmd, 1));
            break;
        default:
            //unknown command
            System.out.println("CER");
            break;
        }
    }
    String[] messages;
    static byte bytesPerField = 2;
    public static int nameTableSize = 60;

    // Parses "u"/"d"/"l"/"r" into movement direction constants; anything else gives DOWN.
    public int parseDirection(String dir)
    {
        int direction = DOWN;
        if (dir.compareTo("u") == 0)
        {
            direction = UP;
        }
        else if (dir.compareTo("d") == 0)
        {
            direction = DOWN;
        }
        else if (dir.compareTo("l") == 0)
        {
            direction = LEFT;
        }
        else if (dir.compareTo("r") == 0)
        {
            direction = RIGHT;
        }
        return direction;
    }

    // Evaluates a single comparison expression (e.g. "wm=5") against current name table values.
    // Operators: "<", "=", ">", "!" (not equal), "]" (at least), "[" (at most).
    // Returns false if no operator is found.
    public final boolean evaluateComparison(String text)
    {
        // Example: "s]3" is true when s is at least 3. An unknown name on the left reads as 0, and
        // the right side may be a name or a number.
        String operator = "";
        int operatorPos = 0;
        int cond1 = 0;
        int cond2 = 0;
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int operatorType = 0;
        for (int i = 0; i < operators.length; i++)
        {
            operatorPos = text.indexOf(operators[i]);
            if (operatorPos >= 0)
            {
                operatorType = i;
                break;
            }
        }
        if (operatorPos < 0)
        {
            return false;
        }
        cond1 = valueOfName(text.substring(0, operatorPos));
        String cond2Name = text.substring(operatorPos + 1, text.length());
        cond2 = valueOfName(cond2Name);
        if (valueOfName(cond2Name) == 0)
        {
            cond2 = parseIntSafe(text.substring(operatorPos + 1, text.length()));
        }
        switch (operatorType)
        {
            case 0:
                return cond1 < cond2;
            case 1:
                return cond1 == cond2;
            case 2:
                return cond1 > cond2;
            case 3:
                return cond1 != cond2;
            case 4:
                return cond1 >= cond2;
            case 5:
                return cond1 <= cond2;
        }
        return true;
    }

    // Evaluates a composite condition that may join two comparisons with "&&" or "||".
    public final boolean evaluateCondition(String text)
    {
        // Example: "a=1 && b=2" splits at index 4 into "a=1" and "b=2". One character before the
        // operator is dropped, which here is the space. Only one split is made, and when both
        // operators appear && is used.
        int andPos = text.indexOf("&&");
        int orPos = text.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0 || orPos > 0)
        {
            int splitPos = andPos > 0 ? andPos : orPos;
            left = text.substring(0, splitPos - 1).trim();
            right = text.substring(splitPos + 2, text.length()).trim();
        }
        if (andPos > 0)
        {
            return evaluateComparison(left) && evaluateComparison(right);
        }
        if (orPos > 0)
        {
            return evaluateComparison(left) || evaluateComparison(right);
        }
        return evaluateComparison(text);
    }

    // Sets scriptLineIndex to the position of the label matching the given name (case-insensitive).
    public final void selectLabel(String name)
    {
        for (int i = 0; i < scriptLines.size(); i++)
        {
            String labelName = ((String) scriptLines.getById(i)).toLowerCase();
            name = name.toLowerCase();
            // Labels are stored with a trailing ':', so the name is compared with one appended. If
            // nothing matches, scriptLineIndex is left unchanged.
            if (labelName.compareTo(new StringBuffer().append(name).append(":").toString()) == 0)
            {
                scriptLineIndex = i;
                return;
            }
        }
    }

    // Returns the index of a named variable in the name table, or -1 if not found.
    public final int indexOfName(String name)
    {
        // Only the first nameTableSize entries are searched.
        for (int i = 0; i < nameTableSize; i++)
        {
            if (variableNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    // Returns the value of a named variable, or 0 if not found.
    public final int valueOfName(String name)
    {
        // An unknown name and a variable holding 0 both give 0.
        for (int i = 0; i < nameTableSize; i++)
        {
            if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return variableValues[i];
            }
        }
        return 0;
    }

    /**
     * Example: for "0 1,3,4" the list becomes "1,3,4,", so field 2 is "3". An empty list gives
     * null, and so does an index past the last field, through the caught exception. Fields are not
     * trimmed.
     */
    public final String getField(String command, int index)
    {
        try
        {
            String items = new String(command.substring(1, command.length()).trim());
            if (items.length() <= 0)
            {
                return null;
            }
            items = new StringBuffer().append(items).append(",").toString();
            return getNthField(items, index, ",");
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public final boolean getBoolField(String command, int index)
    {
        try
        {
            // Only "true", in any letter case, counts as true; a missing field gives false.
            if (getField(command, index).toLowerCase().compareTo("true") != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    public final int getIntField(String command, int index)
    {
        try
        {
            // A variable name takes precedence over a number, and text that is neither gives 0.
            String name = getField(command, index).trim();
            if (indexOfName(name) >= 0)
            {
                return valueOfName(name);
            }
            return parseIntSafe(getField(command, index));
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    // Executes the next label script command if scriptState == 3; sets scriptState to 5 when done.
    public final void runScript()
    {
        // Runs one command per call while scriptState is 3. After the last label it switches scriptState
        // to 5 and empties the label list, so later calls do nothing.
        if (scriptState == 3)
        {
            if (scriptLineIndex < scriptLines.size())
            {
                runCommand((String) scriptLines.getById(scriptLineIndex));
                scriptLineIndex = scriptLineIndex + 1;
            }
            else
            {
                scriptState = 5;
                scriptLines.clear();
                loadTotal = 0;
                System.gc();
            }
        }
    }

    public void setScriptState(int scriptState)
    {
        this.scriptState = scriptState;
    }

    /**
     * Example: "a,b,c," with n 2 gives "b", the text from index 2 to 3.
     */
    public static String getNthField(String str, int n, String divide)
    {
        int nthIndex = indexOfNth(str, n, divide);
        int nthIndexEnd = indexOfNthEnd(str, n, divide);
        return new String(str.substring(nthIndex, nthIndexEnd));
    }

    /**
     * Start of the n-th field, counting from 1, or -1 when there are too few separators.
     */
    public static int indexOfNth(String str, int n, String divide)
    {
        int lastIndex = 0;
        int idx = 0;
        int cnt = 1;
        if (n == 1)
        {
            return idx;
        }
        do
        {
            idx = str.indexOf(divide, lastIndex);
            cnt++;
            if (idx == -1)
            {
                return -1;
            }
            lastIndex = idx + divide.length();
        }
        while (cnt != n);
        return lastIndex;
    }

    /**
     * Index of the n-th separator, or the string length when there are fewer separators.
     */
    public static int indexOfNthEnd(String str, int n, String divide)
    {
        int lastIndex = 0;
        int idx = 0;
        int cnt = 0;
        while (true)
        {
            idx = str.indexOf(divide, lastIndex);
            cnt++;
            if (idx == -1)
            {
                return str.length();
            }
            if (cnt == n)
            {
                break;
            }
            lastIndex = idx + divide.length();
        }
        return idx;
    }

    /**
     * No trimming is done, so " 5" fails and gives 0, like any non-number or null.
     */
    public static int parseIntSafe(String str)
    {
        try
        {
            return Integer.valueOf(str);
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms. Example: bytes 0xC3, 0xA9 give (3 << 6) +
     * 0x29 = 0xE9. ch has room for twice the byte count.
     */
    public static String readUtf8(byte[] array, int offset, int length)
    {
        char[] ch = new char[length * 2];
        int in = 0;
        int out = 0;
        while (in < length)
        {
            try
            {
                char c;
                if ((array[in + offset] & 0x80) != 0)
                {
                    if ((array[in + offset] & 0x20) != 0)
                    {
                        char high = (char)(array[in + offset] & 0xf);
                        high = (char)(high << 12);
                        char part = (char)(array[in + 1 + offset] & 0x3f);
                        part = (char)(part << 6);
                        high = (char)(high + part);
                        part = (char)(array[in + 2 + offset] & 0x3f);
                        high = (char)(high + part);
                        c = high;
                        in += 3;
                    }
                    else
                    {
                        c = (char)(array[in + offset] & 0x1f);
                        c = (char)(c << 6);
                        char low = (char)(array[in + 1 + offset] & 0x3f);
                        c = (char)(c + low);
                        in += 2;
                    }
                }
                else
                {
                    c = (char) array[in + offset];
                    in++;
                }
                ch[out++] = c;
            }
            catch (Exception exception)
            {
                ;
            }
        }
        return new String(ch, 0, out);
    }

    // The MIDlet attribute Forum-URL, where it is set, replaces the forum address written here.
    static String forumUrl(String url)
    {
        String property = AppMidlet.getProperty("Forum-URL");
        return property != null ? property : url;
    }

    public static byte[] copyBytes(byte[] src, int offset, int length)
    {
        byte[] copy = new byte[length];
        System.arraycopy(src, offset, copy, 0, length);
        return copy;
    }

    /**
     * Big-endian. Example: bytes 00 00 01 02 give 258.
     */
    public static int readInt32(byte[] data)
    {
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    /**
     * Picks a diagonal pose from 5 to 8 according to which side of the point (maxCount, ticks) the
     * actor lies on, but only when its distance on one axis is 1 to moveStep steps.
     */
    public void updateChase(Role actor)
    {
        int deltaX = Math.abs(actor.posX - actor.maxCount) / actor.moveStep;
        int deltaY = Math.abs(actor.posY - actor.ticks) / actor.moveStep;
        if ((deltaX <= actor.moveStep && deltaX > 0) || (deltaY <= actor.moveStep && deltaY > 0))
        {
            if (actor.posX > actor.maxCount && actor.posY > actor.ticks)
            {
                actor.setPose(5);
            }
            else if (actor.posX < actor.maxCount && actor.posY < actor.ticks)
            {
                actor.setPose(8);
            }
            else if (actor.posY > actor.ticks && actor.posX < actor.maxCount)
            {
                actor.setPose(6);
            }
            else if (actor.posY < actor.ticks && actor.posX > actor.maxCount)
            {
                actor.setPose(7);
            }
        }
    }

    /**
     * Position in actorList of the first member with that type, or -1.
     */
    public int findActiveIndex(int target)
    {
        for (int i = 0; i < actorList.size(); i++)
        {
            if (((Role) actorList.getById(i)).type == target)
            {
                return i;
            }
        }
        return -1;
    }

    // Draws a nine-slice scalable panel frame with optional filled interior.
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean fill)
    {
        if (fill)
        {
            if (width < 8)
            {
                width = 8;
            }
            if (height < 16)
            {
                height = 16;
            }
            // packedColor is overwritten with the gray byte above fixed colour bytes before the
            // fill.
            packedColor = paletteGray * 0x1000000 + 4915200 + 32512 + 186;
            fillPanel(g, packedColor, x, y, width - 3, height, false);
        }
        // The top and bottom edges are tiled under a clip that hides any overhang past the panel.
        g.setClip(x - 3, y, width - 4, height);
        for (int j = 0; j < width / panelImages[1].getWidth() + 1; j++)
        {
            drawImage(g, panelImages[1], x + panelImages[1].getWidth() * j + 4, y);
            drawImage(g, panelImages[7], x + panelImages[1].getWidth() * j + 4, y + height - panelImages[7].getHeight());
        }
        if (width > 8 && height > 8)
        {
            g.setClip(x, y + 3, width, height - 6);
            for (int k = 0; k < height / panelImages[3].getHeight() + 1; k++)
            {
                drawImage(g, panelImages[3], x, y + panelImages[3].getHeight() * k);
                drawImage(g, panelImages[5], x + width - panelImages[5].getWidth(), y + panelImages[5].getHeight() * k);
            }
        }
        if (width > 8 && height > 8)
        {
            // The corners are drawn last, with the clip widened to the full screenWidth by screenHeight
            // area.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawImage(g, panelImages[0], x, y);
            drawImage(g, panelImages[2], x + width - panelImages[2].getWidth(), y);
            drawImage(g, panelImages[6], x, y + height - panelImages[6].getHeight());
            drawImage(g, panelImages[8], x + width - panelImages[8].getWidth(), y + height - panelImages[8].getHeight());
        }
    }

    // Splits a '|'-separated resource string, alternating segments into left and right.
    private void splitText(String key, int expectedCount, String[] left, String[] right)
    {
        // Tries gameResources first, then commonArchive. Text after the last '|' is not stored.
        // Example: "a|b|c|d|" gives left {a, c} and right {b, d}.
        String data = null;
        if (gameResources != null)
        {
            data = gameResources.getString(key);
        }
        if (data == null)
        {
            data = commonArchive.getString(key);
        }
        int segmentIndex = 0;
        int position = 0;
        for (int j = 0; j < data.length(); j++)
        {
            if (data.charAt(j) == '|')
            {
                if (segmentIndex % 2 == 0)
                {
                    left[segmentIndex / 2] = new String(data.substring(position, j));
                }
                else
                {
                    right[segmentIndex / 2] = new String(data.substring(position, j));
                }
                segmentIndex++;
                position = j + 1;
            }
        }
    }

    public static int readItemField(int index, int level)
    {
        // Tables are row-major rows of 16-bit big-endian entries, and each row skips one leading
        // entry. Example: readItemField(2, 3) reads bytes 2*10*2 + 3*2 + 2 = 48 and 49.
        int offset = index * itemRowLength * bytesPerField + level * bytesPerField + 1 * bytesPerField;
        return itemData[offset] << 8 | itemData[offset + 1] & 0xFF;
    }

    /**
     * Same layout as the item table, with 6 fields per row.
     */
    public static int readSkillField(int index, int level)
    {
        int offset = index * skillRowLength * bytesPerField + level * bytesPerField + bytesPerField;
        return skillData[offset] << 8 | skillData[offset + 1] & 0xFF;
    }

    /**
     * Example: readRoleField(1, 2) reads bytes 1 * 18 * 2 + 2 * 2 + 2 = 42 and 43.
     */
    public static int readRoleField(int index, int level)
    {
        int offset = index * roleRowLength * bytesPerField + level * bytesPerField + bytesPerField;
        return roleData[offset] << 8 | roleData[offset + 1] & 0xFF;
    }

    // Places the given player at the map position and fills all 16 positionHistory entries with it.
    public void resetPlayer(int currentIndex)
    {
        int marginX = 0;
        int marginY = 0;
        // Tile counts are turned into pixels. Every positionHistory row needs at least three
        // columns, and all 16 rows start at the same spawn point.
        marginX = mapWidth * tileWidth;
        marginY = mapHeight * tileHeight;
        for (int i = 0; i < 16; i++)
        {
            positionHistory[i][0] = marginX;
            positionHistory[i][1] = marginY;
            positionHistory[i][2] = playerDirection;
        }
        players[currentIndex].posX = marginX;
        players[currentIndex].posY = marginY;
        repaint();
    }

    // Builds the sound option menu, centers it and sets screenState 0x4b.
    public void initSettingsMenu()
    {
        // Rows 0 to 2 match the settings branch of onMenuAction: sound, then the two connection
        // choices.
        settingsMenu = new ItemGrid(null, new String[] {soundLabels[0], "CNWAP", "CNNET"}, 0, 0, 3, 1, 0x4c);
        updateSoundLabel();
        settingsMenu.centerVertically();
        settingsMenu.centerHorizontally();
        settingsMenu.cellWidth = 0x82;
        settingsMenu.focus();
        screenState = 0x4b;
    }

    // Creates a dialog with a word-wrapped message and two buttons whose labels depend on mode:
    // "重新本关"/"退出游戏" for mode 0
    // "是"/"否" for mode 1
    // "开"/"关" for mode 2
    // "踩下"/"不踩" for mode 3
    public void showDialog(String text, int mode)
    {
        dialogMode = mode;
        setScriptState(4);
        sceneLines = wrapText(text, screenWidth - 20);
        bigPanel = new ItemGrid(null, sceneLines, 0, 0, 1, 1, 0x14);
        bigPanel.top = screenHeight / 2 - bigPanel.getGridHeight();
        bigPanel.cellWidth = 0x73;
        bigPanel.focus();
        bigPanel.enabled = false;
        int columns = 2;
        int rows = 1;
        int buttonWidth = 0x73;
        switch (dialogMode)
        {
            case 0:
                dialogButtonLabels = new String[]
                {
                    "重新本关", "退出游戏"
                };
                break;
            case 1:
                dialogButtonLabels = new String[]
                {
                    "是", "否"
                };
                break;
            case 2:
                dialogButtonLabels = new String[]
                {
                    "开", "关"
                };
                break;
            case 3:
                dialogButtonLabels = new String[]
                {
                    "踩下", "不踩"
                };
                break;
        }
        dialogMenu = new ItemGrid(null, dialogButtonLabels, (screenWidth - bigPanel.getGridWidth()) / 2, screenHeight / 2, columns, rows, 0x14);
        dialogMenu.cellWidth = buttonWidth;
        dialogMenu.focus();
        // The curtains start open, and paint closes them 5 pixels per frame before the buttons
        // appear.
        curtain2Height = 0;
        curtainY2 = screenHeight;
        screenState = 0x4c;
    }

    // Draws four gradient bars (grayscale, red, green, blue) each with 32 steps.
    // Draws the adImage marker on each bar at the position of the matching palette value.
    public void drawColorPalette(Graphics g, int left, int top)
    {
        int alpha = 0;
        for (int v = 0; v < 4; v++)
        {
            int posX = left;
            int posY = top + v * 20;
            // 32 swatches of 2 pixels for values 0 to 248 in steps of 8; the gray bar runs from
            // white to dark.
            for (int u = 0; u < 255; u += 8)
            {
                switch (v)
                {
                    case 0:
                        g.setColor(255 - u, 255 - u, 255 - u);
                        alpha = paletteGray;
                        break;
                    case 1:
                        g.setColor(u, 0, 0);
                        alpha = paletteRed;
                        break;
                    case 2:
                        g.setColor(0, u, 0);
                        alpha = paletteGreen;
                        break;
                    case 3:
                        g.setColor(0, 0, u);
                        alpha = paletteBlue;
                        break;
                }
                g.fillRect(posX, posY, 2, 8);
                posX += 2;
            }
            // Marker x is left + value/8*2 - 2. Example: paletteGray 0x85 gives 16*2 - 2 = 30.
            g.drawImage(adImage, left + alpha / 8 * 2 - 2, posY - 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Adds a burst of spawnLimit particles at (x, y) to layers. The two random values passed with
     * each particle lie within -19 to 19, and the second is never positive when fill is false.
     * lifetime must be positive.
     */
    public void spawnParticles(int x, int y, int spawnLimit, int lifetime, int blendMode, int amount, boolean fill)
    {
        String[] imagePaths;
        if (fill)
        {
            imagePaths = new String[]
            {
                "/h1.i", "/h2.i"
            };
        }
        else
        {
            imagePaths = new String[]
            {
                "/b1.i", "/b2.i", "/b3.i"
            };
        }
        ParticleSystem particleSystem;
        // blendMode 0 uses one randomly chosen image; any other value passes all of them.
        if (blendMode == 0)
        {
            int selected = Math.abs(random.nextInt() % imagePaths.length);
            particleSystem = new ParticleSystem(commonArchive.getImage(imagePaths[selected]), spawnLimit, amount);
            particleSystem.setAcceleration(0, 4);
        }
        else
        {
            Image[] images = new Image[imagePaths.length];
            for (int j = 0; j < images.length; j++)
            {
                images[j] = commonArchive.getImage(imagePaths[j]);
            }
            particleSystem = new ParticleSystem(images, spawnLimit, amount);
            particleSystem.setAcceleration(2, 2);
        }
        int spread = 20;
        for (int k = 0; k < spawnLimit; k++)
        {
            int posX = 0;
            int posY = 0;
            int speed = 0;
            if (!fill)
            {
                posX = random.nextInt() % spread;
                posY = -1 * Math.abs(random.nextInt() % spread);
                speed = Math.abs(random.nextInt() % lifetime);
            }
            else
            {
                posX = random.nextInt() % spread;
                posY = random.nextInt() % spread;
                speed = Math.abs(random.nextInt() % lifetime);
            }
            particleSystem.addParticle(k, x, y, posX, posY, speed);
        }
        layers.add(particleSystem);
    }

    // Builds the item-list menu (3-column grid) from currently owned items and sets screenState 0x17.
    public void initItemMenu()
    {
        // At least one item must be listed, since getFilteredItemNames returns null otherwise; the
        // '0' key checks hasVisibleItems first.
        itemListMenu = new ItemGrid(null, getFilteredItemNames(), 0, 0, 3, 1, 0x6e);
        itemListMenu.framed = true;
        itemListMenu.top = offsetY;
        itemListMenu.headerLines = wrapText(" ", screenWidth - 40);
        itemListMenu.focus();
        itemListMenu.wrap = true;
        previousState = screenState;
        screenState = 0x17;
    }

    public void drawItemBar(Graphics g)
    {
        String header = "物品栏";
        itemListMenu.paint(g);
        int gridHeight = itemListMenu.getGridHeight();
        // The header appears once the grid has shown for three ticks and the selection maps to an
        // item.
        if (itemListMenu.showTicks >= 3 && bagItems[itemListMenu.getSelectedIndex()] >= 0)
        {
            drawOutlinedString(g, header, (screenWidth - header.length() * 16) / 2, (screenHeight - gridHeight + 5) / 2, 0, whiteColor);
        }
    }

    // Renders the item detail panel: wrapped description text and the item icon.
    public void drawItemDetail(Graphics g)
    {
        int panelWidth = 0x80;
        int panelHeight = 0x96;
        drawPanel(g, offsetX, offsetY - 10, panelWidth, panelHeight, true);
        g.setColor(0);
        g.fillRect(offsetX + 2, offsetY - 10 + 2, panelWidth - 4, panelHeight - 4);
        byte slot = bagItems[itemListMenu.getSelectedIndex()];
        String[] wrappedText = wrapText(itemDescriptions[slot], 100);
        for (int i = 0; i < wrappedText.length; i++)
        {
            drawOutlinedString(g, wrappedText[i], offsetX + 15, offsetY + 80 + i * 20, whiteColor, 0);
        }
        // Items 26 to 30 reuse the icons of items 4, 21, 12, 10 and 9.
        if (slot == 26)
        {
            slot = 4;
        }
        else if (slot == 27)
        {
            slot = 21;
        }
        else if (slot == 28)
        {
            slot = 12;
        }
        else if (slot == 29)
        {
            slot = 10;
        }
        else if (slot == 30)
        {
            slot = 9;
        }
        g.drawImage(itemIcons[slot], offsetX + (panelWidth - itemIcons[slot].getWidth() >> 1), offsetY + 10, 0);
    }

    public void setEquipped(int id, boolean enabled)
    {
        // Enabling finds the actor by kind, marks it as in the party and appends it to actorList;
        // when the current last member has a higher kind, the new one goes before it. Disabling
        // removes the kind from actorList and clears inParty and active. R1 and R2 follow kinds 1
        // and 2.
        if (enabled)
        {
            int activeIndex = indexOfById(id, 1);
            if (activeIndex < 0)
            {
                return;
            }
            Role player = (Role) actors.getById(activeIndex);
            player.inParty = true;
            int listSize = actorList.size();
            if (listSize > 1)
            {
                if (((Role) actorList.getById(listSize - 1)).kind > player.kind)
                {
                    Role last = (Role) actorList.getById(listSize - 1);
                    actorList.removeById(listSize - 1);
                    actorList.add(player);
                    actorList.add(last);
                    last = null;
                }
                else
                {
                    actorList.add((Role) actors.getById(activeIndex));
                }
            }
            else
            {
                actorList.add((Role) actors.getById(activeIndex));
            }
            if (id == 1)
            {
                setVariable("R1", 2);
            }
            else if (id == 2)
            {
                setVariable("R2", 2);
            }
            player = null;
        }
        else
        {
            int activeIndex = indexOfById(id, 0);
            if (activeIndex < 0)
            {
                return;
            }
            actorList.removeById(activeIndex);
            int actorIndex = indexOfById(id, 1);
            ((Role) actors.getById(actorIndex)).inParty = false;
            ((Role) actors.getById(actorIndex)).active = false;
            if (id == 1)
            {
                setVariable("R1", 0);
            }
            else if (id == 2)
            {
                setVariable("R2", 0);
            }
        }
    }

    public void showStoryPicture(String path, ResourceStore fromDisk)
    {
        // Replaces banner and restarts typing with no fade.
        banner = fromDisk.getImage(path);
        storyTyping = true;
        storyFade = 0;
    }

    public void setBubble(int roleId, String imagePath, int width, int height, int framesAcross, int timer, int kind)
    {
        Image image = commonArchive.getImage(imagePath);
        if (image == null)
        {
            image = gameResources.getImage(imagePath);
        }
        // Only the first slice is kept, in the static bubbleImage.
        Image[] slices = splitImages(image, width, height, framesAcross - 1);
        bubbleImage = slices[0];
        ((Role) actors.getById(indexOfById(roleId, kind))).bubbleTimer = (byte) timer;
    }

    public void showPartyBubble(int roleId, boolean selected)
    {
        // Selecting loads "/<roleId + 1>.i" into the shared bubbleImage and sets the member's
        // timer to -1.
        int listIndex = indexOfById(roleId, 0);
        if (listIndex < 0)
        {
            return;
        }
        if (selected)
        {
            bubbleImage = commonArchive.getImage(new StringBuffer().append("/").append(roleId + 1).append(".i").toString());
            ((Role) actorList.getById(listIndex)).bubbleTimer = -1;
            ((Role) actorList.getById(listIndex)).flipped = true;
        }
        else
        {
            ((Role) actorList.getById(listIndex)).bubbleTimer = 0;
            ((Role) actorList.getById(listIndex)).flipped = false;
        }
    }

    public void sleepMs(int delay)
    {
        try
        {
            Thread.sleep(delay);
        }
        catch (InterruptedException error)
        {
            ;
        }
    }

    public void drawFade(Graphics g)
    {
        // One square per 20-pixel cell, 13 x 17 cells on a 240 x 320 screen, each drawn from the
        // cell's top-left corner.
        int cellCols = screenWidth / 20;
        int cellRows = screenHeight / 20;
        g.setColor(backgroundColor);
        for (int c = 0; c < cellCols + 1; c++)
        {
            for (int r = 0; r < cellRows + 1; r++)
            {
                g.fillRect(c * 20, r * 20, fadeCellWidth, fadeCellHeight);
            }
        }
    }

    /**
     * Passing true skips the fade altogether.
     */
    public void resetFade(boolean done)
    {
        fadeDone = done;
        fadeCellWidth = 20;
        fadeCellHeight = 20;
    }

    // Prepares the title menu labels and images and sets screenState 0x65.
    public void initTitleMenu()
    {
        // messages is a copy, so entry 1 can change its label without altering mainMenuItems.
        messages = new String[mainMenuItems.length];
        for (int i = 0; i < mainMenuItems.length; i++)
        {
            messages[i] = mainMenuItems[i];
        }
        String prev = mainMenuItems[1];
        arrowImages = splitImages(gameResources.getImage("/arrow.i"), 27, 27, -1);
        cursorImage = gameResources.getImage("/rect.i");
        if (!hasSaveData)
        {
            messages[1] = "没有记录";
        }
        else
        {
            messages[1] = prev;
        }
        introTimer = 12;
        resetFade(false);
        screenState = 0x65;
    }

    // Initialises the in-game pause/options menu (6-item vertical list) and sets screenState 0x12.
    public void initPauseMenu()
    {
        // The list has seven entries: the six pauseMenuItems plus forumTitle at index 6.
        String[] items = new String[pauseMenuItems.length + 1];
        for (int i = 0; i < pauseMenuItems.length; i++)
        {
            items[i] = pauseMenuItems[i];
        }
        items[pauseMenuItems.length] = forumTitle;
        String resumeLabel = items[1];
        pauseMenu = new ItemGrid(null, items, 0, 0, items.length, 1, 0x58);
        pauseMenu.centerVertically();
        pauseMenu.centerHorizontally();
        pauseMenu.captions[1] = resumeLabel;
        screenState = 0x12;
    }

    /**
     * Full rebuild of backBuffer, used when needsRedraw is set and after map edits.
     */
    public void renderOffscreen()
    {
        Graphics g = backBuffer.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int startCol = getScrollCol();
        int startRow = getScrollRow();
        int visibleCols = getVisibleCols();
        int visibleRows = getVisibleRows();
        // getVisibleCols/getVisibleRows serve as visible tile counts. The whole window is redrawn
        // into backBuffer.
        for (int r = startRow; r < startRow + visibleRows; r++)
        {
            for (int c = startCol; c < startCol + visibleCols; c++)
            {
                drawTile(g, c, r, startCol, startRow);
            }
        }
        lastRenderCol = startCol;
        lastRenderRow = startRow;
    }

    /**
     * Returns the names of the listed items in index order, or null when none qualify.
     */
    public String[] getFilteredItemNames()
    {
        int filteredCount = 0;
        for (int index = 0; index < itemCounts.length; index++)
        {
            // Each pass clears the slot at index before any match is stored at filteredCount,
            // which is never above index. So the first filteredCount entries hold matching item
            // indices in order, and every later entry ends as -1. bagItems must be at least as
            // long as itemCounts.
            bagItems[index] = -1;
            // Only items whose readItemField entry for currentLevel2 is non-negative and whose count
            // is positive are listed.
            if (readItemField(index, currentLevel2) >= 0 && itemCounts[index] > 0)
            {
                bagItems[filteredCount] = (byte) index;
                filteredCount++;
            }
        }
        String[] resultNames = null;
        if (filteredCount > 0)
        {
            resultNames = new String[filteredCount];
            int resultIndex = 0;
            // Scanning starts at the first listed index, since no earlier index qualifies.
            int startIndex = bagItems[0];
            for (int index = startIndex; index < itemCounts.length; index++)
            {
                if (readItemField(index, currentLevel2) >= 0 && itemCounts[index] > 0)
                {
                    resultNames[resultIndex] = itemNames[index];
                    resultIndex++;
                }
            }
            return resultNames;
        }
        return null;
    }
    static int outlineColor = 0;
    public int offsetX;
    public int offsetY;
    static final String[] authorLabels = {"作者名字：", "发言内容："};
    static final String[] menuTitles = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
    int pageIndex;
    boolean connectFailed;


    TextField nameField;

    /**
     * bagItems is scratch space and must be at least as long as itemCounts. It receives the
     * indices of items that are present in currentLevel2 with a positive count, and every other
     * slot is set to -1. The method returns null, not an empty array, when nothing qualifies.
     */
    public Image[] getImages(){
        int count = 0;
        for(int i = 0; i < itemCounts.length; i++){
            bagItems[i] = -1;
            if(readItemField(i, currentLevel2) >= 0 && itemCounts[i] > 0){
                bagItems[count++] = (byte)i;
            }
        }
        if(count > 0){
            Image[] result = new Image[count];
            int idx = 0;
            // bagItems[0] holds the first qualifying index, so copying starts there.
            for(int i = bagItems[0]; i < itemCounts.length; i++){
                if(readItemField(i, currentLevel2) >= 0 && itemCounts[i] > 0) result[idx++] = levelImages[1][i];
            }
            return result;
        }
        return null;
    }

    // Shifts the position history by one and stores the player's current position at the front.
    public void recordPosition(int playerIndex){
        for(int i = positionHistory.length - 1; i > 0; i--){
            positionHistory[i][0] = positionHistory[i-1][0];
            positionHistory[i][1] = positionHistory[i-1][1];
            positionHistory[i][2] = positionHistory[i-1][2];
        }
        positionHistory[0][0] = players[playerIndex].posX;
        positionHistory[0][1] = players[playerIndex].posY;
        positionHistory[0][2] = players[playerIndex].pose;
    }

    public boolean hasVisibleItems(){
        boolean result = false;
        for(int i = 0; i < itemCounts.length; i++){
            if(readItemField(i, currentLevel2) >= 0 && itemCounts[i] > 0) result = true;
        }
        return result;
    }

    public boolean isComboMet(int idx){
        boolean result = false;
        switch(idx){
            case 0:
                result = itemCounts[12] > 0 && itemCounts[28] > 0;
                break;
            case 1:
                result = itemCounts[4] > 0 && itemCounts[9] > 0;
                break;
        }
        return result;
    }

    public void handleSprite(Role role){
        if(isOnScreen(role)){
            if(moveUnit(role)){
                if(!role.inParty){
                    stepUnit(role, role.pose);
                }
            }else{
                randomWalk(role, 1);
            }
        }
    }

    public void displayMessage(String message){
        if(message != null){
            loadScript(gameResources, message);
        }
        System.gc();
    }

    public boolean hasSavedData(){
        boolean result = false;
        try{
            RecordStore store = RecordStore.openRecordStore("S1", true);
            if(store.getNumRecords() > 0){
                result = true;
            }else{
                result = false;
            }
            store.closeRecordStore();
        }catch(Exception e){
        }
        return result;
    }

    /**
     * The box is centred on the screen: with 6 lines, topY is half the height minus 30. Its size
     * follows sceneLines[0], so the array must not be empty. The panel's extra height is capped
     * at 70.
     */
    public void drawTextList(Graphics g){
        int topY = (Painter.screenHeight >> 1) - sceneLines.length * 5;
        int boxHeight = sceneLines.length << 4;
        int left = (Painter.screenWidth >> 1) - (sceneLines[0].length() * 20 >> 2) - 10;
        int right = (Painter.screenWidth >> 1) + (sceneLines[0].length() * 22 >> 2);
        int heightLimited = boxHeight;
        if(heightLimited > 70) heightLimited = 70;
        drawPanel(g, left - 10, topY, right + 10, heightLimited + 80, true);
        int count = 0;
        g.setClip(left, topY + 15, revealWidth + 10, 133);
        // at most five lines are shown, starting at the current scroll index
        for(int i = sceneLineIndex; i < sceneLines.length; i++){
            drawOutlinedString(g, sceneLines[i], left, topY + 22 + (i - sceneLineIndex) * 22, outlineColor, whiteColor);
            count++;
            if(count >= 5) break;
        }
        g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    }

    public void updateCamera(){
        int targetX = players[0].posX + (players[0].spriteWidth >> 1);
        int targetY = players[0].posY + (players[0].spriteHeight >> 1);
        int playerCenterX = players[1].posX + (players[1].spriteWidth >> 1);
        int playerCenterY = players[1].posY + (players[1].spriteHeight >> 1);
        if(players[0].posX > (mapCols << 4) - (Painter.screenWidth >> 1)){
            targetX = (mapCols << 4) - (Painter.screenWidth >> 1);
        }else if(players[0].posX < 0 + (Painter.screenWidth >> 1)){
            targetX = 0 + (Painter.screenWidth >> 1);
        }
        if(players[0].posY > (mapRows << 4) - (Painter.screenHeight >> 1)){
            targetY = (mapRows << 4) - (Painter.screenHeight >> 1);
        }else if(players[0].posY < 0 + (Painter.screenHeight >> 1)){
            targetY = 0 + (Painter.screenHeight >> 1);
        }
        if(players[1].posX > (mapCols << 4) - (Painter.screenWidth >> 1)){
            playerCenterX = (mapCols << 4) - (Painter.screenWidth >> 1);
        }else if(players[1].posX < 0 + (Painter.screenWidth >> 1)){
            playerCenterX = 0 + (Painter.screenWidth >> 1);
        }
        if(players[1].posY > (mapRows << 4) - (Painter.screenHeight >> 1)){
            playerCenterY = (mapRows << 4) - (Painter.screenHeight >> 1);
        }else if(players[1].posY < 0 + (Painter.screenHeight >> 1)){
            playerCenterY = 0 + (Painter.screenHeight >> 1);
        }
        if(currentPlayer == 0 && players[0].animMode == 0){
            viewOffsetX = scrollX;
            viewOffsetY = scrollY;
            if(savedX == 0 && savedY == 0){
                startPan(playerCenterX - targetX, playerCenterY - targetY, 15);
            }else{
                startPan(playerCenterX - targetX, playerCenterY - targetY, 15);
            }
            currentPlayer = 1;
            return;
        }
        if(currentPlayer == 1 && (players[1].animMode == 0 || players[1].animMode == 5)){
            savedX = scrollX;
            savedY = scrollY;
            startPan(targetX - playerCenterX, targetY - playerCenterY, 15);
            currentPlayer = 0;
        }
    }

    public static boolean hitTest(int x, int y, int width, int height, int pad, int index){
        if(x < players[index].posX + players[index].offsetX + players[index].hitWidth
            && y < players[index].posY + players[index].offsetY + players[index].hitHeight
            && x + width > players[index].posX + players[index].offsetX
            && y + height > players[index].posY + players[index].offsetY){
            return true;
        }
        return false;
    }

    public void handleTrigger(Role trigger){
        if(trigger.kind != 15 && trigger.kind != 16 && trigger.kind != 17){
            if((trigger.kind == 7 || trigger.kind == 8 || trigger.kind == 14 || trigger.kind == 18) && trigger.pose == 3){
                for(int i = 0; i < 2; i++){
                    if((hitTest(trigger.posX + trigger.offsetX, trigger.posY + trigger.offsetY, 16, 16, 1, i)) && (!players[i].beingHit)){
                        players[i].setHit(true, maxLives);
                    }
                }
            }else if(trigger.kind == 19 && trigger.pose == 3){
                for(int i = 0; i < 2; i++){
                    if((hitTest(trigger.posX + trigger.offsetX, trigger.posY + trigger.offsetY, 32, 16, 1, i)) && (!players[i].beingHit)){
                        players[i].setHit(true, maxLives);
                    }
                }
            }else if(trigger.kind == 20){
                if(hitTest(trigger.posX + trigger.offsetX, trigger.posY + trigger.offsetY, 16, 16, 1, 0)){
                    trigger.frameTick++;
                }else if(hitTest(trigger.posX + trigger.offsetX, trigger.posY + trigger.offsetY, 16, 16, 1, 1)){
                    trigger.frameTick++;
                }else{
                    trigger.frameTick = 0;
                }
            }
        }else{
            for(int i = 0; i < 2; i++){
                if((hitTest(trigger.posX + trigger.offsetX, trigger.posY + trigger.offsetY, 16, 16, 1, i))&& (!players[i].beingHit)){
                    players[i].setHit(true, maxLives);
                }
            }
        }
    }

    public void addEvent(int type, int srcX, int srcY, int destX, int destY, int step, int direction){
        int[] event = new int[7];
        event[0] = type;
        event[1] = srcX;
        event[2] = srcY;
        event[3] = destX;
        event[4] = destY;
        event[5] = step;
        event[6] = direction;
        eventList.add(event);
    }

    /**
     * Events advance only while the current player's shotSteps is positive, and that one counter
     * is decremented once per event processed, not once per frame. A blocked destination removes
     * the event, zeroes the counter and returns, so later events wait until the next call.
     */
    public void updateEvents(){
        for(int i = 0; i < eventList.size(); i++){
            int[] event = (int[]) eventList.getById(i);
            if(players[currentPlayer].shotSteps > 0){
                switch(event[6]){
                    case 1:
                        event[2] += event[5];
                        event[4] += event[5];
                        break;
                    case 2:
                        event[1] -= event[5];
                        event[3] -= event[5];
                        break;
                    case 3:
                        event[2] -= event[5];
                        event[4] -= event[5];
                        break;
                    case 4:
                        event[1] += event[5];
                        event[3] += event[5];
                        break;
                }
                if(!isPassable(event[3], event[4], event[6])){
                    eventList.removeById(i);
                    players[currentPlayer].shotSteps = 0;
                    return;
                }
                players[currentPlayer].shotSteps--;
                if(players[currentPlayer].shotSteps <= 0){
                    eventList.removeById(i);
                }
            }
        }
    }

    /**
     * Assumes eventList is not empty. The two effect images alternate on animTick.
     */
    public void drawEvent(Graphics g){
        int[] event = (int[]) eventList.getById(0);
        g.drawImage(shotImages[animTick % 2], event[1], event[2], Graphics.TOP | Graphics.LEFT);
    }

    public boolean isPassable(int x, int y, int direction){
        int px = x;
        int py = y + 16;
        if(py < 0 || py > mapRows << 4 || x < 0 || px > mapCols << 4){
            return false;
        }
        for(int i = 0; i < actors.size(); i++){
            Role unit = (Role)actors.getById(i);
            if (isOnScreen((Role)actors.getById(i))) {
                if(unit.kind == 3){
                    if(px < unit.posX + 16 && py < unit.posY + 16 && px + 16 > unit.posX && py + 16 > unit.posY){
                        unit.setOppositePose(unit.pose);
                        cycleDoor(findUnit(unit.type, 0).targetIndex);
                        return false;
                    }
                }else if(unit.kind == 9 && unit.pose == 1){
                    if(px < unit.posX + 16 && py < unit.posY + 16 && px + 16 > unit.posX && py + 16 > unit.posY){
                        unit.setOppositePose(unit.pose);
                        cycleDoor(findUnit(unit.type, 0).targetIndex);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void updateSprites(){
        for(int i = 0; i < actors.size(); i++){
            Role unit = (Role)actors.getById(i);
            switch(unit.kind){
                case 8:
                case 14:
                    if(animTick % 25 == 0){
                        unit.setOppositePose(unit.pose);
                    }
                    break;
                case 9:
                    if(unit.pose == 3){
                        unit.actionTicks++;
                        if(unit.actionTicks > 100){
                            unit.actionTicks = 0;
                            unit.setOppositePose(unit.pose);
                            cycleDoor(findUnit(unit.type, 0).targetIndex);
                        }
                    }
                    break;
                // actionTicks counts the steps left in the current move, four per successful
                // moveUnit. The pose checks are sequential ifs, so one tick can try 3, 2, 1 and 4
                // in turn. If all are blocked, the pose ends at 3.
                case 15:
                    if(unit.actionTicks > 0){
                        stepUnit(unit, unit.pose);
                        unit.actionTicks--;
                        if(unit.actionTicks == 0){
                            if(unit.pose == 3){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 2;
                                }
                            }
                            if(unit.pose == 2){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 1;
                                }
                            }
                            if(unit.pose == 1){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 4;
                                }
                            }
                            if(unit.pose == 4){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 3;
                                }
                            }
                        }
                    }else{
                        if(unit.pose == 3){
                            if(moveUnit(unit)){
                                unit.actionTicks = 4;
                            }else{
                                unit.pose = 2;
                            }
                        }
                        if(unit.pose == 2){
                            if(moveUnit(unit)){
                                unit.actionTicks = 4;
                            }else{
                                unit.pose = 1;
                            }
                        }
                        if(unit.pose == 1){
                            if(moveUnit(unit)){
                                unit.actionTicks = 4;
                            }else{
                                unit.pose = 4;
                            }
                        }
                        if(unit.pose == 4){
                            if(moveUnit(unit)){
                                unit.actionTicks = 4;
                            }else{
                                unit.pose = 3;
                            }
                        }
                    }
                    break;
                case 16:
                    if(unit.actionTicks > 0){
                        stepUnit(unit, unit.pose);
                        unit.actionTicks--;
                        if(unit.actionTicks == 0){
                            if(unit.pose == 3){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 1;
                                }
                            }
                            if(unit.pose == 1){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 3;
                                }
                            }
                        }
                    }else{
                        if(moveUnit(unit)){
                            unit.actionTicks = 4;
                        }else{
                            unit.setOppositePose(unit.pose);
                        }
                    }
                    break;
                case 17:
                    if(unit.actionTicks > 0){
                        stepUnit(unit, unit.pose);
                        unit.actionTicks--;
                        if(unit.actionTicks == 0){
                            if(unit.pose == 2){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.pose = 4;
                                }
                            }
                            if(unit.pose == 4){
                                if(moveUnit(unit)){
                                    unit.actionTicks = 4;
                                }else{
                                    unit.setOppositePose(unit.pose);
                                }
                            }
                        }
                    }else{
                        if(moveUnit(unit)){
                            unit.actionTicks = 4;
                        }else{
                            unit.setOppositePose(unit.pose);
                        }
                    }
                    break;
                case 18:
                case 19:
                    unit.frameTick++;
                    if(unit.frameTick % 30 == 0){
                        unit.setOppositePose(unit.pose);
                    }
                    break;
                case 22:
                    if(unit.actionTicks > 0){
                        stepUnit(unit, unit.pose);
                        unit.actionTicks--;
                        if(unit.actionTicks == 0){
                            moveTowardPlayer(unit);
                            if(moveUnit(unit)){
                                unit.actionTicks = 4;
                            }
                        }
                    }else{
                        moveTowardPlayer(unit);
                        if(moveUnit(unit)){
                            unit.actionTicks = 4;
                        }
                    }
                    break;
            }
        }
    }

    public void moveTowardPlayer(Role unit) {
        if (unit.posX > players[currentPlayer].posX) {
            unit.setPose(2);
            if (!moveUnit(unit)) {
                if (unit.posY < players[currentPlayer].posY) {
                    unit.setPose(1);
                } else if (unit.posY > players[currentPlayer].posY) {
                    unit.setPose(3);
                }
            }
        } else if (unit.posX < players[currentPlayer].posX) {
            unit.setPose(4);
            if (!moveUnit(unit)) {
                if (unit.posY < players[currentPlayer].posY) {
                    unit.setPose(1);
                } else if (unit.posY > players[currentPlayer].posY) {
                    unit.setPose(3);
                }
            }
        } else if (unit.posX == players[currentPlayer].posX) {
            if (unit.posY < players[currentPlayer].posY) {
                unit.setPose(1);
                if (!moveUnit(unit)) {
                    unit.setPose(2);
                    if (!moveUnit(unit)) {
                        unit.setPose(4);
                    }
                }
            } else if (unit.posY > players[currentPlayer].posY) {
                unit.setPose(3);
                if (!moveUnit(unit)) {
                    unit.setPose(2);
                    if (!moveUnit(unit)) {
                        unit.setPose(4);
                    }
                }
            }
        } else if (unit.posY == players[currentPlayer].posY) {
            if (unit.posX < players[currentPlayer].posX) {
                unit.setPose(4);
                if (!moveUnit(unit)) {
                    unit.setPose(1);
                    if (!moveUnit(unit)) {
                        unit.setPose(3);
                    }
                }
            } else if (unit.posX > players[currentPlayer].posX) {
                unit.setPose(2);
                if (!moveUnit(unit)) {
                    unit.setPose(3);
                    if (!moveUnit(unit)) {
                        unit.setPose(1);
                    }
                }
            }
        }
    }

    /**
     * Stages up to and including bestLevel show their names, and later ones show a placeholder.
     * With bestLevel 2, stages 0-2 are named.
     */
    public void initLevelMenu(){
        int i;
        System.out.println("passEnd" + bestLevel);
        String[] data = new String[levelNames.length];
        for(i = 0; i < levelNames.length; i++){
            if(i <= bestLevel){
                data[i] = levelNames[i];
            }else{
                data[i] = "空";
            }
        }
        levelMenu = new ItemGrid(null, data, 0, 0, 5, 2, 66);
        levelMenu.centerVertically();
        levelMenu.isFocused();
        levelMenu.centerHorizontally();
    }

    public void initForumMenu(){
        String[] menuItems = new String[menuTitles.length];
        for(int i = 0; i < menuTitles.length; i++){
            menuItems[i] = menuTitles[i];
        }
        forumMenu = new ItemGrid(null, menuItems, 36, 54, 4, 1, 88);
        screenState = 17;
    }

    public void showPostForm(){
        Form form = new Form(menuTitles[2]);
        // The name field holds at most 10 characters of TextField.URL input.
        // The content field holds 128 characters of any input. backCommand and submitCommand must
        // already exist, or addCommand fails.
        nameField = new TextField(authorLabels[0], "", 10, TextField.URL);
        contentField = new TextField(authorLabels[1], "", 128, TextField.ANY);
        form.append(nameField);
        form.append(contentField);
        form.addCommand(backCommand);
        form.addCommand(submitCommand);
        form.setCommandListener(this);
        AppMidlet.display.setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable screen){
        if(cmd == backCommand){
            AppMidlet.display.setCurrent(AppMidlet.canvas);
            screenState = 11;
        } else if(cmd == submitCommand){
            if(nameField.getString() == null || contentField.getString() == null){
                AppMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            } else if(nameField.getString().trim().length() <= 0 || contentField.getString().trim().length() <= 0){
                AppMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            } else {
                sendMessage(nameField.getString(), contentField.getString());
                AppMidlet.display.setCurrent(AppMidlet.canvas);
            }
        } else if(cmd == nextCommand){
            pageIndex++;
            requestType = 3;
            // pageIndex is 0-based but the server page is 1-based. From pageIndex 0, "next"
            // requests page=2. requestType is set before startDownload so onStatus picks the
            // matching messages.
            connection.startDownload((serverUrl + "c=getMSG&j=" + "24" + "&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            screenState = 11;
        } else if(cmd == prevCommand){
            if(pageIndex > 0) pageIndex--;
            requestType = 3;
            connection.startDownload((serverUrl + "c=getMSG&j=" + "24" + "&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            screenState = 11;
        }
    }

    public void sendMessage(String name, String content){
        requestType = 2;
        String name2 = name.trim();
        String content2 = content.trim().replace('|', '\n');
        connection.startDownload((serverUrl + "c=sendMSG&j=" + "24" + "&uname=" + Downloader.encodeValue(name2) + "&msg=" + Downloader.encodeValue(content2)).trim());
    }

    public void onStatus(int code, int extra){
        screenState = 11;
        switch(code){
            case 0:
                String text = null;
                switch(requestType){
                    case 0:
                        text = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                        break;
                    case 1:
                        text = "读取" + menuTitles[0] + "...";
                        break;
                    case 2:
                        text = "正在发送消息...";
                        break;
                    case 3:
                        text = "正在接收数据...";
                        break;
                }
                enterScene(text, 60000);
                refresh();
                break;
            case 1:
                switch(requestType){
                    case 0:
                        refresh();
                        enterScene("下载完成，保存数据！", 1000);
                        break;
                    case 1:
                        System.out.println("script_showMessage");
                        enterScene(connection.getText(), 10000);
                        break;
                    case 2:
                        enterScene("消息发送成功！", 500);
                        forumMenu.focus();
                        break;
                    case 3:
                        enterScene("正在断开网络.", 500);
                        showMessageList(connection.getText());
                        forumMenu.focus();
                        break;
                }
                refresh();
                break;
            case 2:
                if(requestType == 0){
                    enterScene("下载进度：" + connection.getProgress() + "%", 5000);
                }
                break;
            case 3:
            case 101:
                enterScene("连接失败，请重试或改变游戏设置的连接方式！", 0);
                connectFailed = true;
                break;
        }
    }

    public void showMessageList(String text){
        Form form = new Form(menuTitles[1]);
        String messages = text.replace('|', '\n');
        String[] lines = wrapText(messages, 999999);
        int i = 0;
        // a separator follows every second line
        while(i < lines.length){
            form.append(new StringBuffer().append(lines[i]).append('\n').toString());
            if(i % 2 == 1){
                form.append("------------------------\n");
            }
            i++;
        }
        form.addCommand(backCommand);
        form.addCommand(nextCommand);
        form.addCommand(prevCommand);
        form.setCommandListener(this);
        AppMidlet.display.setCurrent(form);
    }
}
