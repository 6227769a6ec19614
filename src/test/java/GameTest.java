import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import org.junit.After;
import static org.junit.Assert.assertFalse;

/** Starts the game for each test and fails a test in whose run the game code threw. */
public abstract class GameTest {
    static final Pattern GAME_FAULT = Pattern.compile("at (GameData|ItemGrid|Role|Painter|ResourceStore|ParticleSystem|MidiPlayer|Downloader|FixedVector)\\.");

    GameData game;

    GameData start() throws Exception {
        return start(Collections.<String, String>emptyMap());
    }

    GameData start(Map<String, String> attributes) throws Exception {
        game = Phone.start(attributes);
        Phone.waitState(101);
        return game;
    }

    @After
    public void noFault() {
        String errors = Phone.errors();
        assertFalse(errors, GAME_FAULT.matcher(errors).find());
    }
}
