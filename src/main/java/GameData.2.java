import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds game state and resources, runs the frame loop, and reads and writes the save record.
 * screenState selects what each frame does.
 */
public class GameData extends Painter  implements  Runnable, CommandListener, DownloadListener,Drawable 
{
    public int maxLives = 2;
    public Image[] icons;
    public Image coinIcon;


    public boolean hasDigSkill = true;
    public boolean hasFangSkill = true;
    public boolean hasMorphSkill = true;
    public boolean hasFireSkill = true;
    
    public int bestScore = 0;

    //当前关卡进度
    public int currentLevel = 0;

    int menuIndex;

    int blinkFlag;
    int barOffset;
    int barDelta;

    int introTimer;

    int cellWidth;
    int cellHeight;
    boolean fadeDone;

    ParticleSystem mapLayer;

    ParticleSystem overlayLayer;
    
    public boolean cacheEnabled;
    
    public boolean menuActive;

    public int hintLevel;

    public int frameCounter;

    boolean countFrames;

    public static int paletteGray = 0x85;
    public static int paletteRed = 0x00;
    public static int paletteGreen = 0x00;
    public static int paletteBlue = 0x00;
    /**
     * Gray fills bits 24-31, then red, green and blue take one byte each. Example: 0x85, 0, 0, 0
     * packs to 0x85000000. A top byte above 0x7F makes the int negative, but the bit pattern is
     * still the packed value.
     */
    public static int packedColor = paletteGray * 0x1000000 +
                                paletteRed * 0x10000 +
                                paletteGreen * 0x100 +
                                paletteBlue;
    
    static byte[] sprData;
    static byte[] archData;
    static byte[] skillData;

    static byte screenState;

    public static int frameMillis;

    public static MidiPlayer bgMusic;
    
    static Image[] panelImages;
    static Image adImage;

    Image backgroundImage;

    Image backdrop;

    Image banner;

    Image background;

    Image cursorImage;

    Image hudBar;

    Image cursorImage2;

    Image[] effectImages;

    Image[] arrowImages;

    Image[] avatars;

    Image[][] animImages;

    Image[] portraits;

    int frameCounter2;

    static ResourceStore gameResources;
    static ResourceStore commonArchive;

    static byte cacheCount;
    static byte cacheSize = 30;
    static String[] cachedNames = new String[cacheSize];
    static Image[][] cachedImages = new Image[cacheSize][1];

    boolean running;

    static Role[] players = new Role[2];

    static FixedVector actors = new FixedVector(35);

    static FixedVector actorList = new FixedVector(3);

    public static int scrollX, scrollY;

    byte[] mapData2;

    int mapCols;
    int mapRows;

    int tileWidth;
    int tileHeight;
    int colIndex;

    int rowIndex;

    static boolean busy;

    boolean paused;

    int animTick;

    String currentArchive;

    String currentPath2;

    boolean hasSaveData;

    int savedScrollX;
    int savedScrollY;

    public static String[] itemNames;
    public static String[] itemDescriptions;

    public static String[] spriteNames;
    public static String[] spriteDescriptions;

    public static String[] skillNames;

    public static String[] playerNames;

    boolean actionBlocked;

    static int cellSize = 40;
    static byte[][] skillLevels = new byte[3][5];
    int[][] collisionMap;
    static byte[] cooldowns;
    static int[] itemCounts;
    int[] gold;
    int[] exp;
    int[] attackValues;
    int[] speeds;
    static int[] hpMax = new int[3];
    static int[] hpCurrent = new int[3];
    static int[] maxMana = new int[3];

    static int[] curMana = new int[3];
    static int[] defense = new int[3];
    static int[] agility = new int[3];
    int[] luck;
    int[] intelligence;

    ItemGrid optionMenu;
    ItemGrid introMenu;

    ItemGrid menuB;

    int animPhase;

    int barProgress;

    int spriteX;
    int spriteY;

    int moveLimit;

    int moveSpriteId;

    int shakeX;
    int shakeY;

    int shakeStep;

	private static int labelIndex;
	
	private static FixedVector labelList;
	
	public static int chapter;
	
    public FixedVector layers;
    
