/*
 * Builds a character from an 18-short record in GameData.roleData and then keeps its position,
 * pose and animation for drawing and hit tests. The constructor reads the record in a fixed order
 * through readShort, which advances readPos, loads image sheets from gameResources or
 * commonArchive, and calls resetState. setAnimMode picks the frame array and frame count draw
 * uses, setPose and setOppositePose set pose and the moveDirs pair, clampMove and shiftPosition
 * move the role, and setHit lowers energy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one character's stats, read from GameData.roleData as big-endian shorts, along with its
 * animation sheets, position and pose.
 */
public class Role
{
    public static int SPRITE_W = 40;
    public static int BOX_W;
    public static int BOX_H;
    public static int MAX_Y;
    boolean flying;
    boolean sliding;
    boolean beingHit;
    boolean dead;
    public boolean inParty;
    public boolean onGround;
    public int jumpCount;
    public boolean autoFire;
    public int rageLevel;
    public boolean blocked;
    public byte slideDir;
    public static final byte DEFAULT_STATE = 1;
    /**
     * Shows the bubble in draw: -1 keeps it up, a positive value counts down by one per draw.
     */
    public byte bubbleTimer;
    public boolean moving;
    public Image shadowImage;
    public boolean flipped;
    public int spawnX;
    public int spawnY;
    public int shotSteps;
    public int hurtCount;
    public int newCounter;
    public byte opcode;
    public int spawnCount;
    public int depth;
    public int actionTicks;
    public int interval;
    public static final int STAND = 0;
    public static final int WALK = 1;
    public static final int JUMP = 2;
    public static final int ATTACK = 3;
    public static final int HURT = 5;
    public static final int DIE = 6;
    public static final int SPECIAL = 7;
    public static final int SKILL = 8;
    public int animMode;
    String name;
    String title;
    byte kind;
    int maxHealth;
    int energy;
    // Turns left in the crow form; drawn as a bar on the status bar.
    public int flightTicks;
    public int facing;
    int attack;
    int defense;
    int range;
    int frameWidth;
    int frameHeight;
    int cooldown;
    int spriteWidth;
    int spriteHeight;
    int animState;
    int frameCount;
    int moveStep;
    int stepSize;
    int posX;
    int posY;
    public boolean onExit;
    /**
     * clampMove moves these only within its bounds while posX/posY always move; resetState starts
     * scrollY at offsetY.
     */
    int scrollY;
    int scrollX;
    int maxCount;
    int ticks;
    public boolean selected;
    boolean visible;
    boolean active;
    public int mode;
    public int turn;
    public boolean onPlate;
    public int plateId;
    public int frontKind;
    int targetIndex;
    public int hurtTimer;
    int depthOffset;
    int index;
    String sheetPath;
    String hitPath;
    String scriptPath;
    String deathPath;
    byte pose;
    /**
     * Two of the codes 1..4, set by setPose for poses 5..8 and left as they are for poses 1..4.
     */
    public byte[] moveDirs;
    Image[] frames;
    Image[] idleFrames;
    Image[] unusedFrames;
    Image[] attackFrames;
    Image[] hurtFrames;
    Image[] flyFrames;
    Image[] transformFrames;
    int offsetX;
    int offsetY;
    int hitWidth;
    int hitHeight;
    int frameTick;
    int lastX;
    int lastDrawX;
    int lastDrawY;
    int cost;
    int type;
    int waitFrames;
    int lifeTicks;
    /**
     * Next byte of GameData.roleData that readShort reads; each call moves it on by 2.
     */
    int readPos;

