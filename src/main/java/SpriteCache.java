import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads sprite images by name from the jar root ("/" + name + ".png") and keeps each one until a
 * sprite made from it is let go.
 */
public final class SpriteCache {

    private static Hashtable images = new Hashtable();


    /**
     * Returns null, after printing why, when the image cannot be read.
     */
    public static Image getImage(String name) {
        // A failed load stores nothing, so every later call with that name tries the file again
        // and prints again.
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                images.put(name, image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }


    /**
     * Called wherever a sprite is let go: drops the cached image, which the next getImage loads
     * again. Several ships let go of the same image, so a second call does nothing.
     */
    public static void release(String name) {
        images.remove(name);
    }
}