    public byte[][] skillGrid;
    
    public byte[] slotIndex;
    
    public boolean cursorVisible;
    
    public String[] menuItems;
    
    public int[] intArgs;
    
    public int lineIndex;
    
    public Image bgLayer;
    
    public int textPos;
    
    public int scrollLine;

    public int loadTotal;
    
    public boolean keyHeld;
    
    public int keyStep;
    
    public boolean introPlayed;
    
    static Downloader connection = new Downloader();

    public void loadResources()
    {
        gameResources = new ResourceStore("/ma.pak");

        banner = gameResources.getImage("/mo.i");
        
        archData = gameResources.getBytes("/g.arm");
       
        // The first two bytes are a big-endian count. Example: 0x01, 0x2C gives 300. This count
        // sizes itemNames, itemCounts and cooldowns, and so the number of item ints in a save
        // record.
        cellSize = ((archData[0] << 8) | (archData[1] & 0xff));

        itemNames = new String[cellSize];
        itemDescriptions = new String[cellSize];
       
        splitText("/g.ars", cellSize, itemNames, itemDescriptions);
        itemCounts = new int[cellSize];
        cooldowns = new byte[cellSize];
        
        sprData = gameResources.getBytes("/g.spr");
        
        // Same two-byte big-endian count header as /g.arm.
        int spriteCount = (sprData[0] << 8) | (sprData[1] & 0xff);
    
        spriteNames = new String[spriteCount];
        spriteDescriptions = new String[spriteCount];
       
        splitText("/g.sps", spriteCount, spriteNames, spriteDescriptions);
        
        skillData = gameResources.getBytes("/g.ski");
       
        int skillCount = (skillData[0] << 8) | (skillData[1] & 0xff);
       
        skillNames = new String[skillCount];
        playerNames = new String[skillCount];
        
        splitText("/g.sks", skillCount, skillNames, playerNames);
        
        repaint();
        // State 100 hands run() the staged loading sequence.
        screenState = 100;
    }

    public void loadGameImages()
    {
        banner = null;

        commonArchive = new ResourceStore("/co.pak");
        gameResources = new ResourceStore("/ma.pak");

        adImage = commonArchive.getImage("/ad.i");
        hudBar = commonArchive.getImage("/menuBarImg.i");
        avatars[0] = commonArchive.getImage("/menuBarR0.i");
        avatars[1] = commonArchive.getImage("/menuBarR1.i");
        coinIcon = commonArchive.getImage("/remedy.i");
        icons = splitImages(commonArchive.getImage("/num.i"), 9, 13, -1);
        cursorImage2 = commonArchive.getImage("/hp.i");
        animImages[0][0] = commonArchive.getImage("/skillDustImg.i");
        animImages[0][1] = commonArchive.getImage("/skillLightImg.i");
        animImages[1][0] = commonArchive.getImage("/skillChanggeImg.i");
        animImages[1][1] = commonArchive.getImage("/skillFireImg.i");
        
        effectImages = splitImages(commonArchive.getImage("/r0magic_2.i"), 16, 16, -1);
        
        portraits[0] = commonArchive.getImage("/tx0.i");
        portraits[1] = commonArchive.getImage("/tx1.i");
        
        backdrop = gameResources.getImage("/ma.i");
        background = gameResources.getImage("/me.i");
        adImage = gameResources.getImage("/ad.i");
        panelImages = splitImages(commonArchive.getImage("/r.i"), 13, 13, -1);
        hasSaveData = hasSavedData();
        initSaveSlots();

        menuIndex = 0;
        introTimer = 12;
        blinkFlag = 1;
        barOffset = cursorImage.getHeight() - 3;
        barDelta = 0;
        setCellSize(false);
        screenState = 101;
        System.gc();
    }

    public void startScene(boolean fromSave, int level)
    {
        // busy is held for the whole scene switch. Images are released and gc requested before the
        // script loads, so old and new assets are not held together.
        busy = true;
        screenState = -1;
        background = null;
        arrowImages = null;
        backdrop = null;
        adImage = null;
        menuB = null;
        System.gc();

        if (fromSave)
        {
            loadGame(fromSave, level);
        }
        else
        {
            labelList = new FixedVector(90);
            
            animTick = 0;
            
            bgLayer = Image.createImage(Scene, screenHeight);
            
            loadScript(commonArchive, "/main.s");
            setScreenState(3);
            setCellSize(false);
            screenState = 10;
        }

        busy = false;
    }