    public Role(final int roleIndex, final int type) {
        this.flying = false;
        this.sliding = false;
        this.beingHit = false;
        this.dead = false;
        this.inParty = false;
        this.onGround = false;
        this.slideDir = -1;
        this.actionTicks = 0;
        this.interval = 4;
        this.animMode = 0;
        this.spawnCount = 0;
        this.onExit = false;
        this.onPlate = false;
        this.hurtTimer = 0;
        this.moveDirs = new byte[2];
        this.type = type;
        // kind is the index cast to byte, so only indexes 0..127 keep their value.
        this.kind = (byte)roleIndex;
        this.name = GameData.roleNames[this.kind];
        // Each record begins 2 bytes into roleData and spans roleStride bytes, 36 of which are
        // read below.
        this.readPos = 2 + this.kind * GameData.roleStride;
        // The record's first short is skipped; the reads after it must keep this order since each
        // readShort consumes the next 2 bytes.
        this.readShort();
        this.maxHealth = this.readShort();
        this.energy = this.readShort();
        this.attack = this.readShort();
        this.defense = this.readShort();
        this.range = this.readShort();
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();
        this.cooldown = this.readShort();
        this.spriteWidth = this.readShort();
        this.spriteHeight = this.readShort();
        this.animState = this.readShort();
        this.frameCount = this.readShort();
        this.moveStep = this.readShort();
        this.offsetX = this.readShort();
        this.offsetY = this.readShort();
        this.hitWidth = this.readShort();
        this.hitHeight = this.readShort();
        this.stepSize = this.moveStep;
        this.sheetPath = "/" + GameData.roleSheets[this.kind];
        ResourceStore resourceStore;
        // When findIndex finds sheetPath in gameResources that store is used, otherwise
        // commonArchive, and loadImages reads every sheet from it, including the fixed names of
        // types 0 and 1.
        if (GameData.gameResources.findIndex(this.sheetPath) >= 0) {
            resourceStore = GameData.gameResources;
        }
        else {
            resourceStore = GameData.commonArchive;
        }
        this.loadImages(resourceStore);
        // Types 0 and 1 switch frames to idleFrames here; other types keep frames as the single
        // sheet loadImages read.
        if (this.type <= 1) {
            this.setAnimMode(0);
        }
        this.resetState();
    }
    
    /**
     * Puts the role at posX, posY and scrollX 0, scrollY at offsetY and pose 7 with the state
     * flags cleared; pose is assigned directly, so moveDirs keeps its old pair. Types 0 and 1 also
     * return to mode 0 and get energy 5, replacing the energy read from roleData.
     */
    public void resetState() {
        this.scrollX = 0;
        this.posY = 0;
        this.posX = 0;
        if (this.type == 0 || this.type == 1) {
            this.setAnimMode(0);
            this.energy = 5;
        }
        this.scrollY = this.offsetY;
        this.pose = 7;
        this.visible = true;
        this.active = true;
        this.onExit = false;
        this.sliding = false;
        this.beingHit = false;
        this.dead = false;
        this.onPlate = false;
        this.targetIndex = -1;
    }
    
    /**
     * Types 0 and 1 load fixed sheet names; every other type uses the single sheet under sheetPath.
     * Type 1 loads only idle and hurt sheets, so its attack, fly and transform frames stay null.
     */
    public void loadImages(final ResourceStore resourceStore) {
        if (this.type == 0 || this.type == 1) {
            if (this.type == 0) {
                this.idleFrames = GameData.loadCachedImages(resourceStore, "/r0.i", this.spriteWidth, this.spriteHeight);
                this.attackFrames = GameData.loadCachedImages(resourceStore, "/r0_push.i", this.spriteWidth, this.spriteHeight);
                // Frame sizes differ per sheet: the magic sheet uses 20-pixel-wide frames, the fly
                // sheet half the sprite height, the transform sheet 20 by 30.
                this.hurtFrames = GameData.loadCachedImages(resourceStore, "/r0magic_1.i", 20, this.spriteHeight);
                this.flyFrames = GameData.loadCachedImages(resourceStore, "/role_fly.i", this.spriteWidth, this.spriteHeight >> 1);
                this.transformFrames = GameData.loadCachedImages(resourceStore, "/bianshen.i", 20, 30);
            }
            else if (this.type == 1) {
                this.idleFrames = GameData.loadCachedImages(resourceStore, "/r1.i", this.spriteWidth, this.spriteHeight);
                this.hurtFrames = GameData.loadCachedImages(resourceStore, "/r1magic_1.i", this.spriteWidth, this.spriteHeight);
            }
        }
        else {
            this.frames = GameData.loadCachedImages(resourceStore, this.sheetPath, this.spriteWidth, this.spriteHeight);
        }
    }
    
