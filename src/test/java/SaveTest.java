/*
 * Tests saving, resuming and pausing by pressing simulated phone keys through Phone, waiting for a
 * numbered screen state, then checking fields of game or the GameData statics. The GameTest
 * helpers (play, start, restart, choose, walk, closeText) set up each scene, and pause() adds the
 * soft-left press that several tests share. Tests that write the record store or overwrite
 * GameData call restart() afterwards and check what comes back, so their order of steps matters.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SaveTest extends GameTest {
    /**
     * Waits for state 18 after the key, so callers can choose from game.pauseMenu at once.
     */
    void pause() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
    }

    @Test
    public void thePauseMenuOpensAndReturnsToPlay() throws Exception {
        play();
        pause();
        // One DOWN from the first entry picks the entry that returns to state 11, after which the
        // menu is cleared to null.
        choose(game.pauseMenu, Phone.DOWN, Phone.FIRE);
        Phone.waitState(11);
        assertNull(game.pauseMenu);
        walk(Phone.DOWN, 1);
        // One step down from the start puts the hero at (2, 4), one row below the (2, 3) start
        // seen in the short-save test, so input reaches play again.
        assertEquals(cell(2, 4), cell(hero(0)));
    }

    @Test
    public void aSavedGameContinuesWithItsSkillsOnItsFloor() throws Exception {
        play();
        walk(Phone.UP, 2);
        closeText();
        assertTrue(game.hasFangSkill);
        pause();
        // Two DOWNs reach the save entry, and state 14 shows its text.
        choose(game.pauseMenu, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(14);
        assertEquals("游戏已保存", game.sceneLines[0]);
        closeText();
        // restart() reloads from the record store, so the second title entry now shows a different
        // caption from the no-record one.
        restart();
        assertEquals("旧的回忆", game.messages[1]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(103);
        // The level menu's second slot reads as empty, so only the first slot holds this save.
        assertEquals("空", game.levelMenu.captions[1]);
        choose(game.levelMenu, Phone.FIRE);
        Phone.waitState(9);
        closeText();
        // The reloaded game keeps the fang skill, still lacks dig, and is back on level 0.
        assertTrue(game.hasFangSkill);
        assertFalse(game.hasDigSkill);
        assertEquals(0, game.currentLevel);
    }

    @Test
    public void aSaveTooShortToReadStartsANewGame() throws Exception {
        start();
        // A four-byte record in S1 is too short to read as a save, so choosing it must start a new
        // game at (2, 3) without skills.
        RecordStore store = RecordStore.openRecordStore("S1", true);
        store.addRecord(new byte[4], 0, 4);
        store.closeRecordStore();
        restart();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(103);
        choose(game.levelMenu, Phone.FIRE);
        closeText();
        assertEquals(cell(2, 3), cell(hero(0)));
        assertFalse(game.hasFangSkill);
    }

    @Test
    public void withoutASaveTheSecondEntryStartsANewGame() throws Exception {
        start();
        Phone.press(Phone.DOWN);
        // With no record in the store, FIRE on this entry leads to state 10 instead of the level
        // menu in state 103.
        assertEquals("没有记录", game.messages[game.menuIndex]);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
    }

    @Test
    public void theSoundSettingStopsTheMusicAndSurvivesARestart() throws Exception {
        play();
        pause();
        // Four DOWNs reach the settings entry.
        choose(game.pauseMenu, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(75);
        assertEquals("音效：开", game.settingsMenu.captions[0]);
        choose(game.settingsMenu, Phone.FIRE);
        assertEquals("音效：关", game.settingsMenu.captions[0]);
        // Turning sound off must also stop the background player, not only change the caption.
        assertFalse(GameData.bgMusic.player.getState() == Player.STARTED);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        // Writing flags in memory shows that restart() reloads the off value 0 from storage rather
        // than keeping the static.
        GameData.flags = new byte[] {1, 1};
        restart();
        assertEquals(0, GameData.flags[0]);
    }

    @Test
    public void beingHiddenInPlayRewindsTheMusicAndShowsThePauseMenu() throws Exception {
        play();
        Display display = Display.getDisplay(AppMidlet.instance);
        // Putting another screen in front stands for an interruption such as a call, which must
        // stop the music and enter state 18.
        display.setCurrent(new Form("call"));
        Phone.waitState(18);
        assertFalse(GameData.bgMusic.player.getState() == Player.STARTED);
        display.setCurrent(game);
        // Showing the game again must leave it in state 18 rather than resuming by itself.
        Phone.sync();
        assertEquals(18, GameData.screenState);
    }

    @Test
    public void aRestoreInPlayGoesOnPlaying() throws Exception {
        play();
        // Pausing and restarting the MIDlet from outside while in play must keep play going, so a
        // walk still moves the hero.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sync();
        Phone.sync();
        walk(Phone.DOWN, 1);
        assertEquals(cell(2, 4), cell(hero(0)));
    }
}