    public void run()
    {
        while (true)
        {
            if (running)
            {
                // Shrinks cellWidth and cellHeight by 2 per tick until cellWidth reaches 0 or
                // below. After that fadeDone stays set and the shrink never runs again.
                if (!fadeDone && cellWidth > 0)
                {
                    cellWidth -= 2;
                    cellHeight -= 2;
                    repaint();

                    if (cellWidth <= 0)
                    {
                        fadeDone = true;
                    }
                }
                if (!cacheEnabled)
                {
                }
                else
                {
                    if (mapLayer != null)
                    {
                        menuActive = false;
                        mapLayer.updateBubbles();
                    }
                    if (hintLevel == 2)
                    {
                        if (overlayLayer != null)
                        {
                            menuActive = true;
                            overlayLayer.tick();
                        }
                    }
                }
                // Timing starts here, so the fade and particle updates above are not counted
                // against frameMillis.
                long startTime = System.currentTimeMillis();
                // States -1 to 99 are in-game states driven by the script. 100 and above are the
                // loading and menu states handled in the else branch.
                if (screenState >= -1 && screenState < 100)
                {
                    frameCounter2++;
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
                            // Each line appears on the tick equal to its intArgs entry, so intArgs
                            // needs at least menuItems.length entries in rising order. An entry
                            // not greater than the one before it is never reached, and the
                            // sequence stops at that line.
                            if (animTick > 0 && lineIndex < menuItems.length)
                            {
                                if (animTick == intArgs[lineIndex])
                                {
                                    setCursorImage(menuItems[lineIndex], commonArchive);
                                    lineIndex++;
                                    textPos = 0;
                                    scrollLine = 0;
                                }
                            }
                            else if (animTick > intArgs[menuItems.length - 1] + 15
                                     && lineIndex >= menuItems.length)
                            {
                                // The scene ends 15 ticks after the last line's tick. Example: a
                                // last entry of 200 triggers cleanup on tick 216. Intro images are
                                // dropped before the next state loads.
                                busy = true;
                                lineIndex = 0;
                                textPos = 0;
                                scrollLine = 0;
                                banner = null;
                                bgLayer = null;
                                cursorVisible = false;
                                System.gc();
                                
                                if (screenState == 26)
                                {
                                    changeScreen(0);
                                    busy = false;
                                }
                                else if (screenState == 10)
                                {
                                    loadGame(false, 0);
                                }
                            }
                            break;
                        case 11:
                            if (actionBlocked)
                            {
                                // Post-increment: the walk step runs while spriteY, before the
                                // increment, is at most moveLimit. Example: spriteY 0 and
                                // moveLimit 4 give five steps, then state 3 on the sixth tick.
                                if (spriteY++ <= moveLimit)
                                {
                                    Role role = findUnit(moveSpriteId, 0);
                                    role.setPose(spriteX);
                                    randomWalk(role, role.pose);
                                }
                                else
                                {
                                    setScreenState(3);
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
                        case 12:
                            // animPhase cycles through 0..4. The check sees 4, increments, and
                            // resets to 0.
                            if (animPhase++ > 3)
                            {
                                animPhase = 0;
                            }
                            break;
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
                            // barProgress is a multiple of 3. From 0 that is 24, 48, … 168, seven
                            // passes.
                            while (barProgress < 185)
                            {
                               
                                barProgress += 8;
                                if (barProgress > 185)
                                {
                                    barProgress = 185;
                                }
                                if (barProgress % 3 == 0)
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
                            // Moves the view by up to shakeStep per axis each tick toward the
                            // remaining offset. The last step is trimmed so the total equals the
                            // requested amount. Example: shakeX 10 with step 4 scrolls 4, 4, then
                            // 2.
                            int dx = shakeStep;
                            int dy = shakeStep;
                            if (shakeX > 0)
                            {
                                shakeX -= dx;
                                if (shakeX < 0)
                                {
                                    dx += shakeX;
                                    shakeX = 0;
                                }
                                scrollX -= dx;
                                // Map width in pixels is mapCols << 4, 16 per tile. scrollX stays
                                // between -(mapCols*16 - Scene) and 0. Example: 20 columns and
                                // Scene 240 clamp at -80.
                                int maxScroll = (mapCols << 4) - Scene;
                                if (Math.abs(scrollX) > maxScroll && scrollX < 0)
                                {
                                    scrollX = -((mapCols << 4) - Scene);
                                }
                            }
                            else if (shakeX < 0)
                            {
                                shakeX += dx;
                                if (shakeX > 0)
                                {
                                    dx -= shakeX;
                                    shakeX = 0;
                                }
                                scrollX += dx;
                                if (scrollX > 0)
                                {
                                    scrollX = 0;
                                }
                            }
                            if (shakeY > 0)
                            {
                                shakeY -= dy;
                                if (shakeY < 0)
                                {
                                    dy += shakeY;
                                    shakeY = 0;
                                }
                                scrollY -= dy;
                                // Same clamp vertically, against screenHeight.
                                int maxScroll = (mapRows << 4) - screenHeight;
                                if (Math.abs(scrollY) > maxScroll && scrollY < 0)
                                {
                                    scrollY = -((mapRows << 4) - screenHeight);
                                }
                            }
                            else if (shakeY < 0)
                            {
                                shakeY += dy;
                                if (shakeY > 0)
                                {
                                    dy -= shakeY;
                                    shakeY = 0;
                                }
                                scrollY += dy;
                                if (scrollY > 0)
                                {
                                    scrollY = 0;
                                }
                            }
                            // Once both offsets are used up, busy is released and control returns
                            // to state 11.
                            if (shakeX == 0 && shakeY == 0)
                            {
                                busy = false;
                                setScreenState(3);
                                screenState = 11;
                            }

                            break;
                    }
                    
                    // State 14 already advanced the layers in its own case, so they are not
                    // advanced a second time here.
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
                    if (!paused)
                    {
                        refresh();
                    }
                }
                else
                {

                    switch (screenState)
                    {
                        case 100:
                            animTick++;
                            // Loading is spread across ticks so the screen redraws between steps:
                            // a second image at tick 20, a third at 56, and the full asset load at
                            // 76.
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
                        case 101:
                            // introTimer starts at 12 and is decremented before the test, so
                            // blinkFlag clears on the sixth tick, when the timer reaches 6.
                            introTimer--;
                            if (blinkFlag > 0 && introTimer % 6 == 0)
                            {
                                blinkFlag = 0;
                            }
                            // barOffset eases up 3 px per tick to the cursorImage height minus 3,
                            // and barDelta eases down 3 per tick to 0. Any overshoot is clamped in
                            // both cases.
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
                        case 102:
                            menuB.tickScroll();
                            repaint();
                            break;
                        case 103:
                            refresh();
                            break;
                    }

                }
                
                if (keyHeld)
                {
                    // While a key is held, the selected introMenu row (0 to 3) moves one component
                    // by keyStep per frame, clamped to 0..255.
                    switch (introMenu.selected)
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
                    // Repacked after every adjustment so packedColor always matches the four
                    // clamped components.
                    packedColor = paletteGray * 0x1000000 +
                                   paletteRed * 0x10000 +
                                   paletteGreen * 0x100 +
                                   paletteBlue;
                }

                // 等待直到本帧的时间用完
                while (System.currentTimeMillis() - startTime < frameMillis)
                {
                    // A frame that already took longer than frameMillis does not wait, and no time
                    // is carried over to the next frame.
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Sum of the per-character widths. Empty text gives 0.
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
     * Draws the string at the eight one-pixel neighbours in outlineColor, then once on top in
     * fillColor. MIDP treats anchor 0 as TOP|LEFT, so all nine draws share the same anchoring.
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
    
    public static String[] wrapText(String text, int width)
    {
        int lineStart = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        int lineCount = 0;

        FixedVector lines = new FixedVector(90);

        // Widths are summed from the second character on. A break at width pushes the character at
        // i to the start of the next line. A '\n' ends the line and is kept in neither line.
        for (int i = 1; i < text.length(); i++)
        {
            lineWidth += smallFont.charWidth(text.charAt(i));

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

        // Whatever follows the last break becomes the final line. Empty text gives an empty array,
        // and text with no break gives one line holding all of it.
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

    public void loadGame(boolean fromSave, int level)
    {
        if (bgMusic == null)
        {
            bgMusic = new MidiPlayer("/bg.mid");
        }
        if (!introPlayed)
        {
            bgMusic.play();
        }

        connection.setListener(this);
        introPlayed = false;
        currentLevel = level;

        players[0] = new Role(0, 0);
        players[1] = new Role(1, 1);
        players[0].hasHit = true;
        players[1].hasHit = false;
        players[0].fireDelay = 3;
        players[1].fireDelay = 3;
        hasDigSkill = false;
        hasFangSkill = false;
        hasMorphSkill = false;
        hasFireSkill = false;

        for (int i = 0; i < 3; i++)
        {
            gold[i] = 0;
            exp[i] = 0;
            speeds[i] = 1;
            attackValues[i] = readTileC(i, 1);
            hpMax[i] = readTileC(i, 2);
            hpCurrent[i] = hpMax[i];
            maxMana[i] = readTileC(i, 3);
            curMana[i] = maxMana[i];
            defense[i] = readTileC(i, 4);
            agility[i] = readTileC(i, 5);
            luck[i] = readTileC(i, 7);
            intelligence[i] = readTileC(i, 8);
        }

        // Applied after the table loop so these starting values override what readTileC supplied.
        speeds[0] = 2;
        gold[0] = 700;
        exp[0] = 1333;
        maxMana[2] = curMana[2] = 2000;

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
            cooldowns[i] = -1;
        }

        // Runs before the save record is read, so values from the save are applied after it.
        initAssets();

        if (fromSave)
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore("S1", true);
                if (store.getNumRecords() > 0)
                {
                    // chapter is 5 while the record is read, and 3 once loading finishes or when
                    // the store is empty. On an exception the method returns and chapter keeps
                    // whatever was set before it.
                    chapter = 5;
                    labelList.clear();
                    loadTotal = 0;
                    System.gc();
                    // A single space as the current path makes the next changeArchive call with
                    // any other path reload the archive.
                    currentPath2 = " ";
                    refresh();
                    
                    // Record 1 is the only record. saveGame deletes and recreates "S1" before
                    // adding, and the first record of a new store gets ID 1.
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                    DataInputStream dataIn = new DataInputStream(byteIn);

                    savedScrollX = scrollX;
                    savedScrollY = scrollY;
                    // The fields are read in exactly the order saveGame writes them. Adding,
                    // removing or reordering a field in one method but not the other misreads
                    // every value after it. The number of item ints comes from itemCounts.length,
                    // which the /g.arm header sets, so a record written under a different item
                    // count shifts all later fields.
                    bestScore = dataIn.readInt();
                    maxLives = dataIn.readInt();
                    hasDigSkill = dataIn.readBoolean();
                    hasFangSkill = dataIn.readBoolean();
                    hasMorphSkill = dataIn.readBoolean();
                    hasFireSkill = dataIn.readBoolean();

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
                            // 16 shorts per slot go into column i of collisionMap, in the same
                            // order saveGame writes them.
                            collisionMap[k][i] = dataIn.readShort();
                        }
                    }

                    labelIndex = 0;
                    
                    dataIn.close();
                    byteIn = null;
                    dataIn = null;
                    store.closeRecordStore();
                    store = null;
                    System.gc();
                    
                    chapter = 3;
                    loadScript(commonArchive, "/" + level + ".s");
                    return;
                }
                else
                {
                    chapter = 3;
                    store.closeRecordStore();
                    return;
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
        else
        {
            loadScript(commonArchive, "/start.s");
        }
    }

    public void saveGame()
    {
        try
        {
            RecordStore store = null;
            // Opening with create=true makes sure the store exists, so deleteRecordStore below
            // does not throw for a missing store. Deleting and recreating leaves the new data as
            // the sole record, with ID 1, which is the record loadGame reads.
            store = RecordStore.openRecordStore("S1", true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("S1");

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            
            // The first int is the highest level reached. currentLevel replaces bestScore only
            // when it is larger.
            if (currentLevel > bestScore)
            {
                bestScore = currentLevel;
                dataOut.writeInt(currentLevel);
            }
            else
            {
                dataOut.writeInt(bestScore);
            }
            
            dataOut.writeInt(maxLives);
            dataOut.writeBoolean(hasDigSkill);
            dataOut.writeBoolean(hasFangSkill);
            dataOut.writeBoolean(hasMorphSkill);
            dataOut.writeBoolean(hasFireSkill);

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
                    dataOut.writeShort(collisionMap[j][i]);
                }
            }

            store = RecordStore.openRecordStore("S1", true);
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            
            store.closeRecordStore();
            store = null;
            
            byteOut.close();
            byteOut = null;
            dataOut.close();
            dataOut = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        enterScene("游戏已保存", 2000);
        hasSaveData = true;
    }

    public static void clearImageCache()
    {
        actors.clear();
        actorList.clear();
        // The old arrays are dropped and gc is requested before the new ones are allocated, so
        // both sets are never held at once.
        cachedNames = null;
        cachedImages = null;
        System.gc();
        cachedNames = new String[cacheSize];
        cachedImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * The cache is keyed only by name. A later call with the same name but different frame sizes
     * returns the first split. It holds at most cacheSize (30) names, so clearImageCache must run
     * before more distinct names are requested.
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
            cachedNames[cacheCount] = name;
            cachedImages[cacheCount] = splitImages(res.getImage(name), frameWidth, frameHeight, -1);
            cacheCount++;

            return cachedImages[cacheCount - 1];
        }
        else
        {
            // A known name whose frames are null is split again in place.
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
     * A path equal to currentPath2 returns at once without reloading. Otherwise tiles and cached
     * images are released and the old store is dropped before the new one opens, to limit peak
     * memory. Returns true in both cases.
     */
    public boolean changeArchive(String path)
    {
        currentArchive = path;

        if (currentPath2.compareTo(path) == 0)
        {
            return true;
        }

        boolean changed = true;
        clearTiles();
        clearImageCache();
        gameResources = null;
        System.gc();
        currentPath2 = path;
        gameResources = new ResourceStore(path);
        setScreenState(3);
        return changed;
    }

    public final int getScrollCol()
    {
        if (tileWidth <= 0)
        {
            return 0;
        }
        // scrollX is 0 or negative, so its absolute value is the pixel offset into the map.
        return Math.abs(scrollX) / tileWidth;
    }

    public final int getScrollRow()
    {
        if (tileHeight <= 0)
        {
            return 0;
        }
        // The shift divides by 16 whatever tileHeight is; tileHeight serves only as the nonzero
        // guard. Example: scrollY -50 gives row 3.
        return Math.abs(scrollY) >> 4;
    }

    public final int atRightEdge()
    {
        // When the map's right edge meets the view edge, no column is partly shown, so no extra
        // one is counted. Example: 20 columns (320 px), Scene 240, scrollX -80.
        if ((mapCols << 4) + scrollX == Scene)
        {
            return colIndex;
        }
        else
        {
            return colIndex + 1;
        }
    }

    public final int atBottomEdge()
    {
        // Same rule for rows, against screenHeight.
        if ((mapRows << 4) + scrollY == screenHeight)
        {
            return rowIndex;
        }
        else
        {
            return rowIndex + 1;
        }
    }

    public final int getTileValue(int col, int row, int offset)
    {
        // Each map cell takes two bytes after a 4-byte header, and offset picks one of the two (0
        // or 1). Example: mapCols 20, col 3, row 2 gives (20*2+3)*2 + 4 = 90, plus offset. The
        // byte is widened to int before Math.abs, so the result runs from 0 to 128.
        return Math.abs(mapData2[((mapCols * row + col) << 1) + offset + 4]);
    }
    
}