    /**
     * A new wait is stored only when the current one is 0 or below, so a pending wait is kept
     * rather than replaced.
     */
    public void setWaitFrames(final int waitFrames) {
        if (this.waitFrames <= 0) {
            this.waitFrames = waitFrames;
        }
    }
    
    public void draw(final Graphics graphics, final int viewX, final int viewY) {
        // frameTick wraps to 0 past 9999; the frame choice below takes it modulo frameCount.
        if (this.frameTick > 9999) {
            this.frameTick = 0;
        }
        final int hitLeft = this.posX + viewX + this.offsetX;
        final int hitTop = this.posY + viewY + this.offsetY;
        int bobOffset = 0;
        if (this.active && this.animState == 4 && this.frameCount == 1 && GameData.screenState == 11) {
            bobOffset = this.frameTick % this.frameCount;
        }
        int stepFrame = 0;
        // compares the view offset remembered from the last call with the current position
        if (this.lastDrawX != this.posX || this.lastDrawY != this.posY) {
            // stepFrame stays 0 unless that check finds a difference; frameCount must be nonzero
            // here. E.g. frameTick 7 with frameCount 3 gives stepFrame 1.
            stepFrame = this.frameTick % this.frameCount;
        }
        int frameIndex = 0;
        int transform = 0;
        // With animState above 1 each pose picks a row of frameCount frames: pose 1 row 0, pose 2
        // row 1, pose 3 row animState>>1, pose 4 row 3, poses 5..8 frame 0. E.g. animState 4, pose
        // 3, frameCount 3 and stepFrame 1 give 2*3+1 = 7.
        if (this.animState > 1) {
            switch (this.pose) {
                case 1: {
                    frameIndex = 0 + stepFrame;
                    transform = 0;
                    break;
                }
                case 2: {
                    frameIndex = 1 * this.frameCount + stepFrame;
                    break;
                }
                case 3: {
                    frameIndex = (this.animState >> 1) * this.frameCount + stepFrame;
                    break;
                }
                case 4: {
                    frameIndex = 3 * this.frameCount + stepFrame;
                    transform = 0;
                    break;
                }
            }
        }
        else {
            frameIndex = stepFrame;
        }
        // Indexes past the end are clamped to the last frame, so a short sheet repeats its final
        // image; frames must hold at least one image.
        if (frameIndex >= this.frames.length) {
            frameIndex = this.frames.length - 1;
        }
        // A flipped role draws no sprite, yet its bubble still appears, centred on the left edge
        // and half its height below the top.
        if (!this.flipped) {
            Painter.drawImage(graphics, this.frames[frameIndex], this.posX + viewX, this.posY + viewY - bobOffset, transform);
        }
        if (this.bubbleTimer > 0 || this.bubbleTimer == -1) {
            final int width = GameData.bubbleImage.getWidth();
            final int height = GameData.bubbleImage.getHeight();
            // The bubble is centred over the sprite and 2 pixels above it: with spriteWidth 40 and
            // a 16-pixel bubble, bubbleX is posX + viewX + 12.
            int bubbleX = this.posX + viewX + this.spriteWidth / 2 - width / 2;
            int bubbleY = this.posY + viewY - bobOffset - 2 - height;
            if (this.flipped) {
                bubbleX = this.posX + viewX - width / 2;
                bubbleY = this.posY + viewY - bobOffset + height / 2;
            }
            Painter.drawImage(graphics, GameData.bubbleImage, bubbleX, bubbleY, 0);
            if (this.bubbleTimer > 0) {
                --this.bubbleTimer;
                if (this.bubbleTimer < 0) {
                    this.bubbleTimer = 0;
                }
            }
        }
        this.lastDrawX = viewX;
        this.lastDrawY = viewY;
    }
    
