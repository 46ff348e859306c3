/*
 * Opens the help page with the '#' key, checks that each wrapped line fits the screen width less
 * 16 pixels, and returns to the map. It then presses the right soft key twice, to the GameFlow
 * page and on to exit, and checks the MIDlet's display and threads are gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameHarness {
    @Test
    public void helpPageWrapsItsTextGoesBackToTheMapAndEndsTheGame() throws Exception {
        start();
        press('#');
        waitForScreen("GameFlow");
        String[] lines = (String[]) get("GameFlow", "lines");
        assertTrue(lines.length > 5);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], Fonts.hudFont.stringWidth(lines[i]) <= GameScreen.screenWidth() - 16);
        }
        press(SOFT_LEFT);
        waitForScreen("MapScreen");

        press(SOFT_RIGHT);
        waitForScreen("GameFlow");
        press(SOFT_RIGHT);
        // Polls for up to 5 s (50 × 100 ms) for the display reference to be cleared.
        for (int i = 0; i < 50 && GameMIDlet.midletDisplay != null; ++i) {
            Thread.sleep(100);
        }
        assertEquals("the MIDlet is destroyed", null, GameMIDlet.midletDisplay);
        assertFalse("the game's threads end", ScreenManager.running);
    }
}
