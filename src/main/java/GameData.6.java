import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameData extends Painter implements Runnable, CommandListener,
        DownloadListener, Drawable {

    public int maxLives = 2;

    public boolean hasDigSkill = true;

    public boolean hasFangSkill = true;

    public boolean hasMorphSkill = true;

    public boolean hasFireSkill = true;

    public int completeTicks = 0;

    static Image[] images;

    static final String[] SOUND_MENU = { "音效" };
    static final String[] TOGGLE_MENU = { "开", "关" };

    static byte screenState;

    static Role[] players = new Role[2];
    public static int currentPlayer = 0;
    static FixedVector actors = new FixedVector(35);

    byte bytesPerCell;

    /** 当前地图屏幕偏移 */
    public static int scrollX;

    public static int scrollY;

    byte[] mapData2;

    /** 当前地图列数 */
    int mapCols;

    /** 当前地图行数 */
    int mapRows;

    int tileWidth;

    int tileHeight;

    static boolean flagA;

    static boolean flagB;

    static boolean flagC;

    static boolean flagD;

    static boolean attacking;

    int activeSlot;
    int cursorIndex;
    boolean blocked;
    int animTick;
    byte moveDir;
    boolean flagZ;
    int lastActorIndex;

    public static Random random = new Random();

    static int cellSize = 40;

    ItemGrid introMenu;

    static String[] helpLines;

    String currentName;

    int dialogStart;
    public static int chapter;
    public int mapWidth;
    public int mapHeight;
    public int playerDirection;
    public static byte[] flags = new byte[2];

    /** 检测寻路方法。 */
    public boolean tryMove(Role actor) {

        // Types 0 and 1 are the two heroes; only they carry the per-move state (cursorIndex,
        // activeSlot, rank) that is reset here before each probe.
        if (actor.type == 0 || actor.type == 1) {
            actor.paused = false;
            cursorIndex = -1;
            actor.rank = -1;
            actor.invincible = false;
            activeSlot = -1;

        }
        // One probe step is one 16-pixel tile; the map-edge test below also assumes 16-pixel tiles
        // (mapCols << 4).
        final int step = 16;
        // blocked ends false only when the target cell holds a unit; walls, edges and special
        // tiles leave it true.
        blocked = true;
        int _posX = actor.posX + actor.offsetX;
        int _posY = actor.posY + actor.offsetY;
        int _next_x = actor.posX;
        int _next_y = actor.posY + actor.offsetY;
        int style = 0;
        // Pose 1 probes down (+Y), 2 left, 3 up, 4 right; the probe point is the hitbox centre
        // moved one step that way.
        switch (actor.pose) {
        case 1:
            _posY += step;
            _next_y += step;
            style = cellIndex(_posX + actor.hitWidth / 2, _posY
                    + actor.hitHeight / 2);
            // A negative target index makes isPassable throw internally and report passable, so
            // off-map probes are rejected by the edge test further down, not here.
            if (!isPassable(style)) {
                if (actor.type == 0 || actor.type == 1)
                    cursorIndex = style;
                blocked = true;
                return false;
            }
            break;
        case 2:
            _posX -= step;
            _next_x -= step;
            style = cellIndex(_posX + actor.hitWidth / 2, _posY
                    + actor.hitHeight / 2);
            if (!isPassable(style)) {
                if (actor.type == 0 || actor.type == 1)
                    cursorIndex = style;
                blocked = true;
                return false;
            }
            break;
        case 3:
            _posY -= step;
            _next_y -= step;
            style = cellIndex(_posX + actor.hitWidth / 2, _posY
                    + actor.hitHeight / 2);

            if (!isPassable(style)) {
                if (actor.type == 0 || actor.type == 1)
                    cursorIndex = style;
                blocked = true;
                return false;
            }
            break;
        case 4:
            _posX += step;
            _next_x += step;
            style = cellIndex(_posX + actor.hitWidth / 2, _posY
                    + actor.hitHeight / 2);
            if (!isPassable(style)) {
                if (actor.type == 0 || actor.type == 1)
                    cursorIndex = style;
                blocked = true;
                return false;
            }
            break;
        }
        // Bounds are in pixels: with mapCols 20, any x of 320 or more is off the map.
        if (((_next_x < 0) || (_next_y < 0)
                || ((_next_x >= (mapCols << 4)) || (_next_y >= (mapRows << 4))))) {
            if (actor.type == 0 || actor.type == 1)
                activeSlot = -1;
            blocked = true;
            return false;
        } else {
            // (style << 1) + 4 is the first byte of the target cell: two bytes per cell after a
            // 4-byte header, so cell 10 reads byte 24.
            if (!actor.imagesLoaded
                    && (this.mapData2[((style << 1) + 4)] == 61
                            || this.mapData2[((style << 1) + 4)] == 62
                            || this.mapData2[((style << 1) + 4)] == 63
                            || this.mapData2[((style << 1) + 4)] == 77
                            || this.mapData2[((style << 1) + 4)] == 78
                            || this.mapData2[((style << 1) + 4)] == 79
                            || this.mapData2[((style << 1) + 4)] == 93
                            || this.mapData2[((style << 1) + 4)] == 94 || this.mapData2[((style << 1) + 4)] == 95)) {
                // A hero who is not attacking may step onto these tiles but is marked dead and
                // hit; every other mover is refused.
                if (!attacking && actor.type <= 1) {
                    if (actor.type == 0 || actor.type == 1) {
                        actor.dead = true;
                        actor.setHit(true, maxLives);

                    }
                    return true;
                } else
                    return false;

            }

            // 这些地块会强制改变移动方向
            if ((this.mapData2[((style << 1) + 4)] == 91
                    || this.mapData2[((style << 1) + 4)] == 90
                    || this.mapData2[((style << 1) + 4)] == 89
                    || this.mapData2[((style << 1) + 4)] == 74 || this.mapData2[((style << 1) + 4)] == 73)) {
                // Only heroes are turned by these tiles: 90 forces state 3, 89 state 1, 74 state
                // 2, 73 state 4, and 91 keeps the current pose.
                if (actor.type == 0 || actor.type == 1) {
                    if (attacking) {
                        return false;
                    }
                    actor.paused = true;
                    actor.frameTick = 4;
                    actor.state = actor.pose;
                    if (this.mapData2[((style << 1) + 4)] == 90)
                        actor.state = 3;
                    else if (this.mapData2[((style << 1) + 4)] == 89)
                        actor.state = 1;
                    else if (this.mapData2[((style << 1) + 4)] == 74)
                        actor.state = 2;
                    else if (this.mapData2[((style << 1) + 4)] == 73)
                        actor.state = 4;
                } else {
                    return false;
                }
            }

            boolean _arrive = true;
            for (int i = 0; i < actors.size(); i++) {
                Role _interact = (Role) actors.getById(i);
                // Indices 0 and 1 are always tested even after a hit; other units drop out once
                // hasHit is set.
                if (!_interact.hasHit || i <= 1) {
                    // By precedence this reads (not self and on screen) or a mover of kind 15, 16,
                    // 17 or 22, so those kinds test every unit regardless of screen position.
                    if (!_interact.equals(actor)
                            && isOnScreen((Role) actors.getById(i))
                            || actor.kind == 15 || actor.kind == 16
                            || actor.kind == 17 || actor.kind == 22) {
                        int _idx = cellIndex(_interact.offsetX + _interact.posX
                                + (_interact.hitWidth >> 1), _interact.offsetY
                                + _interact.posY + (_interact.hitHeight >> 1));
                        if (style == _idx) {
                            _arrive = false;
                            blocked = false;

                        }

                        // Once a unit sits on the target cell, every path below returns, so the
                        // first occupant in list order decides the move.
                        if (_arrive)
                            continue;
                        if (actor.equals(players[currentPlayer])) {

                            activeSlot = _interact.type;
                            actor.rank = _interact.kind;
                            // _master is the first actor whose type equals the occupant's type, so
                            // with duplicate types it may not be the occupant itself.
                            Role _master = findUnit(activeSlot, 0);
                            // All unit interactions for the hero are gated on chapter 5; in any
                            // other chapter an occupied cell simply blocks (return false below).
                            if (_master != null && chapter == 5) {
                                if ((_master.kind == 28
                                        || _master.kind == 29
                                        || _master.kind == 30
                                        || _master.kind == 31
                                        || _master.kind == 32 || _master.kind == 33)
                                        && !attacking) {
                                    // Kinds 28 to 33 select switch position kind - 28, so kind 31
                                    // passes index 3.
                                    int index = 0;
                                    if (_master.kind == 28)
                                        index = 0;
                                    else if (_master.kind == 29)
                                        index = 1;
                                    else if (_master.kind == 30)
                                        index = 2;
                                    else if (_master.kind == 31)
                                        index = 3;
                                    else if (_master.kind == 32)
                                        index = 4;
                                    else if (_master.kind == 33)
                                        index = 5;
                                    _master.setDirectionKey(_master.pose);
                                    switchDoor(_master.targetIndex, index);
                                    return true;

                                }
                                // Skill units need a non-null soundPath. Kinds 25 and 26 teach
                                // only player 1, kinds 23 and 24 only player 0; the wrong hero
                                // gets a message and is then blocked by the final return false.
                                if (_master.kind == 26
                                        && _master.soundPath != null) {
                                    if (currentPlayer == 1) {
                                        hasFireSkill = true;
                                        handleEnd();
                                        enterScene(
                                                "按数字键3可以使用火咒，看见前边挡路的蜘蛛网了没？试试吧",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (_master.kind == 25
                                        && _master.soundPath != null) {
                                    if (currentPlayer == 1) {
                                        hasMorphSkill = true;
                                        handleEnd();
                                        enterScene(
                                                "按数字键1可以使用变形术，不能把自己变形- -！",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (_master.kind == 24
                                        && _master.soundPath != null) {
                                    if (currentPlayer == 0) {
                                        hasFangSkill = true;
                                        handleEnd();
                                        enterScene(
                                                "按数字键3可以使用技能光牙，虽然不具备攻击力但运用得好可以打开远程的机关",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else if (_master.kind == 23
                                        && _master.soundPath != null) {
                                    if (currentPlayer == 0) {
                                        hasDigSkill = true;
                                        handleEnd();
                                        enterScene("按数字键1可以使用技能土爪，可以破坏掉水晶",
                                                1500);
                                        return true;
                                    }
                                    enterScene("你无法学习此技能", 1500);
                                } else {
                                    // Kind 20 is walkable and makes the hero invincible,
                                    // restarting completeTicks at 0.
                                    if (_master.kind == 20) {

                                        completeTicks = 0;
                                        actor.invincible = true;
                                        return true;

                                    }
                                    if ((_master.kind == 18 || _master.kind == 19)
                                            && !attacking) {
                                        return true;
                                    }
                                    if ((_master.kind == 15
                                            || _master.kind == 16 || _master.kind == 17)
                                            && !actor.beingHit) {
                                        actor.setHit(true, maxLives);
                                        return false;
                                    }
                                    // Kinds 10 to 13 let the hero through only while the unit's
                                    // pose is 1.
                                    if (_master.kind == 12
                                            || _master.kind == 13) {
                                        return _master.pose == 1;
                                    }
                                    if (_master.kind == 10
                                            || _master.kind == 11) {
                                        return _master.pose == 1;
                                    }
                                    // Kinds 7, 8 and 14 pass while the unit's pose is 1; otherwise
                                    // the hero is hit once (not again while beingHit) and blocked.
                                    if ((_master.kind == 7
                                            || _master.kind == 8 || _master.kind == 14)
                                            && !attacking) {
                                        if (_master.pose == 1)
                                            return true;
                                        if (!actor.beingHit)
                                            actor.setHit(true, maxLives);
                                        return false;
                                    }
                                    // Kind 6 toggles the hero's hidden flag; score keeps the
                                    // kind-6 unit's type so the door can be cycled back later by
                                    // findUnit(score, 0).
                                    if (_master.kind == 6 && !attacking) {
                                        _master.setDirectionKey(_master.pose);
                                        if (actor.hidden) {
                                            actor.hidden = false;
                                            cycleDoor(_master.targetIndex);
                                            return true;
                                        }
                                        actor.hidden = true;
                                        actor.score = _master.type;
                                        cycleDoor(_master.targetIndex);
                                        return true;
                                    }
                                    if (_master.kind == 4) {
                                        actor.paused = true;
                                        actor.frameTick = 4;
                                        actor.state = _master.pose;
                                        return true;
                                    }
                                    // 推动可移动的单位
                                    if (_master.active && currentPlayer == 0) {
                                        int mode = players[currentPlayer].animMode;
                                        if (mode == 0
                                                && !players[currentPlayer].imagesLoaded) {
                                            // While attacking, the push is recorded (moveDir,
                                            // lastActorIndex) instead of moving the unit.
                                            if (attacking) {
                                                if (_master.hidden) {
                                                    _master.hidden = false;
                                                    cycleDoor(findUnit(
                                                            _master.score, 0).targetIndex);
                                                }
                                                players[currentPlayer]
                                                        .setDirectionKey(players[currentPlayer].pose);
                                                moveDir = players[currentPlayer].pose;
                                                lastActorIndex = activeSlot;
                                                players[currentPlayer]
                                                        .setDirectionKey(players[currentPlayer].pose);
                                                return true;
                                            }
                                            _master.setPose(players[currentPlayer].pose);
                                            if (tryPushUnit(findUnit(activeSlot, 0))) {
                                                lastActorIndex = activeSlot;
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
                            // being hit; against other units only a kind-6 unit with a soundPath
                            // reacts.
                            if ((_interact.type != 0 && _interact.type != 1)
                                    || _interact.beingHit) {
                                if (_interact.kind == 6
                                        && _interact.soundPath != null) {
                                    actor.hidden = true;
                                    actor.score = _interact.type;
                                    cycleDoor(_interact.targetIndex);
                                    return true;
                                }
                            } else {
                                _interact.setHit(true, maxLives);
                            }
                        }
                        return false;
                    }
                }
            }
            // Reached only when no unit occupies the target cell; this undoes a kind-6 hidden
            // state when the hero leaves it.
            if ((actor.kind == 0 || actor.kind == 1)) {
                if (actor.hidden
                        && (flagA || flagB || flagC
                                || flagD)) {
                    actor.hidden = false;
                    findUnit(actor.score, 0).setDirectionKey(
                            findUnit(actor.score, 0).pose);
                    cycleDoor(findUnit(actor.score, 0).targetIndex);
                } else if (actor.hidden && this.attacking && flagZ) {
                    actor.hidden = false;
                    findUnit(lastActorIndex, 0).hidden = true;
                    findUnit(lastActorIndex, 0).score = actor.score;

                } else if (actor.animMode == 3
                        && lastActorIndex > 0
                        && findUnit(lastActorIndex, 0).hidden
                        && findUnit(lastActorIndex, 0).score > 0) {
                    findUnit(lastActorIndex, 0).hidden = false;

                    findUnit(actor.score, 0).setDirectionKey(
                            findUnit(actor.score, 0).pose);
                    cycleDoor(findUnit(actor.score, 0).targetIndex);
                }
                if (actor.dead)
                    actor.dead = false;
            } else {

                if (actor.hidden) {
                    actor.hidden = false;
                    cycleDoor(findUnit(actor.score, 0).targetIndex);
                    return true;
                }

            }
            return true;
        }

    }

    /**
     * Returns true if the pushed unit can enter the next cell in its pose. Unlike tryMove, a
     * pushed unit never enters the special tiles, and cursorIndex is set even when the cell is
     * passable.
     */
    public boolean tryPushUnit(Role box) {
        if (box.type == 0 || box.type == 1) {
            cursorIndex = -1;
        }
        final int step = 16;
        blocked = false;
        int _posX = box.posX + box.offsetX;
        int _posY = box.posY + box.offsetY;
        int _next_x = box.posX + box.offsetX;
        int _next_y = box.posY + box.offsetY;
        int style = 0;
        switch (box.pose) {
        case 1:
            _posY += step;
            _next_y += step;
            style = cellIndex(_posX + box.hitWidth / 2, _posY + box.hitHeight
                    / 2);
            if (box.type == 0 || box.type == 1)
                cursorIndex = style;
            if (!isPassable(style)) {
                blocked = true;
                return false;
            }
            break;
        case 2:
            _posX -= step;
            _next_x -= step;
            style = cellIndex(_posX + box.hitWidth / 2, _posY + box.hitHeight
                    / 2);
            if (box.type == 0 || box.type == 1)
                cursorIndex = style;
            if (!isPassable(style)) {
                blocked = true;
                return false;
            }
            break;
        case 3:
            _posY -= step;
            _next_y -= step;
            style = cellIndex(_posX + box.hitWidth / 2, _posY + box.hitHeight
                    / 2);

            if (box.type == 0 || box.type == 1)
                cursorIndex = style;
            if (!isPassable(style)) {
                blocked = true;
                return false;
            }
            break;
        case 4:
            _posX += step;
            _next_x += step;
            style = cellIndex(_posX + box.hitWidth / 2, _posY + box.hitHeight
                    / 2);

            if (box.type == 0 || box.type == 1)
                cursorIndex = style;
            if (!isPassable(style)) {
                blocked = true;
                return false;
            }
            break;
        }
        if (((_next_x < 0) || (_next_y < 0)
                || ((_next_x >= (mapCols << 4)) || (_next_y >= (mapRows << 4)))))
            return false;
        else {
            if ((this.mapData2[((style << 1) + 4)] == 61
                    || this.mapData2[((style << 1) + 4)] == 62
                    || this.mapData2[((style << 1) + 4)] == 63
                    || this.mapData2[((style << 1) + 4)] == 77
                    || this.mapData2[((style << 1) + 4)] == 78
                    || this.mapData2[((style << 1) + 4)] == 79
                    || this.mapData2[((style << 1) + 4)] == 93
                    || this.mapData2[((style << 1) + 4)] == 94 || this.mapData2[((style << 1) + 4)] == 95)) {
                return false;

            }
            if ((this.mapData2[((style << 1) + 4)] == 91
                    || this.mapData2[((style << 1) + 4)] == 90
                    || this.mapData2[((style << 1) + 4)] == 89
                    || this.mapData2[((style << 1) + 4)] == 74 || this.mapData2[((style << 1) + 4)] == 73)) {
                return false;

            }

            boolean _arrive = true;
            for (int i = 0; i < actors.size(); i++) {
                Role _interact = (Role) actors.getById(i);

                // The pushed unit ignores itself and off-screen units; any other occupant of the
                // target cell ends the search.
                if (_interact.equals(box)
                        || !isOnScreen((Role) actors.getById(i)))
                    continue;
                int _idx = cellIndex(_interact.offsetX + _interact.posX
                        + (_interact.hitWidth >> 1), _interact.offsetY
                        + _interact.posY + (_interact.hitHeight >> 1));
                if (style == _idx) {
                    _arrive = false;

                }
                if (_arrive)
                    continue;
                else {
                    Role _master = findUnit(_interact.type, 0);
                    if (_master != null) {
                        if ((_master.kind == 28
                                || _master.kind == 29
                                || _master.kind == 30
                                || _master.kind == 31
                                || _master.kind == 32 || _master.kind == 33)
                                && !attacking) {
                            int _idx1 = 0;
                            if (_master.kind == 28)
                                _idx1 = 0;
                            else if (_master.kind == 29)
                                _idx1 = 1;
                            else if (_master.kind == 30)
                                _idx1 = 2;
                            else if (_master.kind == 31)
                                _idx1 = 3;
                            else if (_master.kind == 32)
                                _idx1 = 4;
                            else if (_master.kind == 33)
                                _idx1 = 5;

                            _master.setDirectionKey(_master.pose);
                            switchDoor(_master.targetIndex, _idx1);
                            return true;
                        } else if ((_master.kind == 6)) {
                            // Pushing onto a kind-6 unit moves the hidden state to the pushed
                            // unit, with score holding the kind-6 unit's type.
                            box.hidden = true;
                            box.score = _master.type;
                            cycleDoor(_master.targetIndex);
                            return true;
                        }

                    }
                    return false;
                }
            }

            // When any of flagA to flagD is set, the hidden state moves from the pushed unit back
            // to the hero; score -1 marks the pushed unit as holding none.
            if (box.hidden && (flagA || flagB || flagC || flagD)) {
                box.hidden = false;
                players[currentPlayer].hidden = true;
                players[currentPlayer].score = box.score;
                box.score = -1;
            } else if (players[currentPlayer].hidden
                    && (flagA || flagB || flagC || flagD)) {
                players[currentPlayer].hidden = false;

                findUnit(players[currentPlayer].score, 0).setDirectionKey(
                        findUnit(players[currentPlayer].score, 0).pose);
                cycleDoor(findUnit(players[currentPlayer].score, 0).targetIndex);
            }
            return true;
        }
    }

    public void updateSoundLabel() {
        String label = TOGGLE_MENU[0];
        // flags[0] equal to 0 shows the second option; any other value shows the first.
        if (flags[0] == 0)
            label = TOGGLE_MENU[1];
        // This overwrites the shared static SOUND_MENU entry each call before the caption is
        // built.
        SOUND_MENU[0] = "音效：";
        introMenu.captions[0] = SOUND_MENU[0] + label;
    }

    public void randomWalk(Role actor, int probability) {
        int direction = 0; // no move
        // nextInt() % probability may be negative, but the zero test still gives about a 1 in
        // probability chance; probability 0 throws ArithmeticException.
        if (random.nextInt() % probability == 0) {
            // Math.abs of a remainder by 4 is 0 to 3, so direction is 1 to 4, matching the pose
            // codes.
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

    public void moveUnitByDir(Role actor, byte pose) {
        // Invisible units neither move nor advance their frame counter; visible ones advance it
        // even for a pose outside 1 to 4.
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
     * A cell is blocked if its first byte is 0 or any of its bytesPerCell bytes is negative; an
     * index past the array counts as passable.
     */
    public boolean isPassable(int idx) {
        try {
            if (this.mapData2[((idx << 1) + 4)] == 0)
                return false;
            for (int i = 0; i < bytesPerCell; ++i) {
                if (mapData2[(idx << 1) + i + 4] < 0)
                    return false;

            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Row-major cell index: with 16-pixel tiles and mapCols 20, point (40, 35) is row 2, column 2,
     * cell 42. Integer division truncates toward zero, so x from -15 to -1 still maps to column 0.
     */
    public int cellIndex(int posX, int posY) {
        return (((posY / tileHeight) * mapCols) + (posX / tileWidth));

    }

    public boolean isOnScreen(Role actor) {

        // Scroll offsets only run from 0 down to a negative minimum, so Math.abs turns them into
        // the world position of the screen's left or top edge.
        if (((actor.posX + actor.spriteWidth) > Math.abs(scrollX))
                && ((actor.posY + actor.spriteHeight) > Math.abs(scrollY))
                && ((actor.posX) < Math.abs(scrollX) + Painter.Scene)
                && ((actor.posY) < Math.abs(scrollY) + Painter.screenHeight)) {
            return true;

        }

        return false;
    }

    /**
     * True when the hero's on-screen centre has reached the middle of the screen in the moving
     * direction, i.e. when the map should scroll instead of the hero moving. Unknown poses return
     * true.
     */
    public boolean isNearScreenEdge(int type, int pose) {
        int cX = players[type].scrollX + players[type].spriteWidth / 2;
        int cY = players[type].scrollY + players[type].spriteHeight / 2;
        int wscaled = Painter.Scene / 2;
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
     * Returns null when no unit matches or the lookup throws.
     */
    public Role findUnit(int key, int mode) {
        try {
            int _idx = findUnitIndex(key, mode);
            if (_idx < 0)
                return null;
            return (Role) actors.getById(_idx);
        } catch (Exception e) {
            return null;
        }
    }

    /** mode 为 0 时按 type 查找，为 1 时按 kind 查找。 */
    public int findUnitIndex(int key, int mode) {
        for (int i = 0; i < actors.size(); i++) {
            if (mode == 0 && ((Role) actors.getById(i)).type == key)
                return i;
            if (mode == 1 && ((Role) actors.getById(i)).kind == key)
                return i;
        }

        return -1;
    }

    public boolean scrollMap(int pose, int step) {
        int levels = step;
        switch (pose) {
        case 1:
            // Equivalent to scrollY > screenHeight - mapRows * tileHeight: with screenHeight 320
            // and 30 rows of 16 pixels the floor is -160, and a step that does not divide the
            // range can pass it by up to step - 1.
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
            // Horizontal scrolling measures the map as mapCols * 16 rather than tileWidth.
            if (scrollX - step > Painter.Scene - (mapCols << 4) - step) {
                scrollX -= step;
                return true;
            }
            return false;
        default:
            return true;
        }
    }

    private void stepHero(int type, int pose) {

        // The walk frame advances on every other tick only, and not while paused or in screen
        // state 9.
        if ((animTick % 2) != 0 && !players[type].paused
                && screenState != 9)
            players[type].frameTick++;

        if (isNearScreenEdge(type, pose)) {
            // If the map cannot scroll any further, the hero moves on screen instead, kept within
            // the screen rectangle.
            if (scrollMap(pose, players[type].moveStep)) {
                players[type].shiftPosition(pose);
            } else
                players[type].clampMove(pose, 0, 0, Painter.Scene,
                        Painter.screenHeight);
        } else
            players[type].clampMove(pose, 0, 0, Painter.Scene,
                    Painter.screenHeight);

    }

    /**
     * Replays the walk from the reset position to the event cell, first right then down, recording
     * every step so scrolling and the position history match a real walk. moveStep must be
     * positive or the loops never end.
     */
    public void loadLevel(int type, int eventX, int eventY) {
        mapWidth = eventX;
        mapHeight = eventY;
        playerDirection = players[type].pose;
        resetPlayer(type);
        scrollY = scrollX = 0;
        players[type].resetState();
        players[type].active = false;
        // The step count comes from the loop counter, not the hero's real position: from x 0 to
        // eventX 5 with moveStep 4 that is 80 / 4 = 20 steps.
        for (int i = players[type].posX; i < eventX << 4; i += players[type].moveStep) {
            stepHero(type, 4);
            recordPosition(type);
        }
        for (int i = players[type].posY; i < eventY << 4; i += players[type].moveStep) {
            stepHero(type, 1);
            recordPosition(type);
        }

    }

    public void startGame(String head, String body, int newFigure) {
        dialogStart = 0;
        currentName = head;
        idlookup(currentName, 0);
        // Help text is wrapped 75 pixels narrower than Painter.Scene.
        helpLines = wrapText(body, Painter.Scene - 75);
        // screenState is already 12 when setScreenState(4) runs.
        screenState = 12;
        setScreenState(4);
    }

}