    /**
     * Directions: 1 adds moveStep to y, 2 subtracts from x, 3 subtracts from y, 4 adds to x; other
     * values change nothing. The bound is checked before the step, so scroll can pass it by up to
     * moveStep: scrollY 78 with maxY 80 and moveStep 4 ends at 82. posX/posY move through
     * shiftPosition whether or not scroll moved.
     */
    public void clampMove(final int direction, final int minX, final int minY, final int maxX, final int maxY) {
        switch (direction) {
            case 1: {
                if (this.scrollY < maxY) {
                    this.scrollY += this.moveStep;
                    break;
                }
                break;
            }
            case 2: {
                if (this.scrollX > minX) {
                    this.scrollX -= this.moveStep;
                    break;
                }
                break;
            }
            case 3: {
                if (this.scrollY > minY) {
                    this.scrollY -= this.moveStep;
                    break;
                }
                break;
            }
            case 4: {
                if (this.scrollX < maxX) {
                    this.scrollX += this.moveStep;
                    break;
                }
                break;
            }
        }
        this.shiftPosition(direction);
    }
    
    public void shiftPosition(final int direction) {
        switch (direction) {
            case 1: {
                this.posY += this.moveStep;
                break;
            }
            case 2: {
                this.posX -= this.moveStep;
                break;
            }
            case 3: {
                this.posY -= this.moveStep;
                break;
            }
            case 4: {
                this.posX += this.moveStep;
                break;
            }
        }
    }
    
    public boolean containsPoint(final int x, final int y) {
        if (!this.visible) {
            return false;
        }
        boolean b = false;
        // Inclusive on all sides, so the box is hitWidth+1 by hitHeight+1 pixels: posX 10, offsetX
        // 5, hitWidth 20 accept x from 15 to 35.
        if (x >= this.posX + this.offsetX && y >= this.posY + this.offsetY && x <= this.posX + this.offsetX + this.hitWidth && y <= this.posY + this.offsetY + this.hitHeight) {
            b = true;
        }
        return b;
    }
    
    public boolean isMovedFrom(final int x, final int y) {
        // True when the role is hidden or not exactly at (x, y).
        return !this.visible || (x != this.posX || y != this.posY);
    }
    
    /**
     * Values 1..8 set pose; 5 to 8 also set moveDirs to {1,4}, {1,2}, {3,4} and {3,2}; any other
     * value leaves pose and moveDirs as they were.
     */
    public void setPose(final int direction) {
        switch (direction) {
            case 1: {
                this.pose = 1;
                break;
            }
            case 2: {
                this.pose = 2;
                break;
            }
            case 3: {
                this.pose = 3;
                break;
            }
            case 4: {
                this.pose = 4;
                break;
            }
            case 5: {
                this.pose = 5;
                this.moveDirs[0] = 1;
                this.moveDirs[1] = 4;
                break;
            }
            case 6: {
                this.pose = 6;
                this.moveDirs[0] = 1;
                this.moveDirs[1] = 2;
                break;
            }
            case 7: {
                this.pose = 7;
                this.moveDirs[0] = 3;
                this.moveDirs[1] = 4;
                break;
            }
            case 8: {
                this.pose = 8;
                this.moveDirs[0] = 3;
                this.moveDirs[1] = 2;
                break;
            }
        }
    }
    
