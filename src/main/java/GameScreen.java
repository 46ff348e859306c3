/*
 * Base of every screen. ScreenManager's render thread delivers keys through keyEvent, calls
 * update once per frame and, when the screen becomes current, onShow; the canvas calls paint, but
 * only while visible is true. A hint that is not negative is a glyph of the digits image that
 * the canvas draws in a bottom corner for the soft key on that side.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
    /**
     * Milliseconds per frame.
     */
    public int stepDelay;
    public boolean visible = false;
    public int leftHint = -1;
    public int rightHint = -1;

    public abstract void update();

    public abstract void paint(Graphics g);

    public void keyEvent(int key, boolean pressed) {
    }

    public void prepare() {
    }

    public void invalidate() {
    }

    public void onShow() {
        prepare();
        visible = true;
    }

    public static int screenWidth() {
        return ScreenManager.getScreenWidth();
    }

    public static int screenHeight() {
        return ScreenManager.getScreenHeight();
    }

    /**
     * Ends a frame: counts it and has the canvas paint the current screen.
     */
    public static void tick() {
        GameState.frame++;
        ScreenManager.repaint();
    }
}
