import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import static org.junit.Assert.assertTrue;

/**
 * Runs AppMidlet in MicroEmulator inside the test JVM, headless, as the emulator's Headless
 * launcher does, but keeps one emulator so that the MIDlet can be restarted with its record
 * stores. Keys go through the emulator's event thread, as on the phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        void setAttributes(Map<String, String> attributes) {
            jad.clear();
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                jad.getMainAttributes().putValue(e.getKey(), e.getValue());
            }
        }
    }

    static final class Context implements EmulatorContext {
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    }

    static Emulator emulator;
    static ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Starts a new AppMidlet with these MIDlet attributes; the one running before is ended. A
     * fresh phone has no record stores; otherwise those of the MIDlet before are kept.
     */
    static GameData start(Map<String, String> attributes, boolean fresh) throws Exception {
        if (emulator == null) {
            System.setErr(new PrintStream(new TeeStream(System.err), true));
            emulator = new Emulator(new Context());
            emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--appclassloader", "system", "AppMidlet")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        stopGameThreads();
        if (fresh) {
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        emulator.setAttributes(attributes);
        if (AppMidlet.canvas != null) {
            // A phone starts the MIDlet in a new VM; the state that the loop reads first starts afresh.
            GameData.screenState = 0;
            AppMidlet.canvas = null;
        }
        emulator.initMIDlet(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return AppMidlet.canvas != null; }
        });
        return AppMidlet.canvas;
    }

    /** A MIDlet's own threads outlive it here, unlike on a phone, so the old game loop is ended. */
    @SuppressWarnings("deprecation")
    static void stopGameThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameData") && frame.getMethodName().equals("run")) {
                    e.getKey().stop();
                }
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            sync();
            Thread.sleep(80);
        }
    }

    /** Holds a key down for the given time, as a walking player does. */
    static void hold(int key, int millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        sync();
    }

    /** Waits until every key and paint queued so far has been handled. */
    static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return GameData.screenState == state; }
        });
    }

    /** What the game printed to stderr since the last call: the emulator prints paint faults there. */
    static String errors() {
        String text = err.toString();
        err.reset();
        return text;
    }

    static final class TeeStream extends java.io.OutputStream {
        final PrintStream out;

        TeeStream(PrintStream out) { this.out = out; }

        public void write(int b) {
            out.write(b);
            err.write(b);
        }
    }
}