    /**
     * Turns to the opposite pose.
     * Keys 3, 4, 1 and 2 map to poses 1 to 4. For diagonal keys the assignments after setPose
     * replace the pair it stored, e.g. key 7 gives pose 6 with moveDirs {3,4} rather than {1,2}.
     */
    public void setOppositePose(final int key) {
        switch (key) {
            case 3: {
                this.setPose(1);
                break;
            }
            case 4: {
                this.setPose(2);
                break;
            }
            case 1: {
                this.setPose(3);
                break;
            }
            case 2: {
                this.setPose(4);
                break;
            }
            // Each diagonal key ends with the moveDirs pair setPose gives that key's own pose (5
            // {1,4}, 6 {1,2}, 7 {3,4}, 8 {3,2}) while pose becomes the opposite one; keys outside
            // 1..8 change nothing.
            case 7: {
                this.setPose(6);
                this.moveDirs[0] = 3;
                this.moveDirs[1] = 4;
                break;
            }
            case 8: {
                this.setPose(5);
                this.moveDirs[0] = 3;
                this.moveDirs[1] = 2;
                break;
            }
            case 5: {
                this.setPose(8);
                this.moveDirs[0] = 1;
                this.moveDirs[1] = 4;
                break;
            }
            case 6: {
                this.setPose(7);
                this.moveDirs[0] = 1;
                this.moveDirs[1] = 2;
                break;
            }
        }
    }
    
    /**
     * While flying is true, modes 0, 1 and 7 change only animMode and, for mode 1,
     * actionTicks. Modes 4 and 8 only record the mode.
     */
    public void setAnimMode(final int animMode) {
        this.animMode = animMode;
        switch (this.animMode) {
            case 0: {
                if (!this.flying) {
                    this.actionTicks = 0;
                    this.frames = this.idleFrames;
                    this.frameCount = 3;
                    // With 3 frames, frameTick 4 gives stepFrame 1 whenever draw's movement check
                    // passes.
                    this.frameTick = 4;
                    break;
                }
                break;
            }
            case 1: {
                this.actionTicks = this.interval;
                if (!this.flying) {
                    this.frames = this.idleFrames;
                    this.frameCount = 3;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                this.actionTicks = this.interval;
                this.frames = this.attackFrames;
                this.frameCount = 2;
                break;
            }
            case 5:
            case 6: {
                this.frames = this.hurtFrames;
                this.frameCount = 2;
                // Hurt lasts twice the interval: with the default interval 4, actionTicks is 8.
                this.actionTicks = this.interval * 2;
                this.frameTick = 9;
                break;
            }
            case 7: {
                if (!this.flying) {
                    this.frames = this.transformFrames;
                    this.actionTicks = 0;
                    this.frameTick = 0;
                    // animState 1 makes draw ignore pose and index frames by stepFrame alone.
                    this.animState = 1;
                    this.frameCount = 3;
                    break;
                }
                break;
            }
        }
    }
    
    public void setHit(final boolean beingHit, final int damage) {
        // Nothing changes in mode 2. A hit subtracts damage from energy with no lower bound, so
        // energy can go below 0; clearing the hit makes the role visible again. hurtTimer is 20
        // for a hit and 0 otherwise.
        if (this.animMode != 2) {
            if ((this.beingHit = beingHit)) {
                this.energy -= damage;
            }
            else {
                this.visible = true;
            }
            this.hurtTimer = (beingHit ? 20 : 0);
        }
    }
    
    public int readShort() {
        final byte b = GameData.roleData[this.readPos];
        ++this.readPos;
        final byte b2 = GameData.roleData[this.readPos];
        ++this.readPos;
        // Bytes are masked before combining, so the value is unsigned 0..65535: 0x01, 0x2C gives
        // 300, and 0xFF, 0xFF gives 65535, not -1.
        return (b & 0xFF) << 8 | (b2 & 0xFF);
    }
    
    static {
        BOX_W = 120;
        BOX_H = 120;
        MAX_Y = 80;
    }
}
