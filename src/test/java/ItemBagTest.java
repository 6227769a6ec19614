/*
 * Checks the item bag opened with key '0': an empty bag, the listed items, viewing and using an
 * item, and combining one with another, after picking items up on the first floor. Results are
 * read from the menus' captions and counts and from itemCounts.
 */
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ItemBagTest extends GameTest {
    /** Picks up the bag at (11,7), then the key at (13,7) and the iron at (15,7). */
    void pickUpItems() throws Exception {
        // From (17,6), six steps left give (11,6), and one step down lands on the bag at (11,7).
        goBelowFirstWall();
        walk(Phone.LEFT, 6);
        walk(Phone.DOWN, 1);
        assertEquals("得到：皮包", game.sceneLines[0]);
        closeText();
        // Each two-cell step right ends on the next item, and its pickup text is closed before
        // moving on.
        for (int i = 0; i < 2; i++) {
            walk(Phone.RIGHT, 2);
            closeText();
        }
    }

    @Test
    public void zeroOpensTheBagOnlyWithAnItem() throws Exception {
        play();
        Phone.press('0');
        Phone.waitState(14);
        assertEquals("没有任何物品", game.sceneLines[0]);
        closeText();
        pickUpItems();
        // An item that this floor leaves out of the bag.
        game.itemCounts[12] = 1;
        Phone.press('0');
        Phone.waitState(23);
        assertEquals("皮包", game.itemListMenu.captions[1]);
        // The count stays 3 with item 12 set, so only the three picked-up items are listed.
        assertEquals(3, game.itemListMenu.itemCount);
        choose(game.itemListMenu, Phone.SOFT_RIGHT);
        Phone.waitState(11);
    }

    @Test
    public void viewShowsTheItemAndUseRunsItsScriptOrSaysItIsOfNoUse() throws Exception {
        play();
        pickUpItems();
        Phone.press('0');
        choose(game.itemListMenu, Phone.FIRE);
        Phone.waitState(22);
        // FIRE on the first detail entry views the item, and SOFT_RIGHT then returns to the list.
        choose(game.detailMenu, Phone.FIRE);
        Phone.waitState(24);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(23);
        choose(game.itemListMenu, Phone.FIRE);
        // The second detail entry uses the item; the first item has no use, and the hero says so.
        choose(game.detailMenu, Phone.DOWN, Phone.FIRE);
        Phone.waitState(12);
        assertEquals("似乎没什么作用", GameData.talkLines[0]);
        closeText();
        Phone.press('0');
        // Using the second item runs its script: item 1's count drops to 0 while items 2 and 3
        // stay above 0.
        choose(game.itemListMenu, Phone.DOWN, Phone.FIRE);
        choose(game.detailMenu, Phone.DOWN, Phone.FIRE);
        closeText();
        assertEquals(0, game.itemCounts[1]);
        assertTrue(game.itemCounts[2] > 0 && game.itemCounts[3] > 0);
        Phone.press('0');
        choose(game.itemListMenu, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(22);
        assertEquals("铁片", game.itemListMenu.captions[3]);
        assertEquals("组合", game.detailMenu.captions[1]);
    }

    /** 组合 on the iron, the third item in the bag; returns what the hero says. */
    String combineIron() throws Exception {
        Phone.press('0');
        choose(game.itemListMenu, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        choose(game.detailMenu, Phone.DOWN, Phone.FIRE);
        Phone.waitState(12);
        return GameData.talkLines[0];
    }

    @Test
    public void combineFailsWithOnePartOfThePairAndSucceedsWithBoth() throws Exception {
        play();
        pickUpItems();
        // Combining fails with only one part. Picking up the item two cells further right
        // completes the pair, and the same combine then succeeds.
        assertEquals("失败", combineIron());
        closeText();
        walk(Phone.RIGHT, 2);
        closeText();
        assertEquals("成功", combineIron());
    }
}
