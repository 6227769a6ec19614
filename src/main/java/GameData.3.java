import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen: holds the tile map buffer read from resources, the key state flags, the menus
 * and the screen state machine run from keyPressed, with curStatus as the current state.
 */
public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable {
    public int energyRefills = 1;
    public boolean hasDigSkill = true;
    public boolean hasFangSkill = true;
    public boolean hasMorphSkill = true;
    public boolean hasFireSkill = true;
    public int bestScore = 0;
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
    Image cursorImage;
    static ResourceStore palace_r;
    static ResourceStore island_r;
    byte lastStatus;
    Image[] LeftObj;
    static Role[] players = new Role[2];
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
    static boolean skillKey;
    static boolean specialKey;
    int frontCell;
    int cursorIndex;
    boolean onTrigger;
    int showNpcId;
    int frameTick;
    boolean isDigging;
    String LastWorld;
    int unitCount;
    int npcCount;
    boolean isLimitTime;
    int tw_offsetX;
    int tw_offsetY;
    boolean isTeam;
    boolean inputBlocked;
    ItemGrid menuA;
    ItemGrid subMenu;
    ItemGrid menuD;
    ItemGrid menuC;
    ItemGrid itemMenu;
    ItemGrid menuB;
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
    public Image[] effectImages;
    public boolean menuKeyHeld;
    public boolean isShowCursor;
    public int levelBonus;
    public static Sprite arrowSprite;
    ItemGrid storyMenu;

    /**
     * Every interval ticks, steps the animated tile at (col, row) through the cycle 61, 62, 63,
     * 77, 78, 79, 93, 94, 95, back to 61. Tiles outside the cycle are left as they are. An
     * interval of 0 throws ArithmeticException.
     */
    public final void GetFramePerIndex(int col, int row, byte unused, byte unused1, int interval) {
        if (frameTick % interval == 0) {
            // 动画瓦片循环：61 62 63 77 78 79 93 94 95
            if (ml[(size_X * row + col << 1) + 1 + 4] == 61) {
                ml[(size_X * row + col << 1) + 1 + 4] = 62;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 62) {
                ml[(size_X * row + col << 1) + 1 + 4] = 63;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 63) {
                ml[(size_X * row + col << 1) + 1 + 4] = 77;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 77) {
                ml[(size_X * row + col << 1) + 1 + 4] = 78;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 78) {
                ml[(size_X * row + col << 1) + 1 + 4] = 79;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 79) {
                ml[(size_X * row + col << 1) + 1 + 4] = 93;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 93) {
                ml[(size_X * row + col << 1) + 1 + 4] = 94;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 94) {
                ml[(size_X * row + col << 1) + 1 + 4] = 95;
            } else if (ml[(size_X * row + col << 1) + 1 + 4] == 95) {
                ml[(size_X * row + col << 1) + 1 + 4] = 61;
            }
        }
    }

    /**
     * showNpcId serves as the read cursor into ml. Each call returns one signed byte and advances
     * it by one.
     */
    public byte readByte() {
        byte b = ml[showNpcId];

        showNpcId++;

        return b;
    }

    /**
     * Loads map world from palace_r and tiles objName, and resets per-level state. Screen state is
     * 4 while loading and 3 once done. Always returns true.
     */
    public boolean CreateNPCs(String world, String objName) {
        setScreenState(4);
        for (int i = 0; i < stateFlags.length; i++) {
            stateFlags[i] = 0;
        }
        image = null;
        m_arrow = null;

        // 瓦片缓冲和数组
        if (sysOnImage != null) {
            sysOnImage = null;
        }
        if (sysOffImage != null) {
            sysOffImage = null;
        }
        if (isBMRS) {
            if (sysOnImage == null)
                sysOnImage = new ParticleSystem(20);
            if (sysOffImage == null)
                sysOffImage = new ParticleSystem(10);
        }

        // Old images and the map are released and collected before the new map and buffers are
        // allocated, so both sets are never held at once.
        System.gc();
        cleanHigh();
        arrowSprite = null;
        isShowCursor = true;

        vecSprite.clear();

        AttackKey = false;
        rightKey = false;
        leftKey = false;
        downKey = false;
        upKey = false;
        lockKey = false;
        inputBlocked = false;
        itemPicked = false;
        isTeam = false;
        eventFlag = false;

        curCameraY = 0;
        curCameraX = 0;
        levelTimer = 0;
        levelScore = 0;
        levelKills = 0;
        levelBonus = 0;
        sceneImage = null;
        fullScreenImage = null;
        effectImages = null;
        ml = null;

        System.gc();

        scriptMap = currentScriptName;
        trigEvents = null;

        unitCount = 0;
        npcCount = 0;
        curRoleID = 0;

        // 角色初始化
        players[0].reset();
        players[1].reset();

        unitCount++;
        unitCount++;
        // vecEnemy gets only player 0, which puts it at index 0 for getPlayer(0).
        vecNPC.add(players[0]);
        vecNPC.add(players[1]);
        vecEnemy.add(players[0]);

        // 读取地图
        showNpcId = 0;
        ml = palace_r.getBinaryData(world);

        // Header bytes are signed, so a value above 127 reads as negative.
        size_X = readByte();
        size_Y = readByte();
        TileSize_X = readByte();
        TileSize_Y = readByte();

        // Skips the per-cell layers. For example, 20 x 15 cells with OBJ_CAN_CHANGE_NUM 2 skips
        // 600 bytes.
        showNpcId += size_X * size_Y * OBJ_CAN_CHANGE_NUM;

        // 读取事件
        byte eventCount = readByte();
        trigEvents = new String[eventCount];
        trigIds = new int[eventCount];
        int ID = 0;
        for (int i = 0; i < eventCount; i++) {
            // A big-endian 16-bit id read high byte first, since Java evaluates left to right.
            // Bytes 0x01, 0x2C give 300. The high byte is not masked, so ids from 0x8000 up come
            // out negative.
            int nId = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            trigIds[ID] = nId;

            // nameLength counts bytes, decoded with the platform default charset.
            String script = new String(ml, showNpcId, nameLength);
            showNpcId += nameLength;

            trigEvents[ID] = script;
            ID++;
        }
        // 加载地图贴图
        this.LastWorld = objName;

        // Tiles load only when LeftObj is null. A previous world's tiles stay unless clearLBObj
        // ran first.
        if (LeftObj == null) {
            LoadObjOne(objName);
        }

        // 地图贴图显示大小
        tilesHor = Painter.screenWidth >> 4;
        tilesVer = Painter.screenHeight >> 4;

        if (image == null) {
            // One extra tile in each direction, for partly shown tiles while scrolling.
            image = Image.createImage((tilesHor + 1) * TileSize_X, (tilesVer + 1) * TileSize_Y);
        }

        if (m_arrow == null) {
            m_arrow = Image.createImage((tilesHor + 1) << 4, 16);
        }

        tw_offsetY = 0;
        tw_offsetX = 0;

        setScreenState(3);
        return true;
    }

    public void clearLBObj() {
        LeftObj = null;
        System.gc();
    }

    /**
     * Looks in palace_r first, then island_r, and splits the image into 16x16 cells.
     */
    public void LoadObjOne(String s) {
        clearLBObj();
        Image img = palace_r.getImage(s);
        if (img == null)
            img = island_r.getImage(s);
        LeftObj = Painter.splitImage(img, 16, 16, -1);
        img = null;
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose script is non-null, or -1. trigIds must
     * be set by CreateNPCs first.
     */
    public int getMapIndex(int tID) {
        for (int i = 0; i < trigIds.length; i++) {
            if (tID == trigIds[i]) {
                if (trigEvents[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 53 is the '5' key code. -6 and -5 are the device codes this class treats as confirm.
     */
    public static boolean isConfirmKey(int keyCode) {
        return keyCode == -6 || keyCode == 53 || keyCode == -5;
    }

    public void keyPressed(int keyCode) {
        // No key is handled while playing is set.
        if (playing) {
            return;
        }

        // '*' 键计数
        if (keyCode == 42 && (keyNumber++ > 2 || keyNumber == 0))
            keyNumber = 1;

        // 按状态分发具体逻辑
        switch (curStatus) {
            case 10:
            case 26: // 全屏图片阅读
                // Skips to the end of the text. Needs a non-empty pageLines, or index -1 throws.
                frameTick = lineOffsets[pageLines.length - 1] + 16;
                currentPage = pageLines.length;
                break;

            case 11:
                // Returns before any key flag is set, so blocked presses leave no held state.
                if (inputBlocked) {
                    return;
                }

                switch (keyCode) {
                    case -6:
                        // The options menu opens only while the cursor is hidden. lastStatus 11
                        // marks gameplay as where to come back.
                        if (isShowCursor) {
                            break;
                        }
                        initOptionsMenu();
                        lastStatus = 11;
                        break;

                    case -5:
                    case 53:
                        AttackKey = true;
                        // Attack or interact happens only in scene type 5 and only while the
                        // player is idle (animMode 0).
                        if (sceneType == 5) {
                            int mode = players[curRoleID].animMode;
                            if (mode == 0) {
                                isDigging = false;
                                // The result is ignored. The lookups below read frontCell after
                                // this call, so the call must stay before them.
                                if (moveUnit(players[curRoleID]))
                                    ;
                                if (!onTrigger && !players[curRoleID].imagesLoaded) {
                                    if (findUnit(frontCell, 0) != null && findUnit(frontCell, 0).energy > 0) {
                                        // Only character 0 reacts to an active unit ahead. It
                                        // retries the move with isDigging set, and success starts
                                        // animMode 3.
                                        if (findUnit(frontCell, 0).active && curRoleID == 0) {
                                            players[curRoleID].setDirectionKey(players[curRoleID].direction);
                                            isDigging = true;
                                            if (moveUnit(players[curRoleID])) {
                                                isDigging = false;
                                                players[curRoleID].setDirectionKey(players[curRoleID].direction);
                                                players[curRoleID].setAnimMode(3);
                                            } else {
                                                isDigging = false;
                                                players[curRoleID].setDirectionKey(players[curRoleID].direction);
                                            }
                                        } else if (findUnit(frontCell, 0) != null &&
                                                findUnit(frontCell, 0).skill != 7 &&
                                                findUnit(frontCell, 0).skill != 8 &&
                                                findUnit(frontCell, 0).skill != 14 &&
                                                findUnit(frontCell, 0).skill != 6 &&
                                                findUnit(frontCell, 0).skill != 10 &&
                                                findUnit(frontCell, 0).skill != 11 &&
                                                findUnit(frontCell, 0).scriptPath != null) {
                                            findUnit(frontCell, 0).setDirectionKey(players[curRoleID].direction);
                                            runScript(palace_r, findUnit(frontCell, 0).scriptPath);
                                        }
                                        // State goes back to 3 whether or not a script ran.
                                        setScreenState(3);
                                    }
                                } else if (cursorIndex >= 0 && cursorIndex < size_X * size_Y) {
                                    int mapIndex = getMapIndex(cursorIndex);
                                    if (mapIndex > -1) {
                                        lastStatus = curStatus;
                                        // State -1 matches no case here, so keys do nothing while
                                        // the script runs. The saved state is restored afterward
                                        // and replaces any state the script set.
                                        curStatus = -1;
                                        runScript(palace_r, "/" + trigEvents[mapIndex]);
                                        curStatus = lastStatus;
                                        setScreenState(3);
                                    } else {
                                        System.out.println("没脚本");
                                    }
                                }
                            }
                        }
                        break;

                    case -4:
                    case 54: {
                        rightKey = true;
                        // Directions map to poses 4 right, 2 left, 1 down, 3 up. The walk
                        // animation starts only if moveUnit accepts the step.
                        int mode = players[curRoleID].animMode;
                        if (mode == 0) {
                            players[curRoleID].setPose(4);
                            if (moveUnit(players[curRoleID])) {
                                players[curRoleID].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -3:
                    case 52: {
                        leftKey = true;
                        int mode = players[curRoleID].animMode;
                        if (mode == 0) {
                            players[curRoleID].setPose(2);
                            if (moveUnit(players[curRoleID])) {
                                players[curRoleID].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -2:
                    case 56: {
                        downKey = true;
                        int mode = players[curRoleID].animMode;
                        if (mode == 0) {
                            players[curRoleID].setPose(1);
                            if (moveUnit(players[curRoleID])) {
                                players[curRoleID].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case -1:
                    case 50: {
                        upKey = true;
                        int mode = players[curRoleID].animMode;
                        if (mode == 0) {
                            players[curRoleID].setPose(3);
                            if (moveUnit(players[curRoleID])) {
                                players[curRoleID].setAnimMode(1);
                            }
                        }
                        break;
                    }

                    case 42: {
                        int mode = players[curRoleID].animMode;
                        if (mode == 0) {
                            // '*' also moves keyNumber above, even in gameplay.
                            updateCamera();
                        }
                        break;
                    }

                    case 49: {
                        skillKey = true;
                        int mode = players[curRoleID].animMode;
                        // '1' starts animMode 5 only when that character owns its skill: the dig
                        // skill for 0, the morph skill for 1.
                        if (mode == 0 && !players[curRoleID].imagesLoaded &&
                                (curRoleID == 0 && hasDigSkill || curRoleID == 1 && hasMorphSkill)) {
                            players[curRoleID].setAnimMode(5);
                        }
                        break;
                    }

                    case 51: {
                        specialKey = true;
                        int mode = players[curRoleID].animMode;
                        // '3' starts animMode 6. Character 0 also needs loopIndex at or below 0.
                        if (mode == 0 && !players[curRoleID].imagesLoaded &&
                                (curRoleID == 0 && hasFangSkill || curRoleID == 1 && hasFireSkill)) {
                            if (curRoleID == 1) {
                                players[curRoleID].setAnimMode(6);
                            } else if (curRoleID == 0 && players[curRoleID].loopIndex <= 0) {
                                players[curRoleID].setAnimMode(6);
                            }
                        }
                        break;
                    }

                    case 55:
                        // '7' refills energy to 5. No refill is spent at full energy.
                        if (energyRefills > 0 && players[curRoleID].energy < 5) {
                            energyRefills--;
                            players[curRoleID].energy = 5;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != 56) {
                    break;
                }
                // Two tutorial entries per confirm or down press. Past the end, play resumes in
                // state 11.
                tutorialIndex += 2;
                if (tutorialIndex >= tutorialTexts.length) {
                    lastStatus = 12;
                    setScreenState(3);
                    curStatus = 11;
                }
                break;

            case 14:
                // Runs before the key filter, so any key refocuses itemMenu when the story came
                // from state 23.
                if (lastStatus == 23 && itemMenu != null) {
                    itemMenu.focus();
                }
                if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != 56) {
                    break;
                }
                // The first press reveals the current block in full. The next press moves on 5
                // lines.
                if (storyReveal < 170) {
                    storyReveal = 170;
                } else if (storyLine < storyTexts.length) {
                    storyReveal = 0;
                    storyLine += 5;
                }
                if (storyLine >= storyTexts.length) {
                    storyReveal = 170;
                    storyScroll = 0;
                    curFrame = 60;
                    curStatus = lastStatus;
                    // With neither menuC nor itemMenu open, play resumes instead of the saved
                    // state.
                    if (menuC == null && itemMenu == null) {
                        curStatus = 11;
                    }
                    setScreenState(3);
                }
                break;

            case 17:
                // The list is vertical: '2', '4' and left become up (-1), while '6', '8' and right
                // become down (-2).
                if (keyCode == 50 || keyCode == -3 || keyCode == 52) {
                    keyCode = -1;
                }
                if (keyCode == -4 || keyCode == 56 || keyCode == 54) {
                    keyCode = -2;
                }
                // The key reaches the menu before the -7 close check.
                storyMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    storyMenu = null;
                    startIndex = 0;
                    System.gc();
                    menuC.focus();
                    curStatus = 18;
                }
                break;

            case 18:
                // Keys are ignored until the menu's showTicks passes 3.
                if (menuC.showTicks <= 3)
                    break;

                menuC.handleKey(keyCode);

                if (keyCode == -7) {
                    menuC = null;
                    System.gc();

                    if (menuD != null) {
                        menuD.focus();
                    }
                    curStatus = 11;
                }
                break;

            case 22:
                if (subMenu.showTicks <= 3)
                    break;

                subMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    itemMenu.focus();
                    if (subMenu != null) {
                        subMenu = null;
                    }
                    curStatus = 23;
                }
                repaint();
                break;

            case 23:
                if (itemMenu.showTicks <= 3)
                    break;

                itemMenu.handleKey(keyCode);
                // Returns right away, so itemMenu is not used after being cleared.
                if (keyCode == -7) {
                    if (itemMenu != null) {
                        itemMenu = null;
                    }
                    System.gc();
                    curStatus = 11;
                    return;
                }
                // '#' reloads the item icons.
                if (keyCode == 35) {
                    itemMenu.icons = getIcons();
                }
                break;

            case 24:
                if (keyCode == -7) {
                    curStatus = 23;
                }
                repaint();
                break;

            case 75:
                if (menuA.showTicks <= 3)
                    break;

                menuA.handleKey(keyCode);

                if (keyCode == -7) {
                    menuA = null;
                    startIndex = 0;
                    System.gc();

                    menuC.focus();
                    curStatus = 18;
                }
                break;

            case 76:
                menuDialog.handleKey(keyCode);
                if (keyCode == -7) {
                    resetDialog(0);
                }
                break;

            case 101: // 游戏主菜单
                if (keyCode == 50 || keyCode == -3 || keyCode == 52) {
                    keyCode = -1;
                }
                if (keyCode == -4 || keyCode == 56 || keyCode == 54) {
                    keyCode = -2;
                }
                // 按键驱动选中项移动与确认
                switch (keyCode) {
                    case -6: // 确认
                    case -5:
                    case 53:
                        // Entries 0 to 4: start, record or start, two help pages, exit.
                        switch (selIndex) {
                            case 0:
                                startScene(false, -1);
                                break;

                            case 1:
                                if (isLimitTime) {
                                    lastStatus = curStatus;
                                    // 读取最高分
                                    try {
                                        RecordStore store = RecordStore.openRecordStore("S1", true);
                                        byte[] record = store.getRecord(1);
                                        ByteArrayInputStream stream = new ByteArrayInputStream(record);
                                        DataInputStream ds = new DataInputStream(stream);

                                        bestScore = ds.readInt();

                                        ds.close();
                                        ds = null;
                                        stream = null;
                                        store.closeRecordStore();
                                        store = null;
                                        System.gc();
                                    } catch (Exception e) {

                                    }
                                    showPassEnd();
                                    // State 103 returns to the saved state 101 on -7.
                                    curStatus = 103;
                                    break;
                                }
                                startScene(false, -1);
                                break;

                            case 2:
                            case 3: {
                                // 弹出帮助或其他菜单
                                String[] helpText = wrapText(helpTexts[selIndex - 2], Painter.screenWidth - 30);

                                menuB = new ItemGrid(null, helpText, 12, 24, 8, 1, Painter.screenWidth);
                                menuB.enabled = false;
                                menuB.framed = false;
                                menuB.scrolling = true;
                                menuB.cellHeight = 25;
                                setCellSize(false);

                                curStatus = 102;
                                break;
                            }

                            case 4:
                                AppMidlet.exitApp();
                                break;

                            default:
                                break;
                        }
                        break;

                    case -2: // 下移
                        menuOffsetDown = 0;
                        countDown = 12;
                        menuAnimFlag = 1;
                        prevSelIndex = selIndex;
                        // selIndex wraps from 4 to 0. countDown and menuAnimFlag restart the move
                        // animation.
                        selIndex++;
                        if (selIndex > 4)
                            selIndex = 0;
                        break;

                    case -1: // 上移
                        // The upward animation starts at the cursor image height minus 3, and
                        // selIndex wraps from 0 to 4.
                        menuOffsetUp = cursorImage.getHeight() - 3;
                        countDown = 12;
                        menuAnimFlag = 1;
                        prevSelIndex = selIndex;
                        selIndex--;
                        if (selIndex < 0)
                            selIndex = 4;
                        break;

                    default:
                        break;
                }

                repaint();
                // Blocks until the pending paint is done, so the new selection is drawn before the
                // next key.
                serviceRepaints();
                break;

            case 102: // 帮助/信息
                menuB.handleKey(keyCode);

                // On return to the main menu its animation restarts.
                if (keyCode == -7) {
                    setCellSize(false);
                    countDown = 12;
                    menuAnimFlag = 1;
                    curStatus = 101; // 返回主菜单
                }

                repaint();
                break;

            case 103: // 最高分
                recordMenu.handleKey(keyCode);

                if (keyCode == -7) {
                    curStatus = lastStatus;

                    // Only a return to the main menu restarts its animation.
                    if (lastStatus == 101) { // 返回主菜单
                        setCellSize(false);
                        countDown = 12;
                        menuAnimFlag = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any release clears every held flag, not just the released key's. With two keys held, letting
     * go of one stops both.
     */
    public void keyReleased(int keyCode) {
        if (playing) {
            return;
        }
        specialKey = false;
        skillKey = false;
        AttackKey = false;
        rightKey = false;
        leftKey = false;
        downKey = false;
        upKey = false;
        lockKey = false;
        // menuKeyHeld is cleared only in state 75.
        if (curStatus == 75) {
            menuKeyHeld = false;
        }
    }

    public void refreshRenderer() {
        vecSprite.clear();
    }

    /**
     * Index 0 is players[0], as added in CreateNPCs.
     */
    public Role getPlayer(int objID) {
        return (Role) vecEnemy.get(objID);
    }
}
