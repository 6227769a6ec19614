import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Script-driven game state: holds scene images, the actor lists and script variables, and
 * runCommand executes one script line whose first character selects the action.
 */
public class GameData
    extends Painter
    implements Runnable, CommandListener, DownloadListener, Drawable {
	public int currentLevel = 0;
	static byte screenState;
	public final byte textLabel;
	public final byte flipMode;
	public boolean cacheEnabled;
	public int hintLevel;
	public static int frameMillis ;
	public static MidiPlayer bgMusic;

	public Image[] icons;
	public Image coinIcon;
	Image hudBar;
	Image backgroundImage;
	Image backBuffer;
	Image lineImage;
	Image cursorImage;
	Image[] effectImages;
	Image[] avatars;
	Image[][] animImages;
	Image[][] levelImages;
	Image[][] levelImagesB;
	Image[][] levelImagesC;

    static final byte slotCount = 8;
    static ResourceStore gameResources;
    static ResourceStore commonArchive;
	/**
	 * Holds only actors created with hasHit set. Script commands with a relative index count from
	 * its last entry, so its size decides which actor they reach.
	 */
	static FixedVector actorList = new FixedVector(3);

    Image cursorImage2;
    byte previousState;
    Image[] portraits;
	Image[] tileImages;

	static Role[] players = new Role[2];

    public static int currentPlayer = 0;
	static FixedVector actors  = new FixedVector(35);
	String[] commandNames;
    byte[] mapData2;
	int mapCols;
	int tileWidth;
	int tileHeight;
    static boolean busy;
    int activeSlot;
    static int[] itemCounts;
    
	int animTick = 0;

	String currentArchive;
	int lastActorIndex;
	String savedScene;
	String currentPath2;
    /**
     * Id of the most recently created sprite. It increments before each Role is built, so the
     * first sprite gets id 1 and 0 can mean "no sprite" in doorIds.
     */
    int doorCounter;
    int doorCount;
    private int[] doorIds;
    private int[] doorPos;

    static Image[] iconCache = new Image[3];
    public static Random random = new Random();

	public static String[] itemNames; //物品名称
	boolean musicOn;
    boolean actionBlocked;
	ItemGrid confirmMenu;
	int startX;
    int introTimer2;
    int creditsIndex;
    int barProgress;
	boolean flagB;

	int spriteX;
	int spriteY;
	int moveLimit;
	int moveSpriteId;

	static String[] creditLines;

	int shakeX;
	int shakeY;
	int shakeStep;

	String dialogText; //对话内容
	private static int labelIndex;
	private static FixedVector labelList;

	public static int chapter;
	public static String currentScript;
	public boolean flagD2;
	public String stringVal;
	public String[] menuItems;
	public int[] intArgs;
	public String[] lines;
	public int[] charIndex;
	public Image bgLayer;
	public int effectId;
	public int effectTimer;
	boolean effectOn;
	public int loadTotal;
	public int cameraX;
	public int cameraY;
	public int effectType;
	public int effectCount;
	public Image[] effectImages2;
	public boolean needsRedraw;
	public int shakeAmount;
	public int shakeTime;
	public boolean levelReady;
	public boolean flagG;
	public boolean introPlayed;
	public static Sprite cursorSprite;

	public static int loadCount = 0;

    public void enterScene(String string, int i) {
        busy = true;
        frameMillis = 50;
        barProgress = 0;
        creditsIndex = 0;

        // Saved before screenState is overwritten, so the caller's state can be restored after the
        // text scene.
        previousState = screenState;
        startX = i; //将参数赋值给对应字段
        introTimer2 = 0;
        flagB = false;

        // Text is wrapped to 170 pixels per line before the scene starts.
        creditLines = wrapText(string, 170);//将字符串按照宽度分行
        busy = false;

        screenState = 14;
        setScreenState(4);
    }

    /**
      * 移动精灵
      */
     public void moveSprite(int dir, int step) {
         spriteX = dir;
         spriteY = 0;
         int speed = findUnit(moveSpriteId,0).moveStep;
         // Sprite 0 keeps its pose; only other sprites turn to face the move direction.
         if (moveSpriteId != 0) {
			findUnit(moveSpriteId,0).pose = (byte) dir;
         }
         //角色移动起来按照step给定的步骤行走
         moveLimit = step * (tileWidth / speed) - 1;
         actionBlocked = true;

         setScreenState(4);
     }

    public void disposeAll(int i) {
        // Only modes 0 and 1 release resources. Mode 0 also rewinds music and exits, and mode 1
        // marks the intro as played. Any other value does nothing.
        if (i == 0 || i == 1) {
            currentPath2 = " ";

            tileImages = null;
            commandNames = null;
            confirmMenu = null;
            dialogText = null;

            clearImageCache();
            mapData2 = null;
            cursorSprite = null;
            backBuffer = null;
            lineImage = null;
            hudBar = null;
            coinIcon = null;
            icons = null;
            avatars[1] = avatars[0] = null;
            animImages[0][1] = animImages[0][0] = animImages[1][1] = animImages[1][0] = null;
            for (int j = 0; j < effectImages.length; j++) {
                effectImages[j] = null;
            }
            cursorImage2 = null;
            cursorImage = null;
            portraits[0] = portraits[1] = portraits[2] = portraits[21] = portraits[27] = portraits[34] = null;
            System.gc();

            labelList.clear();
            labelIndex = -1;
            loadCount = 0;

            if (i == 0) {
                if (bgMusic != null) {
                    bgMusic.rewind();
                }

                introPlayed = false;
                onExit();
            } else {
                introPlayed = true;
            }
        }
    }

    public Role addSprite(int actorType, int facing, int tileX, int tileY,
                            boolean flagB, boolean active, String tag1,
                            String tag2) {
        // Incremented before the Role is built, so this sprite's id equals doorCounter. addDoor
        // and saveDoorPos record that value right after the spawn.
        doorCounter++;
        // State 4 is held while the actor lists change and is released to 3 at the end. removeDoor
        // uses the same bracket.
        setScreenState(4);
        Role actor = new Role(actorType, doorCounter);
        actor.setPose(facing);
        actor.visible = true;
        actor.hasHit = flagB;
        actor.active = active;
        actor.soundPath = tag1;
        actor.deathPath = tag2;

        actor.posX = tileX * tileWidth;
        actor.posY = tileY * tileHeight;
        // These types get portraits at the same indices that disposeAll clears.
        if ( (actorType == 2) || (actorType == 21) || (actorType == 27) ||
             (actorType == 34)) {
            portraits[actorType] = commonArchive.loadImage("/tx" + actorType + ".i");
        }
        if (actorType == 7 || actorType == 10) {
            actor.fireDelay = -2;
        } else if (actorType == 20) {
            actor.fireDelay = -40;
        } else if ( (actorType == 6) || (actorType == 3) || (actorType == 9) ||
                   (actorType == 28) || (actorType == 29) || (actorType == 30) ||
                   (actorType == 31) || (actorType == 32) || (actorType == 33)) {
            actor.fireDelay = -2;
            // These types get consecutive targetIndex values in creation order, counted by
            // doorCount.
            actor.targetIndex = doorCount;
            doorCount++;
        } else if ( (actorType == 11) || (actorType == 14)) {
            actor.posX -= actor.offsetX;
            actor.posY -= actor.offsetY;
        }
        if (flagB) {
            // R1 and R2 are raised from 0 to 1 only on their first appearance. finishLoading later
            // promotes 1 to 2.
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
		if(actor.hasHit) {
			actorList.add(actor);
		}
        setScreenState(3);
        return actor;
    }

    public void cycleDoor(int doorId) {
        // Kind 4 rotates its pose through 3, 2, 1, 4 and back to 3. Other kinds just reapply their
        // current pose as a direction key.
        if (findUnit(doorIds[doorId], 0).kind != 4) {
			findUnit(doorIds[doorId],0).setDirectionKey(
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
        // Cases 0 to 2 pair door i with the door 1 to 3 slots after it, and cases 3 to 5 pair it
        // with the door 1 to 3 slots before it. Any other j does nothing.
        switch (j) {
            case 0:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 1],0).setDirectionKey(
                        findUnit(doorIds[i + 1],0).pose);

                break;
            case 1:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 2],0).setDirectionKey(
                        findUnit(doorIds[i + 2],0).pose);

                break;
            case 2:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i + 3],0).setDirectionKey(
                        findUnit(doorIds[i + 3],0).pose);

                break;
            case 3:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 1],0).setDirectionKey(
                        findUnit(doorIds[i - 1],0).pose);

                break;
            case 4:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 2],0).setDirectionKey(
                        findUnit(doorIds[i - 2],0).pose);

                break;
            case 5:
                findUnit(doorIds[i],0).setDirectionKey(findUnit(doorIds[i],0).pose);
                findUnit(doorIds[i - 3],0).setDirectionKey(
                        findUnit(doorIds[i - 3],0).pose);

                break;
        }
    }

    void saveDoorPos(int i) {
        doorPos[i] = doorCounter;
    }

    void addDoor(int i) {
        doorIds[i] = doorCounter;
        System.out.println("adddoor[i]= " + doorIds[i]);
    }

    void removeDoor(int i) {
        setScreenState(4);
        // A zero id means the slot never received a door, so nothing is removed.
        if (doorIds[i] != 0) {
			if(findUnit(doorIds[i],0)!=null) {
				System.out.println("deldoor[i] == " + doorIds[i]);
				removeSpriteAt(doorIds[i], 0);
			}
        }
        setScreenState(3);
    }

    /**
     * 精灵移动位置
     */
    public void setStartPos(int offsetX, int offsetY, int speed) {
        shakeX = offsetX;
        shakeY = offsetY;
        shakeStep = speed;

        screenState = 15;
        setScreenState(4);
    }

    public void setMapCell(int i, int j, int k, int val) {
        int l = k * mapCols + j;
        // Two bytes per cell follow a 4-byte header, and i picks which of the pair is written.
        // With mapCols 10, j 3, k 2 and i 1, the cell index is 23 and the byte index is 23 * 2 + 1
        // + 4 = 51.
        mapData2[l * 2 + i + 4] = (byte)val;
    }

    public void clearTile(int x, int y) {

        // Map commands are looked up by cell index y * mapCols + x. A cell with no command is left
        // alone.
        int i = findScriptIndex(y * mapCols + x);
        if (i >= 0) {
            commandNames[i] = null;
        }
    }
    public void removeSpriteAt(int i, int j) {
        //Here we remove the actor
        int k = players[currentPlayer].animMode;
        // A selected slot survives removal only while the current player's animMode is 2.
        if (k != 2) {
            activeSlot = -1;
        }
        int l = 0;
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
        // Out-of-range item indices are ignored without showing any text.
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
        // Counts never go below zero.
        if (itemCounts[i] > 0) {
            itemCounts[i]--;
        }
    }
    public void showText(String str) {
        busy = true;
        screenState = 9;

        // Forces the current player to face 1 while the text is shown.
        if (players != null) {
            players[currentPlayer].facing = 1;
        }

        dialogText = str; //保存文字

        animTick = 0; //重置计数器
        needsRedraw = true;
    }
 public void finishLoading() {
        // Flags that were set to 1 by addSprite during this load become 2 once loading finishes.
        if (valueOfName("R1") == 1) {
            setVariable("R1", 2);
        }
        if (valueOfName("R2") == 1) {
            setVariable("R2", 2);
        }

        screenState = 11;

        setCellSize(false);

        busy = false;
        System.out.println("loadFinish");
    }

    public void initAssets() {
        labelList = new FixedVector(90);

        // Every variable is zeroed before var.s assigns its starting values.
        for (int i = 0; i < variables.length; i++) {
            variables[i] = 0; //初始化将所有变量值定义为0
        }

        loadScript(commonArchive, "/var.s"); //读入脚本文件
        chapter = 3;

        // loadScript leaves chapter at 3. Script lines run until one of them (';' or '6') sets
        // chapter to 5.
        while (chapter != 5) {
            runScript();
        }
    }

    private void addLabel(String str) {
        labelList.add(str);
    }

    private void resetLoad() {
        setScreenState(5);
        labelList.clear(); //清除所有标签
        loadTotal = 0;
        System.gc();
    }

    private boolean loadScript(ResourceStore store, String file) {
        loadTotal = 0;
        // An entry missing from the given store is read from commonArchive instead.
        if (store.findEntry(file) < 0) {
            store = commonArchive;
        }
        chapter = 4;

        if (file == null) {
            return false;
        }
        if (file.trim().length() <= 0) {
            return false;
        }
        currentScript = file;
        // The appended '\r' makes the last line flush even when the file does not end with one.
        String strArray = store.readText(file)+'\r';
        int i = 0;
        int startNdx = 0;
        labelIndex = 0;
        labelList.clear();
        for (; i < strArray.length(); i++) {
            if (strArray.charAt(i) == '\r') {
                String s = new String(strArray.substring(startNdx, i).trim());
                // The next substring starts on this '\r'. The trim removes it, together with any
                // '\n' of a CRLF pair.
                startNdx = i;
                if (s.trim().length() <= 0) {
                    continue;
                }
                // loadTotal records how many lines come before the first line starting with '4' or
                // 'I'. If no such line exists, it becomes the whole line count.
                if ( ( (s.charAt(0) == '4') || (s.charAt(0) == 'I')) &&
                    loadTotal == 0) {
                    loadTotal = labelList.size();
                }
                labelList.add(s);
            }
        }
        if (loadTotal == 0) {
            loadTotal = labelList.size();
        }
        chapter = 3;
        return true;
    }

    private void setVariable(String key, int val) {
        int i = indexOfName(key);
        variables[i] = val;
    }

    /**
     * A line ending in ':' is a label and does nothing here. Otherwise the first character is the
     * opcode and the numbered fields are its arguments; an unknown opcode only prints "CER".
     */
    public final void runCommand(String cmd) {
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return; //忽略标签
        }

        System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
        switch (cmd.charAt(0)) {
        case '0':
            loadMap(getIntField(cmd, 1),
                    getIntField(cmd, 2),
                    getIntField(cmd, 3));
            break;
        case '1':
            startGame(getField(cmd, 1), getField(cmd, 2),
                      getIntField(cmd, 3));
            break;
        case '2':
            disposeAll(getIntField(cmd, 1));
            break;
        case '3':
            cacheEnabled = getBoolField(cmd, 3);
            hintLevel = getIntField(cmd, 4);
            // Any hint level outside 1 to 2 becomes 1.
            if (hintLevel <= 0 || hintLevel > 2) {
                hintLevel = 1;
            }
            loadLevel(getField(cmd, 1), getField(cmd, 2));
            break;
        case '4':
            int textArg = getIntField(cmd, 2); //文本跑马灯
            enterScene(getField(cmd, 1), textArg);
            flagB = getBoolField(cmd, 3);
            break;
        case '5':
            break;
        case '6':
            savedScene = currentArchive;
            // The load below sets chapter to 4 and then 3 and resets labelIndex to 0. The -1 after
            // it is meant to be advanced to the first line of the new script.
            chapter = 5;
            loadScript(gameResources, getField(cmd, 1));
            labelIndex = -1;
            break;
        case '7':
            break;
        case '8':
            final String[] operations = {"+", "-", "*", "/", "%"};
            // Syntax is "8name=a op b" or "8name=value". indexOf scans the whole expression, so
            // the operator used is the first one in list order that appears anywhere, not the
            // leftmost one. Only one operator per line is understood.
            String expr = cmd.substring(1, cmd.length());
            int varNdx2 = indexOfName( (String) getNthField(expr, 1, "=").
                                      trim()); // 左值
            int eqPos2 = expr.indexOf('=');
            int opNdx2 = 0;
            int opIndex = -1;
            for (int i = 0; i < operations.length; i++) {
                opNdx2 = expr.indexOf(operations[i]);
                if (opNdx2 >= 0) {
                    opIndex = i;
                    break;
                }
            }
            if (opIndex >= 0) {
                String leftText = (String) expr.substring(eqPos2 + 1, opNdx2).trim(); //第一个操作数
                String rightText = (String) expr.substring(opNdx2 + 1,
                                                    expr.length()).trim(); //第二个操作数

                int leftValue = 0;
                int rightValue = 0;

                leftValue = valueOfName(leftText);
                // A name whose value is 0 is indistinguishable from an unknown name, so the text
                // is then parsed as a number instead.
                if (leftValue == 0) {
                    leftValue = parseIntSafe(leftText);
                }

                rightValue = valueOfName(rightText);
                if (rightValue == 0) {
                    rightValue = parseIntSafe(rightText);
                }

                int result2 = 0;
                switch (opIndex) {
                case 0: //add
                    result2 = leftValue + rightValue;
                    break;
                case 1: //subtract
                    result2 = leftValue - rightValue;
                    break;
                case 2: //multiply
                    result2 = leftValue * rightValue;
                    break;
                case 3: //divide
                    // A zero divisor prints an error and stores 0 in the target variable.
                    if (rightValue != 0) {
                        result2 = leftValue / rightValue;
                    } else {
                        System.out.println("cmd error!");
                    }
                    break;
                case 4: //modulus
                    result2 = leftValue % rightValue;
                    break;
                default:
                    break;

                }
                setVariable(variableNames[varNdx2], result2);
                break;
            } else { //没有操作符
                String rightText = (String) expr.substring(eqPos2 + 1, expr.length()).
                    trim();
                if (indexOfName(rightText) >= 0) {
                    setVariable(variableNames[varNdx2], valueOfName(rightText));
                } else {
                    setVariable(variableNames[varNdx2], parseIntSafe(rightText));
                }
                break;
            }

        case '9':
            // On a true condition this jumps to the label in field 2. On a false one with no
            // label, it skips forward until a line reading exactly "a", which ends the conditional
            // block.
            if(evaluateCondition(getField(cmd,1))) {
                selectLabel(getField(cmd,2));
            } else {
                if(getField(cmd,2).length()>0) {
                    break;
                }
                for (int i = labelIndex; i < labelList.size(); i++) {
                    String s = (String) (String) labelList.getById(i);
                    if (s.compareTo("a") != 0) {
                        labelIndex++;
                    } else {
                        break;
                    }
                }
            }
            break;
        case ':':
            selectLabel(getField(cmd, 1));
            break;
        case ';':
            chapter = 5;
            labelIndex = labelList.size();
            break;
        case '<':
            {
                int start = getIntField(cmd, 1);
                String facing = getField(cmd, 2);
                int tileX = getIntField(cmd, 3);
                int tileY = getIntField(cmd, 4);
                int dir = parseDirection(facing.toLowerCase());
                boolean hit = getBoolField(cmd, 5);
                boolean active = getBoolField(cmd, 6);
                String s = getField(cmd, 7);
                String s2 = getField(cmd, 8);
                addSprite(start, dir,
                          tileX,
                          tileY,
                          hit, active, s,
                          s2);
                break;
            }
        case '=':
            busy = true;
            setStartPos(getIntField(cmd, 1), getIntField(cmd, 2),
                        getIntField(cmd, 3));
            break;
        case '>':
            {
                int startNdx = getIntField(cmd, 1);
                String startPt2 = getField(cmd, 2).toLowerCase();
				players[startNdx].setPose(parseDirection(startPt2));
            }
            break;
        case '?':
            {
                int aa = getIntField(cmd, 1);
                int bb = getIntField(cmd, 2);
                int cc = getIntField(cmd, 3);
                int dd = getIntField(cmd, 4);
                setMapCell(aa, bb, cc, dd);
                renderOffscreen();
                break;
            }
        case '@':
            {
                int aaa2 = getIntField(cmd, 1);
                if (!getBoolField(cmd, 2)) {
                    // A false flag makes the index relative to the end of actorList: with 3
                    // entries, 0 reaches index 2 and -1 reaches index 1. A true flag uses the
                    // value as given. Commands B, C, K, L and c follow the same rule.
                    aaa2 = actorList.size() - 1 + aaa2;
                }
                removeSpriteAt(aaa2, 0);
            }
            break;
        case 'A':
            {
                int doorId = getIntField(cmd, 1);
                // With field 3 true, the id is a door slot resolved through doorIds. Otherwise it
                // is a sprite id used directly.
                if (getBoolField(cmd, 3)) {
                    findUnit(doorIds[doorId],0).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                } else {
                    findUnit(doorId,0).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                }
            }
            break;

        case 'B':
            moveSpriteId = getIntField(cmd, 1);
            // A false flag in field 4 makes the sprite index relative to the end of actorList.
            if (!getBoolField(cmd, 4)) {
                moveSpriteId = actorList.size() - 1 + moveSpriteId;
            }
            moveSprite(parseDirection(getField(cmd, 2).toLowerCase()),
                       getIntField(cmd, 3));
            break;

        case 'C':
            {
                int oo = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    oo = actorList.size() - 1 + oo;
                }
                findUnit(oo,0).active = getBoolField(cmd, 2);
            }
            break;

        case 'D':
            break;
        case 'E':
            restartCurrentPlayer();
            break;
        case 'F':
            // A pending flag set by command 'f' is consumed by one 'F' move.
            flagG = flagD2;
            if (flagG) {
                flagD2 = false;
            }
            moveSpriteId = 0;
            moveSprite(parseDirection(getField(cmd, 1).toLowerCase()),
                       getIntField(cmd, 2));
            break;
        case 'H':
            showText(getField(cmd, 1));
            break;
        case 'I':
            finishLoading();
            break;
        case 'K':
            {
                int tt = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    tt = actorList.size() - 1 + tt;
                }
                findUnit(tt,0).iconPath = getField(cmd, 2);
            }
            break;
        case 'L':
            {
                int vv = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    vv = actorList.size() - 1 + vv;
                }
                findUnit(vv,0).soundPath = (getField(cmd, 2).trim());
            }
            break;
        case 'M':
            String s3 = getField(cmd, 1);
            changeArchive(s3);
            break;
        case 'N':
            break;
        case 'O':
            addItem((byte) getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'P':
            musicOn = getBoolField(cmd, 1);
            backgroundImage = commonArchive.loadImage("/mk.i");
            cameraX = 180;
            cameraY = 180;
            break;
        case 'S':
            clearTile(getIntField(cmd, 1), getIntField(cmd, 2));
            break;
        case 'T':
            break;
        case 'U':
            saveGame();
            return;
        case 'V':
            break;
        case 'W':
            int aaa = getIntField(cmd, 1); //跑马灯
            // Zero or negative durations default to 1000.
            if (aaa <= 0) {
                aaa = 1000;
            }
            enterScene("", aaa);
            break;
        case 'X':
            removeSpriteAt(idLookup(getField(cmd, 1), getIntField(cmd, 2)),
                           getIntField(cmd, 2));
            break;
        case 'Y':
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
            variables[indexOfName(varName)] =
                Math.abs(random.nextInt() % getIntField(cmd, 2)); //随机
            break;
        case '\\':
            break;
        case '^':
            setSlotImage(getIntField(cmd, 1), getField(cmd, 2),
                         getIntField(cmd, 3), getIntField(cmd, 4),
                         getIntField(cmd, 5), getIntField(cmd, 6),
                         getIntField(cmd, 7));
            break;
        case '_':
            bgMusic.rewind();
            break;
        case '`':
            {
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
                // Same loading as '`', but this command also switches to screen state 26.
                screenState = 26;
            }
            break;
        case 'b':
            animTick = 0;
            bgLayer = Image.createImage(Painter.Scene, Painter.screenHeight);
            {
                int size = getIntField(cmd, 1);
                if (size > 0) {
                    menuItems = new String[size];
                    intArgs = new int[size];
                    int index = 0;
                    for (int l2 = 0; l2 < menuItems.length; l2++) {
                        // Entries come in name/number pairs, so item 0 reads fields 2 and 3, and
                        // item 1 reads fields 4 and 5.
                        menuItems[l2] = ( (String) getField(cmd, index + 2));
                        intArgs[l2] = getIntField(cmd, index + 3);
                        index += 2;
                    }
                }
            }
            break;
        case 'c':
            {
                int aa2 = getIntField(cmd, 1);
                if (!getBoolField(cmd, 3)) {
                    aa2 = actorList.size() - 1 + aa2;
                }
				findUnit(aa2,0).moveStep = (getIntField(cmd, 2));
            }
            break;
        case 'd':
            setEquipped(getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'e':
            break;
        case 'f':
            boolean vv = getBoolField(cmd, 1);
            shakeAmount = getIntField(cmd, 2);
            shakeTime = getIntField(cmd, 3);
            if (vv) {
                flagD2 = true;
            } else {
                flagD2 = false;
            }
            break;
        case 'g':
            break;
        case 'h':
            setSlotSelected(getIntField(cmd, 1), getBoolField(cmd, 2));
            break;
        case 'i':
            break;
        case 'j':
            spawnParticles(getIntField(cmd, 1), getIntField(cmd, 1),
                           getIntField(cmd, 1), getIntField(cmd, 1), 0, 0,
                           false);
            break;
        case 'k':
            break;
        case 'l':
            break;
        case 'm':
            break;
        case 'n':
            effectId = getIntField(cmd, 1);
            effectTimer = 0;
            effectOn = true;
            break;
        case 'o':
            removeItem(getIntField(cmd, 1));
            break;
        case 'p':
            cameraX = getIntField(cmd, 1);
            cameraY = getIntField(cmd, 2);
            break;
        case 'q':
            effectType = getIntField(cmd, 1);
            // Only types 1 to 4 load images. Any other positive type keeps the previous images and
            // count.
            if (effectType > 0) {
                if (effectType == 1) {
                    effectImages2 = new Image[2];
                    effectImages2[0] = commonArchive.loadImage("/mg81.i");
                    effectImages2[1] = commonArchive.loadImage("/mg82.i");
                    effectCount = 2;
                } else if (effectType == 2) {
                    effectImages2 = new Image[2];
                    effectImages2[0] = commonArchive.loadImage("/snow1.i");
                    effectImages2[1] = commonArchive.loadImage("/snow2.i");
                    effectCount = 30;
                } else if (effectType == 3) {
                    effectImages2 = new Image[2];
                    effectImages2[0] = commonArchive.loadImage("/cloud1.i");
                    effectImages2[1] = commonArchive.loadImage("/cloud2.i");
                    effectCount = 2;
                } else if (effectType == 4) {
                    effectImages2 = new Image[2];
                    effectImages2[0] = commonArchive.loadImage("/mist1.i");
                    effectImages2[1] = commonArchive.loadImage("/mist2.i");
                    effectCount = 3;
                }
            }
            break;

        case 'r':
            stringVal = getField(cmd, 1);
            break;
        case 's':
            {
                int yy = getIntField(cmd, 1);
                findUnit(doorIds[yy],0).setDirectionKey(findUnit(doorIds[yy],0).pose);
            }
            break;
        case 't':
            {
                int aa2 = getIntField(cmd, 1);
                // Unlike the other actor commands, this one has no absolute flag; the index is
                // always relative to the end of actorList.
                aa2 = actorList.size() - 1 + aa2;

                ((Role) actors.getById(aa2)).pose = (byte) parseDirection(getField(cmd, 2).toLowerCase());
                ((Role) actors.getById(aa2)).spawnX = getIntField(cmd, 3);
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
            // Only the first level's image sets are released.
            levelImages[0] = levelImagesB[0] = levelImagesC[0] = null; //清空
            System.gc();
            levelReady = false;
            System.out.println("loadProcessFinish");
            break;
        case 'z':
            currentLevel = getIntField(cmd, 1);
            break;
        case '{':
            addDoor(getIntField(cmd, 1));
            break;
        case '|':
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

}
