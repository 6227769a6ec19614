/*
 * Checks the basic floor controls of a new game: the start cells of both heroes, walking by
 * holding a key until a wall with the map scrolling, and '*' moving control to the second hero
 * while the first stays where it was.
 */
import java.util.concurrent.Callable;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FloorTest extends GameTest {
    @Test
    public void aNewGameReachesPlayWithBothHeroesPlaced() throws Exception {
        play();
        assertEquals(cell(2, 3), cell(GameData.players[0]));
        assertEquals(cell(3, 3), cell(GameData.players[1]));
        assertEquals(0, GameData.currentPlayer);
    }

    @Test
    public void walkingStopsAtWallsAndScrollsTheMap() throws Exception {
        play();
        // Holding rather than tapping covers several cells. The hero stops at (2,4) and (18,4)
        // before the key is released, so a wall ends each walk.
        Phone.hold(Phone.DOWN, 2500);
        assertEquals(cell(2, 4), cell(GameData.players[0]));
        Phone.hold(Phone.RIGHT, 4000);
        assertEquals(cell(18, 4), cell(GameData.players[0]));
        assertTrue(GameData.scrollX < 0);
    }

    @Test
    public void starHandsTheKeysToTheOtherHero() throws Exception {
        play();
        Phone.press('*');
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return GameData.currentPlayer == 1 && GameData.screenState == 11; }
        });
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(cell(3, 4), cell(GameData.players[1]));
        assertEquals(cell(2, 3), cell(GameData.players[0]));
    }
}
