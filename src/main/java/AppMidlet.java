/*
 * Starts the application and holds it together through static fields. The constructor stores the
 * single instance, creates the GameData canvas and fetches the Display. startApp then shows that
 * canvas. Static helpers let other classes read application properties, put up an alert, or shut
 * down; shutting down frees GameData's resources before notifying the platform.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppMidlet extends MIDlet {
    public static GameData canvas;
    public static Display display;
    public static AppMidlet instance;

    public AppMidlet() {
        instance = this;
        canvas = new GameData();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // This also runs on every resume, putting the canvas back on screen. Setting it while it
        // is current would hide it again in the emulator.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    public static void showAlert(String title, String text, Image image, AlertType alertType) {
        display.setCurrent(new Alert(title, text, image, alertType));
    }

    public static void exit() {
        if (GameData.gameResources != null) {
            GameData.gameResources.release();
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared last because the two calls above go through it; any later getProperty, exit or
        // other instance use would throw NullPointerException.
        instance = null;
    }
}
