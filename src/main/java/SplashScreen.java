/*
 * Shows a splash image in a black full-screen buffer, revealing it one row per step and then
 * wiping it away. Each phase runs for image height plus one steps and then sets the static
 * finished flag, which the loader thread polls. advancePhase moves to the next phase, and any
 * phase after the second finishes at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
        extends GameScreen {

    private static Image backgroundImage;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int phase;
    private static int offset;
    public static boolean finished = false;

    public SplashScreen(Image image) {
        super();
        backgroundImage = image;
        finished = false;
        phase = 1;
        // Spreads each phase over about three seconds: a 150-pixel image gives 20 ms per step.
        this.stepDelay = 3000 / image.getHeight();
        buffer = Image.createImage(GameMIDlet.SCREEN_WIDTH, GameMIDlet.SCREEN_HEIGHT);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, GameMIDlet.SCREEN_WIDTH, GameMIDlet.SCREEN_HEIGHT);
        offset = 0;
    }

    public static void advancePhase() {
        phase++;
        offset = 0;
        finished = false;
    }

    public final void update() {
        if (phase == 1) {
            if (bufferGraphics != null && !finished) {
                // Every row from the top down to the reveal line gets the image row at that line,
                // so the picture grows upward from its bottom edge while rows below keep their
                // final pixels. For a 150-pixel image in 220 rows, offset 0 paints image row 149
                // into rows up to 184.
                for (int i = backgroundImage.getHeight() - buffer.getHeight();
                     i < backgroundImage.getHeight() - offset; i++) {
                    bufferGraphics.setClip(0, i +
                            (buffer.getHeight() - backgroundImage.getHeight()) / 2, buffer.getWidth(), 1);
                    bufferGraphics.drawImage(backgroundImage, (buffer.getWidth() - backgroundImage.getWidth()) / 2,
                            i - backgroundImage.getHeight() + offset +
                                    (buffer.getHeight() - backgroundImage.getHeight()) / 2 + 1,
                            0);
                }
                offset++;
                if (offset > backgroundImage.getHeight()) {
                    finished = true;
                }
            } else {
                return;
            }
        } else if (phase == 2) {
            if (bufferGraphics != null && !finished) {
                // Rows from the line to the bottom get image row height minus offset, smearing the
                // picture downward as it is consumed from the bottom.
                for (int i = (backgroundImage.getHeight() + buffer.getHeight()) / 2 - offset;
                     i < buffer.getHeight(); i++) {
                    bufferGraphics.setClip(0, i, buffer.getWidth(), 1);
                    bufferGraphics.drawImage(backgroundImage, (buffer.getWidth() - backgroundImage.getWidth()) / 2,
                            i - backgroundImage.getHeight() + offset, 0);
                }
                offset++;
                if (offset > backgroundImage.getHeight()) {
                    finished = true;
                }
            } else {
                return;
            }
        } else {
            finished = true;
            return;
        }
        GameScreen.tick();
    }

    public final void paint(Graphics gfx) {
        if (buffer != null) {
            gfx.drawImage(buffer, 0, 0, 0);
        }
    }
}
