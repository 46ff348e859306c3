/*
 * The game's pictures, read from PNG resources. init loads what the splash and the screen manager
 * need before anything is shown; loadImages the rest, while the loading indicator runs.
 */
import javax.microedition.lcdui.Image;

public abstract class Images {
    /**
     * Three 18 by 18 frames side by side.
     */
    public static Image cursorImage;
    /**
     * 8 by 6 tile frames.
     */
    public static Image tileImage;
    public static Image splashImage;
    public static Image playerImage;
    /**
     * Five soft-key glyphs: 0 OK, 1 next, 2 help, 3 exit, 4 web link.
     */
    public static Image digits;
    /**
     * Six snow flake frames, 8 by 8.
     */
    public static Image flakeImage;

    public static void init() {
        cursorImage = load("/cursor.png");
        tileImage = load("/tiles.png");
        splashImage = load("/splash.png");
    }

    public static void loadImages() {
        playerImage = load("/player.png");
        digits = load("/digits.png");
        flakeImage = load("/flake.png");
    }

    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            throw new RuntimeException("Error to read image " + name);
        }
    }
}
