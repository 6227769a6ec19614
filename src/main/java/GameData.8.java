import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable
{
    public final int canvasScale;
    String[] messages;
    int introTimer;
    int cellWidth;
    int cellHeight;
    boolean fadeDone;
    public int curtainHeight;
    public int curtainY;
    public static int paletteGray = 0x85;
    public static int paletteRed = 0x00;
    public static int paletteGreen = 0x00;
    public static int paletteBlue = 0x00;
    public static int packedColor = paletteGray * 0x1000000 + paletteRed * 0x10000 + paletteGreen * 0x100 + paletteBlue;
    static byte[] sprData;
    static byte[] archData;
    static byte[] skillData;
    static byte tileTableCWidth = 18;
    static byte bytesPerTile = 2;
    static byte tileTableAWidth = 10;
    static byte tileTableBWidth = 6;
    static final String[] mainMenuItems = {
        "新的历程", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"
    };
    static final String[] pauseMenuItems = {
        "游戏帮助", "返回游戏", "保存游戏", "重新开始", "游戏设置", "回主菜单"
    };
    static final String[] soundLabels = {
        "音效"
    };
    static byte screenState;
    static Image[] panelImages;
    static Image adImage;
    Image banner;
    Image backBuffer;
    Image cursorImage;
    Image[] itemIcons;
    Image[] arrowImages;
    static ResourceStore gameResources;
    static ResourceStore commonArchive;
    static String[] dialogButtonLabels = {
        "进入", "返回"
    };
    static final byte slotCount = 8;
    static int backgroundColor = 0;
    byte previousState;
    static Role[] players = new Role[2];
    static FixedVector actors = new FixedVector(35);
    static FixedVector actorList = new FixedVector(3);
    int tileWidth;
    int tileHeight;
    int animTick;
    boolean hasSaveData;
    public static Random random = new Random();
    int lastRenderRow;
    int lastRenderCol;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    int[][] collisionMap;
    static byte[] cooldowns;
    static int[] itemCounts;
    byte currentLevel2;
    private int dialogMode;
    ItemGrid introMenu;
    ItemGrid confirmMenu;
    ItemGrid itemListMenu;
    ItemGrid dialogMenu;
    ItemGrid bigPanel;
    static String[] creditLines;
    private static int labelIndex;
    private static FixedVector labelList;
    public static int nameTableSize = 60;
    public static int chapter;
    public int mapWidth;
    public int mapHeight;
    public int playerDirection;
    public FixedVector layers;
    public byte cursorFrame;
    public boolean cursorVisible;
    public static Image cachedBackground;
    public int loadTotal;

    // Parses "u"/"d"/"l"/"r" into movement direction constants; anything else gives 1.
    public int parseDirection(String dir)
    {
        int direction = 1;
        if (dir.compareTo("u") == 0)
        {
            direction = 3;
        }
        else if (dir.compareTo("d") == 0)
        {
            direction = 1;
        }
        else if (dir.compareTo("l") == 0)
        {
            direction = 2;
        }
        else if (dir.compareTo("r") == 0)
        {
            direction = 4;
        }
        return direction;
    }

    // Evaluates a single comparison expression (e.g. "wm=5") against current name table values.
    // Operators: "<", "=", ">", "!" (not equal), "]" (at least), "[" (at most).
    // Returns false if no operator is found.
    public final boolean evaluateComparison(String text)
    {
        String operator = "";
        int operatorPos = 0;
        int cond1 = 0;
        int cond2 = 0;
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int operatorType = 0;
        // Operators are tried in list order and the first one found anywhere in the text wins.
        // Example: "wm]5" means wm >= 5.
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
        // If the right side names a variable whose value is 0, it is parsed as a literal instead.
        // Non-numeric text also parses to 0, so the result is the same.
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
        int andPos = text.indexOf("&&");
        int orPos = text.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0 || orPos > 0)
        {
            int splitPos = andPos > 0 ? andPos : orPos;
            // One character before the operator is dropped, so a space is expected there, as in
            // "a=1 && b=2". An operator at position 0 is not treated as a join. "&&" is looked for
            // before "||".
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

    // Sets labelIndex to the position of the label matching the given name (case-insensitive).
    public final void selectLabel(String name)
    {
        for (int i = 0; i < labelList.size(); i++)
        {
            String labelName = ((String) labelList.getById(i)).toLowerCase();
            name = name.toLowerCase();
            // Labels are stored with a trailing ':', so the name is compared with one appended. If
            // nothing matches, labelIndex is left unchanged.
            if (labelName.compareTo(new StringBuffer().append(name).append(":").toString()) == 0)
            {
                labelIndex = i;
                return;
            }
        }
    }

    // Returns the index of a named variable in the name table, or -1 if not found.
    public final int indexOfName(String name)
    {
        for (int i = 0; i < nameTableSize; i++)
        {
            // Matching is case-insensitive and only the first nameTableSize entries are searched.
            if (varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    // Returns the value of a named variable, or 0 if not found.
    public final int valueOfName(String name)
    {
        for (int i = 0; i < nameTableSize; i++)
        {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return varValues[i];
            }
        }
        return 0;
    }

    public final String getField(String command, int index)
    {
        try
        {
            // The first character is dropped and the rest split on commas. A trailing comma is
            // appended so the last field also ends at a divider. index is 1-based. Example: "m
            // a,3,b" with index 2 gives "3". Empty input, or an index past the last field, returns
            // null.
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
            // Only "true", in any case, counts. A missing field throws and yields false.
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
            String name = getField(command, index).trim();
            // A field that names a variable gives that variable's value ahead of any literal
            // reading. A null field throws and yields 0.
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

    // Executes the next label script command if chapter == 3; sets chapter to 5 when done.
    public final void runScript()
    {
        // Runs one command per call while chapter is 3. After the last label it switches chapter
        // to 5 and empties the label list, so later calls do nothing.
        if (chapter == 3)
        {
            if (labelIndex < labelList.size())
            {
                runCommand((String) labelList.getById(labelIndex));
                labelIndex = labelIndex + 1;
            }
            else
            {
                chapter = 5;
                labelList.clear();
                loadTotal = 0;
                System.gc();
            }
        }
    }

    public void setScreenState(int chapter)
    {
        this.chapter = chapter;
    }

    public static String getNthField(String str, int n, String divide)
    {
        int nthIndex = indexOfNth(str, n, divide);
        int nthIndexEnd = indexOfNthEnd(str, n, divide);
        return new String(str.substring(nthIndex, nthIndexEnd));
    }

    /**
     * Returns the start of the n-th field (1-based), or -1 if fewer dividers exist. Example:
     * "a,b,c," with n=3 returns 4.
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
     * Returns the index of the n-th divider, or the string length if there are fewer. Example:
     * "a,b,c," with n=3 returns 5.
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
     * Returns 0 for null, non-numeric or out-of-range text.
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
                // The 0x80 bit marks a multi-byte form; 0x20 set as well means the three-byte form
                // (low 4 bits of the lead byte), otherwise the two-byte form (low 5 bits).
                // Example: E4 B8 AD gives 0x4<<12 | 0x38<<6 | 0x2D = 0x4E2D.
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
        return new String(ch, 1, out);
    }

    /**
     * Big-endian read of the first four bytes. Example: {0,0,1,2} gives 258.
     */
    public static int readInt32(byte[] data)
    {
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    public void updateChase(Role actor)
    {
        // moveStep must be non-zero. A pose is chosen only when the actor is 1 to moveStep steps
        // off on some axis and off on both axes diagonally. Example: moveStep 4, posX 100,
        // maxCount 88 gives deltaX 3.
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
            // Filled panels are widened to at least 8 by 16.
            if (width < 8)
            {
                width = 8;
            }
            if (height < 16)
            {
                height = 16;
            }
            // This also overwrites the static packedColor, keeping paletteGray as the top byte.
            packedColor = paletteGray * 0x1000000 + 4915200 + 32512 + 186;
            fillPanel(g, packedColor, x, y, width - 3, height, false);
        }
        g.setClip(x - 3, y, width - 4, height);
        // Edge tiles repeat one extra time to cover any remainder. The clip trims the overflow so
        // it stays clear of the corners.
        for (int j = 0; j < width / panelImages[1].getWidth() + 1; j++)
        {
            drawImage(g, panelImages[1], x + panelImages[1].getWidth() * j + 4, y);
            drawImage(g, panelImages[7], x + panelImages[1].getWidth() * j + 4, y + height - panelImages[7].getHeight());
        }
        // The side edges and corners are drawn only when both sides exceed 8. Otherwise the clip
        // is left at the top/bottom edge rectangle.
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
            // The corners are drawn last, with the clip widened to the full Scene by screenHeight
            // area.
            g.setClip(0, 0, Scene, screenHeight);
            drawImage(g, panelImages[0], x, y);
            drawImage(g, panelImages[2], x + width - panelImages[2].getWidth(), y);
            drawImage(g, panelImages[6], x, y + height - panelImages[6].getHeight());
            drawImage(g, panelImages[8], x + width - panelImages[8].getWidth(), y + height - panelImages[8].getHeight());
        }
    }

    // Splits a '|'-separated resource string, alternating segments into left and right.
    private void splitText(String key, int expectedCount, String[] left, String[] right)
    {
        String data = null;
        if (gameResources != null)
        {
            data = gameResources.getString(key);
        }
        // Falls back to commonArchive when gameResources is absent or lacks the key.
        if (data == null)
        {
            data = commonArchive.getString(key);
        }
        int segmentIndex = 0;
        int position = 0;
        // Even segments go to left and odd ones to right, paired by segment/2. Text after the last
        // '|' is ignored. Example: "a|b|c|d|" gives left {a,c} and right {b,d}.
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

    public static int readTileA(int index, int level)
    {
        // Tables are row-major rows of 16-bit big-endian entries, and each row skips one leading
        // entry. Example: readTileA(2, 3) reads bytes 2*10*2 + 3*2 + 2 = 48 and 49.
        int offset = index * tileTableAWidth * bytesPerTile + level * bytesPerTile + 1 * bytesPerTile;
        // The high byte keeps its sign, so entries of 0x8000 and above come back negative.
        // getFilteredItemNames relies on this to drop items.
        return archData[offset] << 8 | archData[offset + 1] & 0xFF;
    }

    public static int readTileB(int index, int level)
    {
        int offset = index * tileTableBWidth * bytesPerTile + level * bytesPerTile + bytesPerTile;
        return skillData[offset] << 8 | skillData[offset + 1] & 0xFF;
    }

    public static int readTileC(int index, int level)
    {
        int offset = index * tileTableCWidth * bytesPerTile + level * bytesPerTile + bytesPerTile;
        return sprData[offset] << 8 | sprData[offset + 1] & 0xFF;
    }

    // Places the given player at the map position and fills all 16 collisionMap entries with it.
    public void resetPlayer(int currentIndex)
    {
        int marginX = 0;
        int marginY = 0;
        // Tile counts are turned into pixels. Every collisionMap row needs at least three columns,
        // and all 16 rows start at the same spawn point.
        marginX = mapWidth * tileWidth;
        marginY = mapHeight * tileHeight;
        for (int i = 0; i < 16; i++)
        {
            collisionMap[i][0] = marginX;
            collisionMap[i][1] = marginY;
            collisionMap[i][2] = playerDirection;
        }
        players[currentIndex].posX = marginX;
        players[currentIndex].posY = marginY;
        repaint();
    }

    // Builds the sound option menu, centers it and sets screenState 0x4b.
    public void initMainMenu()
    {
        introMenu = new ItemGrid(null, soundLabels, 0, 0, 3, 1, 0x4c);
        updateSoundLabel();
        introMenu.centerVertically();
        introMenu.centerHorizontally();
        introMenu.cellWidth = 0x82;
        introMenu.focus();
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
        setScreenState(4);
        creditLines = wrapText(text, Scene - 20);
        bigPanel = new ItemGrid(null, creditLines, 0, 0, 1, 1, 0x14);
        // The message panel ends around mid-screen, and the buttons start at mid-screen below it.
        bigPanel.top = screenHeight / 2 - bigPanel.getHeight2();
        bigPanel.cellWidth = 0x73;
        bigPanel.focus();
        bigPanel.enabled = false;
        int columns = 2;
        int rows = 1;
        int buttonWidth = 0x73;
        // Any other mode keeps the button labels from the previous call.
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
        dialogMenu = new ItemGrid(null, dialogButtonLabels, (Scene - bigPanel.getWidth2()) / 2, screenHeight / 2, columns, rows, 0x14);
        dialogMenu.cellWidth = buttonWidth;
        dialogMenu.focus();
        // The curtain starts closed at the bottom of the screen.
        curtainHeight = 0;
        curtainY = screenHeight;
        screenState = 0x4c;
    }

    // Draws four gradient bars (grayscale, red, green, blue) each with 32 steps.
    // Draws the adImage marker on each bar at the position of the matching palette value.
    public void drawColorPalette(Graphics g, int left, int top)
    {
        int origX = left;
        int origY = top;
        int alpha = 0;
        for (int v = 0; v < 4; v++)
        {
            int posX = left;
            int posY = top + v * 20;
            // Each bar is 32 swatches of 2 px, 64 px wide in total. The gray bar runs from white
            // to black.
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
            // Marker x is left + value/8*2 - 2. Example: paletteGray 0x85 gives 16*2 - 2 = 30. The
            // anchor is LEFT | TOP.
            g.drawImage(adImage, left + alpha / 8 * 2 - 2, posY - 2, 4 | 16);
        }
    }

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
        // Mode 0 uses one randomly picked image; other modes pass the whole set.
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
                // Offsets fall in -19..19. Without fill, y offsets point upward only. lifetime
                // must be non-zero for the modulo.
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
        itemListMenu = new ItemGrid(null, getFilteredItemNames(), 0, 0, 3, 1, 0x6e);
        itemListMenu.framed = true;
        itemListMenu.top = topY;
        itemListMenu.headerLines = wrapText(" ", Scene - 40);
        itemListMenu.focus();
        itemListMenu.wrap = true;
        // The state is saved so that closing the list can return to it.
        previousState = screenState;
        screenState = 0x17;
    }

    public void drawItemBar(Graphics g)
    {
        String header = "物品栏";
        itemListMenu.paint(g);
        int gridHeight = itemListMenu.getHeight2();
        // The header appears only after showTicks reaches 3 and the selected entry holds an item.
        // Centering assumes 16 px per character.
        if (itemListMenu.showTicks >= 3 && cooldowns[itemListMenu.getSelectedIndex()] >= 0)
        {
            drawOutlinedString(g, header, (Scene - header.length() * 16) / 2, (screenHeight - gridHeight + 5) / 2, 0, 0xffffff);
        }
    }

    // Renders the item detail panel: wrapped description text and the item icon.
    public void drawItemDetail(Graphics g)
    {
        int panelWidth = 0x80;
        int panelHeight = 0x96;
        drawPanel(g, leftX, topY - 10, panelWidth, panelHeight, true);
        g.setColor(0);
        // Black is painted over the panel fill so the text contrasts.
        g.fillRect(leftX + 2, topY - 10 + 2, panelWidth - 4, panelHeight - 4);
        byte slot = cooldowns[itemListMenu.getSelectedIndex()];
        String[] wrappedText = wrapText(itemDescriptions[slot], 100);
        for (int i = 0; i < wrappedText.length; i++)
        {
            drawOutlinedString(g, wrappedText[i], leftX + 15, topY + 80 + i * 20, 0xffffff, 0);
        }
        // Slots 26 to 30 reuse the icons of other items. The description above is read before this
        // remap, so it still uses the item's own slot.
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
        g.drawImage(itemIcons[slot], leftX + (panelWidth - itemIcons[slot].getWidth() >> 1), topY + 10, 0);
    }

    public void setEquipped(int id, boolean enabled)
    {
        if (enabled)
        {
            int activeIndex = indexOfById(id, 1);
            if (activeIndex < 0)
            {
                return;
            }
            Role player = (Role) actors.getById(activeIndex);
            player.hasHit = true;
            int listSize = actorList.size();
            // If the last list member has the higher kind, it is kept last and the new role is
            // inserted before it.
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
                // R1/R2 are 2 while the role is in the list and 0 after it leaves.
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
            // This looks up actors rather than actorList, both to clear the flags and to find the
            // index.
            int actorIndex = indexOfById(id, 1);
            ((Role) actors.getById(actorIndex)).hasHit = false;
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

    public void setCursorImage(String path, ResourceStore fromDisk)
    {
        banner = fromDisk.getImage(path);
        cursorVisible = true;
        cursorFrame = 0;
    }

    public void setSlotImage(int roleId, String imagePath, int width, int height, int framesAcross, int timer, int kind)
    {
        Image image = commonArchive.getImage(imagePath);
        if (image == null)
        {
            image = gameResources.getImage(imagePath);
        }
        // Only the first slice is kept, in the static cachedBackground.
        Image[] slices = splitImage(image, width, height, framesAcross - 1);
        cachedBackground = slices[0];
        ((Role) actors.getById(indexOfById(roleId, kind))).bubbleTimer = (byte) timer;
    }

    public void setSlotSelected(int roleId, boolean selected)
    {
        int listIndex = indexOfById(roleId, 0);
        if (listIndex < 0)
        {
            return;
        }
        if (selected)
        {
            // Example: roleId 0 loads "/1.i".
            cachedBackground = commonArchive.getImage(new StringBuffer().append("/").append(roleId + 1).append(".i").toString());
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
            // An interrupt is ignored, so the sleep may end early.
            Thread.sleep(delay);
        }
        catch (InterruptedException error)
        {
            ;
        }
    }

    public void drawBackground(Graphics g)
    {
        int cellCols = Scene / 20;
        int cellRows = screenHeight / 20;
        g.setColor(backgroundColor);
        // The extra row and column cover partial cells at the screen edge.
        for (int c = 0; c < cellCols + 1; c++)
        {
            for (int r = 0; r < cellRows + 1; r++)
            {
                g.fillRect(c * 20, r * 20, cellWidth, cellHeight);
            }
        }
    }

    public void setCellSize(boolean expand)
    {
        fadeDone = expand;
        cellWidth = 20;
        cellHeight = 20;
    }

    // Prepares the title menu labels and images and sets screenState 0x65.
    public void initSaveSlots()
    {
        // The labels are copied so that replacing entry 1 leaves mainMenuItems unchanged.
        messages = new String[mainMenuItems.length];
        for (int i = 0; i < mainMenuItems.length; i++)
        {
            messages[i] = mainMenuItems[i];
        }
        String prev = mainMenuItems[1];
        arrowImages = splitImage(gameResources.getImage("/arrow.i"), 27, 27, -1);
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
        setCellSize(false);
        screenState = 0x65;
    }

    // Initialises the in-game pause/options menu (6-item vertical list) and sets screenState 0x12.
    public void initOptionsMenu()
    {
        String[] items = new String[pauseMenuItems.length];
        for (int i = 0; i < pauseMenuItems.length; i++)
        {
            items[i] = pauseMenuItems[i];
        }
        String resumeLabel = items[1];
        confirmMenu = new ItemGrid(null, items, 0, 0, 6, 1, 0x58);
        confirmMenu.centerVertically();
        confirmMenu.centerHorizontally();
        confirmMenu.captions[1] = resumeLabel;
        screenState = 0x12;
    }

    public void refresh()
    {
        Graphics g = backBuffer.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int startCol = getScrollCol();
        int startRow = getScrollRow();
        int visibleCols = atRightEdge();
        int visibleRows = atBottomEdge();
        // atRightEdge/atBottomEdge serve as visible tile counts. The whole window is redrawn into
        // backBuffer.
        for (int r = startRow; r < startRow + visibleRows; r++)
        {
            for (int c = startCol; c < startCol + visibleCols; c++)
            {
                drawTile(g, c, r, startCol, startRow);
            }
        }
        // lastRenderRow holds the start column and lastRenderCol the start row.
        lastRenderRow = startCol;
        lastRenderCol = startRow;
    }

    public String[] getFilteredItemNames()
    {
        int filteredCount = 0;
        for (int index = 0; index < itemCounts.length; index++)
        {
            // Each pass clears the slot at index before any match is stored at filteredCount,
            // which is never above index. So the first filteredCount entries hold matching item
            // indices in order, and every later entry ends as -1. cooldowns must be at least as
            // long as itemCounts.
            cooldowns[index] = -1;
            // Only items whose readTileA entry for currentLevel2 is non-negative and whose count
            // is positive are listed.
            if (readTileA(index, currentLevel2) >= 0 && itemCounts[index] > 0)
            {
                cooldowns[filteredCount] = (byte) index;
                filteredCount++;
            }
        }
        String[] resultNames = null;
        if (filteredCount > 0)
        {
            resultNames = new String[filteredCount];
            int resultIndex = 0;
            int startIndex = cooldowns[0];
            for (int index = startIndex; index < itemCounts.length; index++)
            {
                if (itemCounts[index] > 0)
                {
                    resultNames[resultIndex] = itemNames[index];
                    resultIndex++;
                }
            }
            return resultNames;
        }
        // With no matching item this returns null rather than an empty array.
        return null;
    }
}
