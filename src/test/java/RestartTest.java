/*
 * Checks that a MIDlet closed on a level's board restarts on that board with its one move. It also
 * checks that one closed on the map restarts on the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest extends GameHarness {
    @Test
    public void aMidletClosedInALevelStartsInItAndOneClosedOnTheMapOnTheMap() throws Exception {
        start();
        press(FIRE);
        waitForScreen("BoardScreen");
        nextTile();
        press(FIRE);

        restart("BoardScreen");
        // Read by reflection, because the restarted MIDlet runs classes of its own.
        assertEquals(1, get("GameState", "level"));
        assertEquals("the saved board, with its move", 1, get("PipeBoard", "moveCount"));

        press(SOFT_RIGHT);
        waitForScreen("MapScreen");
        restart("MapScreen");
    }
}
