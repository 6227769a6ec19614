import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base canvas: the screen size, the origin of the centred 128x128 design area, the fonts, and the
 * drawing and image-splitting helpers the game draws with.
 */
public abstract class Painter extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font storyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    protected Painter() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** The host may report the final screen size only after the canvas is built. */
    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        offsetX = (w - 128) / 2;
        offsetY = (h - 128) / 2;
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Cuts src into w x h cells, row by row. last is the index of the last cell wanted; -1 takes
     * them all.
     */
    public static Image[] splitImages(Image src, int w, int h, int last) {
        int cols = src.getWidth() / w;
        int count = last < 0 ? cols * (src.getHeight() / h) : last + 1;
        Image[] cells = new Image[count];
        for (int i = 0; i < count; i++) {
            cells[i] = Image.createImage(src, i % cols * w, i / cols * h, w, h, Sprite.TRANS_NONE);
        }
        return cells;
    }

    /** Fills a rectangle with a translucent ARGB colour, a strip of pixels rows at a time. */
    public static void fillPanel(Graphics g, int argb, int x, int y, int w, int h, boolean flag) {
        // Only the part on the screen is filled, as a handset clips drawRGB to it.
        w = Math.min(x + w, screenWidth) - Math.max(x, 0);
        h = Math.min(y + h, screenHeight) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (w <= 0 || h <= 0) {
            return;
        }
        int rows = GameData.pixels.length / w;
        for (int i = 0; i < w * rows; i++) {
            GameData.pixels[i] = argb;
        }
        for (int top = y; top < y + h; top += rows) {
            g.drawRGB(GameData.pixels, 0, w, x, top, w, Math.min(rows, y + h - top), true);
        }
    }

    /** An image stored in the JAR itself rather than in a pack; null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
