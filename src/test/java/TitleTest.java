/*
 * Tests the title screen that start() reaches: the selection wrapping, the help and about texts,
 * exiting, and skipping the intro text. Each test presses keys through Phone and checks
 * game.menuIndex, GameData.screenState or the running midlet.
 */
import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TitleTest extends GameTest {
    @Test
    public void startReachesTheTitleMenuWhoseSelectionWraps() throws Exception {
        start();
        assertEquals("新的历程", game.messages[game.menuIndex]);
        // UP from the first entry wraps to the last, and two DOWNs from there pass the first entry
        // to reach the second.
        Phone.press(Phone.UP);
        assertEquals("退出游戏", game.messages[game.menuIndex]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("没有记录", game.messages[game.menuIndex]);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndReturn() throws Exception {
        start();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(102, GameData.screenState);
        assertTrue(game.helpTextMenu.captions[0].contains("按键说明"));
        // SOFT_RIGHT goes back from the text, then DOWN and FIRE open the next entry's text, again
        // in state 102.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(102, GameData.screenState);
        assertTrue(game.helpTextMenu.captions[0].contains("游戏简介"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, GameData.screenState);
    }

    @Test
    public void exitEndsTheMidletAfterReleasingTheStore() throws Exception {
        start();
        AppMidlet midlet = AppMidlet.instance;
        Phone.press(Phone.UP);
        // The key is only pressed, not released, and the test then waits until AppMidlet.instance
        // is cleared.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return AppMidlet.instance == null; }
        });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // A null for this resource after exit checks that the store was released.
        assertNull(GameData.gameResources.getBytes("/g.arm"));
    }

    @Test
    public void aSecondPressAtOnceSkipsTheIntroText() throws Exception {
        start();
        // A full press right after the first press and release reaches state 14, skipping the
        // intro text.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.display().keyReleased(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
    }
}
