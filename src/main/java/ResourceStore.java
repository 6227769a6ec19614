/*
 * Reads one entry of a resource pack from the class path by joining the pack path and the entry
 * name, and returns it as raw bytes, a decoded image or UTF-8 text. Every getter goes through
 * getBytes. As a result, a missing entry, a failed read and a released store all give null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A resource pack: a folder of the JAR, such as /ma.pak, whose entries are its files. Entry names
 * start with '/'. A missing entry gives null, or -1 from findIndex.
 */
public class ResourceStore {
    private String path;

    public ResourceStore(String path) {
        this.path = path;
    }

    /**
     * Loads the whole entry only to learn whether it exists, so 0 means found and says nothing
     * about its position.
     */
    public int findIndex(String name) {
        byte[] data = getBytes(name);
        return data == null ? -1 : 0;
    }

    public byte[] getBytes(String name) {
        // A name of fewer than two characters, such as "/" alone, is refused before any lookup.
        if (path == null || name == null || name.length() < 2) {
            return null;
        }
        try {
            InputStream in = getClass().getResourceAsStream(path + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public Image getImage(String name) {
        byte[] data = getBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public String getString(String name) {
        byte[] data = getBytes(name);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After this call every getter returns null, because getBytes checks path first.
     */
    public void release() {
        path = null;
    }
}
