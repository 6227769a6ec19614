/*
 * Plays the first floor of a new game by pressing keys and checks talks, cell scripts, a pushed
 * box, skills, the flying hero, the potion, game over and the floor exit, by reading GameData
 * after each step. The walking and text-closing helpers of GameTest move the heroes one cell at a
 * time. actor and actorAt find roles in GameData.actors by kind or by cell. Coordinates in the
 * comments are (column, row) map cells.
 */
import java.util.concurrent.Callable;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FloorPlayTest extends GameTest {
    /**
     * Scans ids 0 to size-1 and returns the first role of this kind, or null once none remains, as
     * after the teacher of kind 23 has gone.
     */
    Role actor(int kind) {
        for (int i = 0; i < GameData.actors.size(); i++) {
            Role role = (Role) GameData.actors.getById(i);
            if (role.kind == kind) {
                return role;
            }
        }
        return null;
    }

    /**
     * Skips roles whose type is 0 or 1 and returns the first other role on cell (x,y), or null.
     */
    Role actorAt(int x, int y) {
        for (int i = 0; i < GameData.actors.size(); i++) {
            Role role = (Role) GameData.actors.getById(i);
            if (role.type > 1 && cell(role) == cell(x, y)) {
                return role;
            }
        }
        return null;
    }

    @Test
    public void talkingShowsThePortraitDialogAndASecondVisitDiffers() throws Exception {
        play();
        walk(Phone.UP, 1);
        walk(Phone.RIGHT, 6);
        walk(Phone.UP, 1);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        assertEquals("你好，年轻人。先去找左上角的四位导师学技能吧。", String.join("", GameData.talkLines));
        closeText();
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        assertEquals("又见面了。两人都站到最下面的出口上就能过关。", String.join("", GameData.talkLines));
        closeText();
    }

    @Test
    public void scriptLinesTurnTheActorOfTheirIdAndTakeAModulusByZero() throws Exception {
        play();
        // Running the script line must leave the role of kind 23 in pose 4.
        game.runCommand("t3,r,0");
        assertEquals(4, actor(23).pose);
        // A remainder by zero must set gs to 0. If game code threw, its trace in stderr would fail
        // the test through noFault.
        game.runCommand("8gs=7%0");
        assertEquals(0, game.valueOfName("gs"));
    }

    @Test
    public void aCellScriptRunsOnceAndTheWallSignOffersAChoice() throws Exception {
        play();
        walk(Phone.UP, 1);
        walk(Phone.RIGHT, 3);
        walk(Phone.DOWN, 1);
        Phone.waitState(14);
        assertEquals("这是测试大厅。上面的墙上有两块牌子：左边存档，右边重来。", String.join("", game.sceneLines));
        closeText();
        walk(Phone.UP, 1);
        walk(Phone.DOWN, 1);
        // Leaving the cell and stepping back must not run the text again, so play stays in state
        // 11.
        assertEquals(11, GameData.screenState);
        walk(Phone.RIGHT, 11);
        walk(Phone.UP, 4);
        Phone.press(Phone.FIRE);
        Phone.waitState(76);
        assertEquals("重新本关", game.dialogMenu.captions[0]);
        assertEquals("退出游戏", game.dialogMenu.captions[1]);
    }

    @Test
    public void aPushedBoxHoldsThePlateDoorOpenAndFivePullsItBack() throws Exception {
        play();
        goBelowFirstWall();
        walk(Phone.LEFT, 14);
        Role box = actorAt(3, 7);
        Role door = actorAt(3, 11);
        walk(Phone.DOWN, 2);
        assertEquals(cell(3, 9), cell(box));
        assertEquals(1, door.pose);
        // FIRE pulls the box one cell back as the hero steps away, so the box ends at (3,8), the
        // hero at (3,7) and the door in pose 3.
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return hero(0).animMode == 0; }
        });
        assertEquals(cell(3, 8), cell(box));
        assertEquals(cell(3, 7), cell(hero(0)));
        assertEquals(3, door.pose);
    }

    @Test
    public void teachersGiveTheSkillsThatDigShootAndBurn() throws Exception {
        play();
        // These roles are looked up by cell before anything moves, because actorAt matches
        // positions.
        Role rock = actorAt(3, 5), wallSwitch = actorAt(10, 5), door = actorAt(8, 5), web = actorAt(14, 5);
        walk(Phone.UP, 2);
        closeText();
        walk(Phone.LEFT, 1);
        closeText();
        assertTrue(game.hasFangSkill && game.hasDigSkill);
        assertEquals(null, actor(23));
        walk(Phone.DOWN, 3);
        walk(Phone.RIGHT, 2);
        walk(Phone.DOWN, 1);
        // Facing the rock at (3,5) from (3,4), key '1' must change the rock's pose to 1.
        Phone.press('1');
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return hero(0).animMode == 0; }
        });
        assertEquals(1, rock.pose);
        walk(Phone.RIGHT, 7);
        walk(Phone.DOWN, 1);
        Phone.press('3');
        // No state is waited on here, so the door check relies on 1.5 seconds being enough for the
        // effect to reach the door.
        Thread.sleep(1500);
        assertEquals(1, door.pose);
        switchHero(1);
        walk(Phone.UP, 2);
        closeText();
        walk(Phone.RIGHT, 1);
        closeText();
        assertTrue(game.hasMorphSkill && game.hasFireSkill);
        walk(Phone.DOWN, 1);
        walk(Phone.RIGHT, 10);
        walk(Phone.DOWN, 3);
        // The second hero, at (14,4) facing the web at (14,5), uses key '3' after learning its
        // skills.
        Phone.press('3');
        Thread.sleep(1500);
        assertEquals(1, web.pose);
    }

    @Test
    public void theCrowFliesOverPoisonAndTurnsBack() throws Exception {
        play();
        switchHero(1);
        walk(Phone.UP, 2);
        closeText();
        switchHero(0);
        goBelowFirstWall();
        goBelowSecondWall();
        walk(Phone.RIGHT, 4);
        switchHero(1);
        walk(Phone.DOWN, 3);
        walk(Phone.RIGHT, 14);
        walk(Phone.DOWN, 2);
        goBelowSecondWall();
        walk(Phone.DOWN, 1);
        walk(Phone.RIGHT, 4);
        walk(Phone.UP, 1);
        // The second hero stands at (17,17) facing hero 0 at (17,16). The wait checks that control
        // has moved to hero 0, that hero 0 flies and that its move has ended.
        Phone.press('1');
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return GameData.currentPlayer == 0 && hero(0).flying && hero(0).animMode == 0; }
        });
        walk(Phone.UP, 3);
        // Flying three cells up over the poison leaves hero 0 at (17,13) with energy still at 5.
        assertEquals(cell(17, 13), cell(hero(0)));
        assertEquals(5, hero(0).energy);
        // The flight ends by itself, without another key, within the wait's 15 seconds.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !hero(0).flying; }
        });
    }

    /** Walks to and fro over the spikes at (10,8) until they hurt the hero. */
    void hurtOnSpikes() throws Exception {
        final int energy = hero(0).energy;
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int row = cell(hero(0)) / game.mapCols;
                // Each poll moves the hero one cell toward row 8. It stops once the hero stands
                // there and waits until energy falls below its starting value.
                if (hero(0).energy == energy && row != 8) {
                    walk(row < 8 ? Phone.DOWN : Phone.UP, 1);
                }
                return hero(0).energy < energy;
            }
        });
    }

    @Test
    public void thePotionRefillsEnergyOnce() throws Exception {
        play();
        goBelowFirstWall();
        walk(Phone.LEFT, 7);
        hurtOnSpikes();
        // Key '7' spends the only potion: energy goes back to 5 and potions to 0.
        Phone.press('7');
        assertEquals(5, hero(0).energy);
        assertEquals(0, game.potions);
        hurtOnSpikes();
        int energy = hero(0).energy;
        // A second press after another hurt leaves the energy unchanged.
        Phone.press('7');
        assertEquals(energy, hero(0).energy);
    }

    /**
     * Goes from (17,6) to (13,16), then right to (17,16). The step up then enters the poison, and
     * the failure panel appears in state 76.
     */
    void dieInPoison() throws Exception {
        play();
        goBelowFirstWall();
        goBelowSecondWall();
        walk(Phone.RIGHT, 4);
        walk(Phone.UP, 1);
        Phone.waitState(76);
        assertEquals("游戏失败", game.bigPanel.captions[0]);
    }

    @Test
    public void gameOverRestartsTheFloor() throws Exception {
        dieInPoison();
        // FIRE on the first dialog entry restarts the floor, with hero 0 back at (2,3) and energy
        // at 5.
        choose(game.dialogMenu, Phone.FIRE);
        Phone.waitState(9);
        closeText();
        assertEquals(cell(2, 3), cell(hero(0)));
        assertEquals(5, hero(0).energy);
    }

    @Test
    public void gameOverLeavesForTheTitle() throws Exception {
        dieInPoison();
        // The second dialog entry leads to the title state 101, from which FIRE goes on as newGame
        // does.
        choose(game.dialogMenu, Phone.DOWN, Phone.FIRE);
        Phone.waitState(101);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
    }

    @Test
    public void bothHeroesOnTheExitPadsStartTheNextFloor() throws Exception {
        play();
        goBelowFirstWall();
        goBelowSecondWall();
        walk(Phone.DOWN, 3);
        walk(Phone.LEFT, 4);
        switchHero(1);
        walk(Phone.DOWN, 1);
        walk(Phone.RIGHT, 14);
        walk(Phone.DOWN, 2);
        walk(Phone.LEFT, 3);
        walk(Phone.DOWN, 4);
        walk(Phone.LEFT, 1);
        walk(Phone.DOWN, 8);
        walk(Phone.LEFT, 8);
        walk(Phone.DOWN, 1);
        Phone.waitState(9);
        closeText();
        assertEquals(1, game.currentLevel);
        assertEquals(cell(2, 3), cell(hero(0)));
    }

    @Test
    public void theLastFloorEndsWithTheStoryAndTheTitle() throws Exception {
        play();
        // The pause entry three steps down leads back into the floor through state 9 at the raised
        // level. One step up by each hero then ends the game in state 26 and the title.
        game.currentLevel = game.lastStage;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        choose(game.pauseMenu, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(9);
        closeText();
        walk(Phone.UP, 1);
        switchHero(1);
        walk(Phone.UP, 1);
        Phone.waitState(26);
        Phone.waitState(101);
    }
}
