import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Holds the play state (two players, the actors, timed events, camera and item counts) and drives
 * the forum screens. It receives form commands and network download callbacks.
 */
public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable{
    public int maxLives = 2;
    public int bestScore = 0;
    FixedVector eventList;
    static byte screenState;
    Image[] effectImages;
    Image[][] levelImages;
    static ResourceStore gameResources;
    static int outlineColor = 0;
    static Role[] players = new Role[2];
    public static int currentPlayer = 0;
    static FixedVector actors = new FixedVector(35);
    public static int scrollX;
    public static int scrollY;
    public int offsetX;
    public int offsetY;
    public int savedX;
    public int savedY;
    int mapCols;
    int mapRows;
    int animTick;
    int[][] collisionMap;
    static byte[] cooldowns;
    static int[] itemCounts;
    byte currentLevel2;
    ItemGrid helpMenu2;
    int creditsIndex;
    int barProgress;
    static String[] creditLines;
    static String serverUrl = "http://203.0.113.1:80/app/RC?";
    static final String[] authorLabels = {"作者名字：", "发言内容："};
    static final String[] menuTitles = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
    static byte requestType;
    int pageIndex;
    static NetConnection connection = new NetConnection();
    boolean connectFailed;

    Command backCommand;
    Command submitCommand;
    Command nextCommand;
    Command prevCommand;

    TextField nameField;
    TextField contentField;
    ItemGrid menu;

    /**
     * cooldowns is scratch space and must be at least as long as itemCounts. It receives the
     * indices of items that are present in currentLevel2 with a positive count, and every other
     * slot is set to -1. The method returns null, not an empty array, when nothing qualifies.
     */
    public Image[] getImages(){
        int count = 0;
        for(int i = 0; i < itemCounts.length; i++){
            cooldowns[i] = -1;
            if(readTileA(i, currentLevel2) >= 0 && itemCounts[i] > 0){
                cooldowns[count++] = (byte)i;
            }
        }
        if(count > 0){
            Image[] result = new Image[count];
            int idx = 0;
            // cooldowns[0] holds the first qualifying index, so copying starts there.
            for(int i = cooldowns[0]; i < itemCounts.length; i++){
                if(itemCounts[i] > 0) result[idx++] = levelImages[1][i];
            }
            return result;
        }
        return null;
    }

    // Shifts the position history by one and stores the player's current position at the front.
    public void recordPosition(int playerIndex){
        // Runs from the last row toward row 0 so each row is copied before it is overwritten. A
        // forward loop would copy row 0 into every row. The oldest row is dropped.
        for(int i = collisionMap.length - 1; i > 0; i--){
            collisionMap[i][0] = collisionMap[i-1][0];
            collisionMap[i][1] = collisionMap[i-1][1];
            collisionMap[i][2] = collisionMap[i-1][2];
        }
        collisionMap[0][0] = players[playerIndex].posX;
        collisionMap[0][1] = players[playerIndex].posY;
        collisionMap[0][2] = players[playerIndex].pose;
    }

    /**
     * Uses the same test as getImages, so this is true exactly when getImages returns non-null.
     */
    public boolean hasVisibleItems(){
        boolean result = false;
        for(int i = 0; i < itemCounts.length; i++){
            if(readTileA(i, currentLevel2) >= 0 && itemCounts[i] > 0) result = true;
        }
        return result;
    }

    /**
     * Combo 0 needs items 12 and 28, and combo 1 needs items 4 and 9. Any other index reports
     * false.
     */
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

    /**
     * Only on-screen sprites move. A sprite that moves and has not hit anything keeps its pose. A
     * blocked sprite walks in pose 1.
     */
    public void handleSprite(Role role){
        if(isOnScreen(role)){
            if(moveUnit(role)){
                if(!role.hasHit){
                    randomWalk(role, role.pose);
                }
            }else{
                randomWalk(role, 1);
            }
        }
    }

    /**
     * A null message skips loading, but garbage collection still runs.
     */
    public void displayMessage(String message){
        if(message != null){
            loadResource(gameResources, message);
        }
        Object o = null;
        System.gc();
    }

    /**
     * The store named "S1" is created if it is absent, so this check can itself create it. Only a
     * store holding at least one record counts, and any RMS exception reports false.
     */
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
     * follows creditLines[0], so the array must not be empty. The panel's extra height is capped
     * at 70.
     */
    public void drawTextList(Graphics g){
        int topY = (Painter.screenHeight >> 1) - creditLines.length * 5;
        int boxHeight = creditLines.length << 4;
        int left = (Painter.Scene >> 1) - (creditLines[0].length() * 20 >> 2) - 10;
        int right = (Painter.Scene >> 1) + (creditLines[0].length() * 22 >> 2);
        int heightLimited = boxHeight;
        if(heightLimited > 70) heightLimited = 70;
        drawPanel(g, left - 10, topY, right + 10, heightLimited + 80, true);
        int count = 0;
        g.setClip(left, topY + 15, barProgress + 10, 133);
        // at most five lines are shown, starting at the current scroll index
        for(int i = creditsIndex; i < creditLines.length; i++){
            drawOutlinedString(g, creditLines[i], left, topY + 22 + (i - creditsIndex) * 22, outlineColor, 16777215);
            count++;
            if(count >= 5) break;
        }
        g.setClip(0, 0, Painter.Scene, Painter.screenHeight);
    }

    /**
     * Each player's centre is clamped so the view never passes the map edge. For example, mapCols
     * 40 gives a 640 px map, and a 240 px view keeps the centre within 120..520. At most one
     * switch happens per call because of the return.
     */
    public void updateCamera(){
        int targetX = players[0].posX + (players[0].spriteWidth >> 1);
        int targetY = players[0].posY + (players[0].spriteHeight >> 1);
        int playerCenterX = players[1].posX + (players[1].spriteWidth >> 1);
        int playerCenterY = players[1].posY + (players[1].spriteHeight >> 1);
        if(players[0].posX > (mapCols << 4) - (Painter.Scene >> 1)){
            targetX = (mapCols << 4) - (Painter.Scene >> 1);
        }else if(players[0].posX < 0 + (Painter.Scene >> 1)){
            targetX = 0 + (Painter.Scene >> 1);
        }
        if(players[0].posY > (mapRows << 4) - (Painter.screenHeight >> 1)){
            targetY = (mapRows << 4) - (Painter.screenHeight >> 1);
        }else if(players[0].posY < 0 + (Painter.screenHeight >> 1)){
            targetY = 0 + (Painter.screenHeight >> 1);
        }
        if(players[1].posX > (mapCols << 4) - (Painter.Scene >> 1)){
            playerCenterX = (mapCols << 4) - (Painter.Scene >> 1);
        }else if(players[1].posX < 0 + (Painter.Scene >> 1)){
            playerCenterX = 0 + (Painter.Scene >> 1);
        }
        if(players[1].posY > (mapRows << 4) - (Painter.screenHeight >> 1)){
            playerCenterY = (mapRows << 4) - (Painter.screenHeight >> 1);
        }else if(players[1].posY < 0 + (Painter.screenHeight >> 1)){
            playerCenterY = 0 + (Painter.screenHeight >> 1);
        }
        // Switching to player 1 stores the current scroll in offsetX/Y and pans by the centre
        // difference. Switching back stores it in savedX/Y.
        if(currentPlayer == 0 && players[0].animMode == 0){
            offsetX = scrollX;
            offsetY = scrollY;
            if(savedX == 0 && savedY == 0){
                setStartPos(playerCenterX - targetX, playerCenterY - targetY, 15);
            }else{
                setStartPos(playerCenterX - targetX, playerCenterY - targetY, 15);
            }
            currentPlayer = 1;
            return;
        }
        if(currentPlayer == 1 && (players[1].animMode == 0 || players[1].animMode == 5)){
            savedX = scrollX;
            savedY = scrollY;
            setStartPos(targetX - playerCenterX, targetY - playerCenterY, 15);
            currentPlayer = 0;
        }
    }

    /**
     * Boxes overlap only under strict inequalities, so touching edges do not count. For example,
     * x=0 with width 16 does not hit a hitbox starting at x=16.
     */
    public static boolean hitTest(int x, int y, int width, int height, int pad, int index){
        if(x < players[index].posX + players[index].offsetX + players[index].hitWidth
            && y < players[index].posY + players[index].offsetY + players[index].hitHeight
            && x + width > players[index].posX + players[index].offsetX
            && y + height > players[index].posY + players[index].offsetY){
            return true;
        }
        return false;
    }

    /**
     * Kinds 15-17 hurt on any contact. Kinds 7, 8, 14 and 18 hurt only in pose 3, using a 16x16
     * box, and kind 19 uses a wider 32x16 box. The beingHit check stops a player already in the
     * hit state from being hit again.
     */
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

    /**
     * Event layout: [0] type, [1..2] source x,y, [3..4] destination x,y, [5] step in px, [6]
     * direction (1 is +y, 2 is -x, 3 is -y, 4 is +x).
     */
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
     * Events advance only while the current player's loopIndex is positive, and that one counter
     * is decremented once per event processed, not once per frame. A blocked destination removes
     * the event, zeroes the counter and returns, so later events wait until the next call.
     */
    public void updateEvents(){
        for(int i = 0; i < eventList.size(); i++){
            int[] event = (int[])((int[])eventList.getById(i));
            if(players[currentPlayer].loopIndex > 0){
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
                    players[currentPlayer].loopIndex = 0;
                    return;
                }
                players[currentPlayer].loopIndex--;
                if(players[currentPlayer].loopIndex <= 0){
                    eventList.removeById(i);
                }
            }
        }
    }

    /**
     * Assumes eventList is not empty. The two effect images alternate on animTick, and anchor 20
     * is Graphics.TOP | LEFT.
     */
    public void drawEvent(Graphics g){
        int[] event = (int[])((int[])eventList.getById(0));
        g.drawImage(effectImages[animTick % 2], event[1], event[2], 20);
    }

    /**
     * Not a pure query: touching a kind-3 actor, or a kind-9 actor in pose 1, blocks the move and
     * also cycles that actor's door, so every call can change game state. The probe point is 16 px
     * below y. Anything outside the map's pixel extent (cells times 16) is blocked.
     */
    public boolean isPassable(int x, int y, int direction){
        int px = x;
        int py = y + 16;
        if(py < 0 || py > mapRows << 4 || x < 0 || px > mapCols << 4){
            return false;
        }
        for(int i = 0; i < actors.size(); i++){
            Role lf = (Role)actors.getById(i);
            if (isOnScreen((Role)actors.getById(i))) {
                if(lf.kind == 3){
                    if(px < lf.posX + 16 && py < lf.posY + 16 && px + 16 > lf.posX && py + 16 > lf.posY){
                        lf.setDirectionKey(lf.pose);
                        cycleDoor(findUnit(lf.type, 0).targetIndex);
                        return false;
                    }
                }else if(lf.kind == 9 && lf.pose == 1){
                    if(px < lf.posX + 16 && py < lf.posY + 16 && px + 16 > lf.posX && py + 16 > lf.posY){
                        lf.setDirectionKey(lf.pose);
                        cycleDoor(findUnit(lf.type, 0).targetIndex);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void updateSprites(){
        for(int i = 0; i < actors.size(); i++){
            Role lf = (Role)actors.getById(i);
            switch(lf.kind){
                case 8:
                case 14:
                    // The check is also true at tick 0, so the toggle fires as soon as animTick
                    // starts.
                    if(animTick % 25 == 0){
                        lf.setDirectionKey(lf.pose);
                    }
                    break;
                // In pose 3 this counts to 101 ticks, then resets and cycles the door of the unit
                // it is linked to.
                case 9:
                    if(lf.pose == 3){
                        lf.fadeAlpha++;
                        if(lf.fadeAlpha > 100){
                            lf.fadeAlpha = 0;
                            lf.setDirectionKey(lf.pose);
                            cycleDoor(findUnit(lf.type, 0).targetIndex);
                        }
                    }
                    break;
                // fadeAlpha counts the steps left in the current move, four per successful
                // moveUnit. The pose checks are sequential ifs, so one tick can try 3, 2, 1 and 4
                // in turn. If all are blocked, the pose ends at 3.
                case 15:
                    if(lf.fadeAlpha > 0){
                        randomWalk(lf, lf.pose);
                        lf.fadeAlpha--;
                        if(lf.fadeAlpha == 0){
                            if(lf.pose == 3){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 2;
                                }
                            }
                            if(lf.pose == 2){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 1;
                                }
                            }
                            if(lf.pose == 1){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 4;
                                }
                            }
                            if(lf.pose == 4){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 3;
                                }
                            }
                        }
                    }else{
                        if(lf.pose == 3){
                            if(moveUnit(lf)){
                                lf.fadeAlpha = 4;
                            }else{
                                lf.pose = 2;
                            }
                        }
                        if(lf.pose == 2){
                            if(moveUnit(lf)){
                                lf.fadeAlpha = 4;
                            }else{
                                lf.pose = 1;
                            }
                        }
                        if(lf.pose == 1){
                            if(moveUnit(lf)){
                                lf.fadeAlpha = 4;
                            }else{
                                lf.pose = 4;
                            }
                        }
                        if(lf.pose == 4){
                            if(moveUnit(lf)){
                                lf.fadeAlpha = 4;
                            }else{
                                lf.pose = 3;
                            }
                        }
                    }
                    break;
                // Bounces between poses 3 and 1 when blocked.
                case 16:
                    if(lf.fadeAlpha > 0){
                        randomWalk(lf, lf.pose);
                        lf.fadeAlpha--;
                        if(lf.fadeAlpha == 0){
                            if(lf.pose == 3){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 1;
                                }
                            }
                            if(lf.pose == 1){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 3;
                                }
                            }
                        }
                    }else{
                        if(moveUnit(lf)){
                            lf.fadeAlpha = 4;
                        }else{
                            lf.setDirectionKey(lf.pose);
                        }
                    }
                    break;
                // Bounces between poses 2 and 4 when blocked.
                case 17:
                    if(lf.fadeAlpha > 0){
                        randomWalk(lf, lf.pose);
                        lf.fadeAlpha--;
                        if(lf.fadeAlpha == 0){
                            if(lf.pose == 2){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.pose = 4;
                                }
                            }
                            if(lf.pose == 4){
                                if(moveUnit(lf)){
                                    lf.fadeAlpha = 4;
                                }else{
                                    lf.setDirectionKey(lf.pose);
                                }
                            }
                        }
                    }else{
                        if(moveUnit(lf)){
                            lf.fadeAlpha = 4;
                        }else{
                            lf.setDirectionKey(lf.pose);
                        }
                    }
                    break;
                // Uses the actor's own frameTick, so each actor toggles on its own 30-frame cycle.
                case 18:
                case 19:
                    lf.frameTick++;
                    if(lf.frameTick % 30 == 0){
                        lf.setDirectionKey(lf.pose);
                    }
                    break;
                case 22:
                    if(lf.fadeAlpha > 0){
                        randomWalk(lf, lf.pose);
                        lf.fadeAlpha--;
                        if(lf.fadeAlpha == 0){
                            moveTowardPlayer(lf);
                            if(moveUnit(lf)){
                                lf.fadeAlpha = 4;
                            }
                        }
                    }else{
                        moveTowardPlayer(lf);
                        if(moveUnit(lf)){
                            lf.fadeAlpha = 4;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The horizontal direction is tried first. If moveUnit fails, the pose switches toward the
     * player vertically. When x is equal, vertical is tried first, then poses 2 and 4.
     */
    public void moveTowardPlayer(Role lf) {
        if (lf.posX > players[currentPlayer].posX) {
            lf.setPose(2);
            if (!moveUnit(lf)) {
                if (lf.posY < players[currentPlayer].posY) {
                    lf.setPose(1);
                } else if (lf.posY > players[currentPlayer].posY) {
                    lf.setPose(3);
                }
            }
        } else if (lf.posX < players[currentPlayer].posX) {
            lf.setPose(4);
            if (!moveUnit(lf)) {
                if (lf.posY < players[currentPlayer].posY) {
                    lf.setPose(1);
                } else if (lf.posY > players[currentPlayer].posY) {
                    lf.setPose(3);
                }
            }
        } else if (lf.posX == players[currentPlayer].posX) {
            if (lf.posY < players[currentPlayer].posY) {
                lf.setPose(1);
                if (!moveUnit(lf)) {
                    lf.setPose(2);
                    if (!moveUnit(lf)) {
                        lf.setPose(4);
                    }
                }
            } else if (lf.posY > players[currentPlayer].posY) {
                lf.setPose(3);
                if (!moveUnit(lf)) {
                    lf.setPose(2);
                    if (!moveUnit(lf)) {
                        lf.setPose(4);
                    }
                }
            }
        } else if (lf.posY == players[currentPlayer].posY) {
            if (lf.posX < players[currentPlayer].posX) {
                lf.setPose(4);
                if (!moveUnit(lf)) {
                    lf.setPose(1);
                    if (!moveUnit(lf)) {
                        lf.setPose(3);
                    }
                }
            } else if (lf.posX > players[currentPlayer].posX) {
                lf.setPose(2);
                if (!moveUnit(lf)) {
                    lf.setPose(3);
                    if (!moveUnit(lf)) {
                        lf.setPose(1);
                    }
                }
            }
        }
    }

    /**
     * Stages up to and including bestScore show their names, and later ones show a placeholder.
     * With bestScore 2, stages 0-2 are named.
     */
    public void showPassEnd(){
        int i;
        System.out.println("passEnd" + bestScore);
        String[] data = new String[stageNames.length];
        for(i = 0; i < stageNames.length; i++){
            if(i <= bestScore){
                data[i] = stageNames[i];
            }else{
                data[i] = "空";
            }
        }
        helpMenu2 = new ItemGrid(null, data, 0, 0, 5, 2, 66);
        helpMenu2.centerVertically();
        helpMenu2.isFocused();
        helpMenu2.centerHorizontally();
    }

    /**
     * Builds the forum menu from menuTitles and moves to screen state 17.
     */
    public void initMenu(){
        String[] menuItems = new String[menuTitles.length];
        for(int i = 0; i < menuTitles.length; i++){
            menuItems[i] = menuTitles[i];
        }
        String text = menuItems[1];
        menu = new ItemGrid(null, menuItems, 36, 54, 4, 1, 88);
        screenState = 17;
    }

    public void showPostForm(){
        Form form = new Form(menuTitles[2]);
        // The name field holds at most 10 characters with constraint 4, which is TextField.URL.
        // The content field holds 128 characters of any input. backCommand and submitCommand must
        // already exist, or addCommand fails.
        nameField = new TextField(authorLabels[0], "", 10, 4);
        contentField = new TextField(authorLabels[1], "", 128, 0);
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
            // Null and whitespace-only input both get the same alert, and nothing is sent.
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
            // requests page=2. requestType is set before start2 so onDownloadEvent picks the
            // matching messages.
            connection.start2((serverUrl + "c=getMSG&j=" + "24" + "&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            screenState = 11;
        } else if(cmd == prevCommand){
            pageIndex--;
            requestType = 3;
            connection.start2((serverUrl + "c=getMSG&j=" + "24" + "&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            screenState = 11;
        }
    }

    public void sendMessage(String name, String content){
        requestType = 2;
        String name2 = name.trim();
        // Typed '|' becomes a line break, the same treatment showMessageList gives to received
        // text.
        String content2 = content.trim().replace('|', '\n');
        connection.start2((serverUrl + "c=sendMSG&j=" + "24" + "&uname=" + name2 + "&msg=" + content2).trim());
    }

    /**
     * Code 0 is the start of a request, 1 is completion, 2 is progress (shown only for requestType
     * 0), and 3 or 101 is failure. screenState is reset to 11 before any of them is handled.
     */
    public void onDownloadEvent(int code, int extra){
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
                        menu.focus();
                        break;
                    case 3:
                        enterScene("正在断开网络.", 500);
                        showMessageList(connection.getText());
                        menu.focus();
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
