/*
 * Checks that starting level one falls back to the same error page, with no level loaded, in two
 * cases: when the level pack is missing and when one of its bits is flipped. Each time the page's
 * left soft key returns to the map. It also checks that a board screen whose PipeBoard.dirty is
 * cleared ends on that page under an Alert. The pack is copied aside first and moved back in a
 * finally block, so later tests in the same JVM find it intact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ErrorTest extends GameHarness {
    /**
     * FIRE opens level one from the map, and SOFT_LEFT leaves the page back to the map, so the
     * helper can be called again right away.
     */
    private static void showsTheErrorPageInsteadOfLevelOne() throws Exception {
        press(FIRE);
        waitForScreen("GameFlow");
        assertEquals(48, get("GameFlow", "textIndex"));
        assertEquals(false, GameState.levelLoaded);
        press(SOFT_LEFT);
        waitForScreen("MapScreen");
    }

    @Test
    public void unreadableLevelDataAndAFailingScreenShowTheErrorPage() throws Exception {
        start();
        File levels = new File(PipeBoard.class.getResource("/lvl.pak").toURI());
        File kept = new File(levels.getPath() + ".kept");
        Files.copy(levels.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            levels.delete();
            showsTheErrorPageInsteadOfLevelOne();

            byte[] data = Files.readAllBytes(kept.toPath());
            // Flipping one bit keeps the file present and the same length while its content no
            // longer matches.
            data[10] ^= 1;
            Files.write(levels.toPath(), data);
            showsTheErrorPageInsteadOfLevelOne();
        } finally {
            Files.move(kept.toPath(), levels.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        press(FIRE);
        waitForScreen("BoardScreen");
        // Cleared while the board is showing, this is expected to send the game to the same page
        // with an Alert shown.
        PipeBoard.dirty = null;
        waitForScreen("GameFlow");
        assertTrue(GameMIDlet.midletDisplay.getCurrent() instanceof Alert);
        assertEquals(48, get("GameFlow", "textIndex"));
        press(SOFT_LEFT);
        waitForScreen("MapScreen");
    }
}
