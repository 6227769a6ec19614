import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import org.junit.After;
import static org.junit.Assert.assertFalse;

/** Starts the game for each test and fails a test in whose run the game code threw. */
public abstract class GameTest {
    static final Pattern GAME_FAULT = Pattern.compile("at (GameData|ItemGrid|Role|Painter|ResourceStore|ParticleSystem|MidiPlayer|Downloader|FixedVector)\\.");

    GameData game;

    GameData start() throws Exception {
        return start(Collections.<String, String>emptyMap(), true);
    }

    /** Starts the MIDlet again on the same phone, with the record stores it left. */
    GameData restart() throws Exception {
        return start(Collections.<String, String>emptyMap(), false);
    }

    GameData start(Map<String, String> attributes, boolean fresh) throws Exception {
        game = Phone.start(attributes, fresh);
        Phone.waitState(101);
        return game;
    }

    /** A new game from the title: the intro is skipped and the floor's opening text closed. */
    GameData play() throws Exception {
        start();
        return newGame();
    }

    GameData newGame() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitState(11);
        return game;
    }

    Role hero(int type) {
        return GameData.players[type];
    }

    /** Closes text scenes and dialog pages until the script is done and the hero stands still. */
    void closeText() throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (GameData.screenState == 12 || GameData.screenState == 14) {
                    Phone.press(Phone.FIRE);
                }
                return GameData.screenState == 11 && GameData.scriptState == 5 && hero(GameData.currentPlayer).animMode == 0;
            }
        });
    }

    void switchHero(final int to) throws Exception {
        Phone.press('*');
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return GameData.currentPlayer == to && GameData.screenState == 11 && GameData.scriptState == 5; }
        });
    }

    /** Presses keys on a menu once its opening animation has run and it takes keys. */
    void choose(final ItemGrid menu, int... keys) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return menu.showTicks > 3; }
        });
        Phone.press(keys);
    }

    /** Taps a key once per step and waits each time until the current hero stands still. */
    void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            Phone.press(key);
            Phone.waitFor(new Callable<Boolean>() {
                public Boolean call() { return GameData.players[GameData.currentPlayer].animMode == 0 || GameData.screenState != 11; }
            });
        }
    }

    /** From the start cell (2,3) down to (17,6), below the first wall row. */
    void goBelowFirstWall() throws Exception {
        walk(Phone.DOWN, 1);
        walk(Phone.RIGHT, 15);
        walk(Phone.DOWN, 2);
    }

    /** From (17,6) through the gap in the second wall row to (13,16). */
    void goBelowSecondWall() throws Exception {
        walk(Phone.LEFT, 3);
        walk(Phone.DOWN, 4);
        walk(Phone.LEFT, 1);
        walk(Phone.DOWN, 6);
    }

    /** The map cell under a hero's feet, as x + y * mapCols. */
    int cell(Role hero) {
        return game.cellIndex(hero.posX + hero.offsetX + hero.hitWidth / 2, hero.posY + hero.offsetY + hero.hitHeight / 2);
    }

    int cell(int x, int y) {
        return x + y * game.mapCols;
    }

    @After
    public void noFault() {
        // A machine with no sound device makes the MIDI player print its own trace.
        String errors = Phone.errors().replaceAll("javax.sound.midi.MidiUnavailableException.*(\\n(\\tat |Caused by).*)*", "");
        assertFalse(errors, GAME_FAULT.matcher(errors).find());
    }
}
