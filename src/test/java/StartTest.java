/*
 * Launches the MIDlet directly and checks that the splash screen comes before the map. On the map
 * the title slides up, the right hint is help (2) and level one's best score is 0. The right soft
 * key then opens the GameFlow page with OK and exit hints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashThenLevelMapWithLevelOneOpenAndHelpOnTheRightKey() throws Exception {
        launch(JAD);
        waitForScreen("SplashScreen");
        waitForScreen("MapScreen");
        assertTrue("both splash phases ran", SplashScreen.finished);

        // Sampled twice 300 ms apart; a smaller second value shows the title moving up.
        int titleY = (Integer) get("MapScreen", "titleY");
        Thread.sleep(300);
        assertTrue("title slides up", (Integer) get("MapScreen", "titleY") < titleY);

        assertEquals("help hint", 2, ScreenManager.getCurrentScreen().rightHint);
        assertEquals("the bar's label for level 1's best score", "Best", Strings.entries[20]);
        assertEquals(0, PipeBoard.scores[0]);

        press(SOFT_RIGHT);
        waitForScreen("GameFlow");
        assertEquals("OK hint", 0, ScreenManager.getCurrentScreen().leftHint);
        assertEquals("exit hint", 3, ScreenManager.getCurrentScreen().rightHint);
    }
}
