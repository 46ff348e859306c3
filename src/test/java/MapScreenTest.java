/*
 * Drives the level map's cursor: it starts at column 1, row 1, wraps past either edge of the 5 by
 * 5 grid and keeps moving while a key is held. It will not open a locked level, while FIRE on
 * level 1 opens its board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapScreenTest extends GameHarness {
    /**
     * A cell is the cursor's target pixel position divided by the tile size, e.g. targetX 80 with
     * 16-pixel tiles is column 5.
     */
    private static int column() throws Exception {
        return (Integer) get("MapScreen", "targetX") / PipeBoard.tileWidth;
    }

    private static int row() throws Exception {
        return (Integer) get("MapScreen", "targetY") / PipeBoard.tileHeight;
    }

    @Test
    public void cursorWrapsRepeatsWhileHeldAndLockedCellsCantBeEntered() throws Exception {
        start();
        assertEquals(1, column());
        assertEquals(1, row());

        // At a fresh start level 5 is locked, so its left hint reads -1 and FIRE leaves phase at
        // 0.
        press(LEFT);
        assertEquals("wraps to the last of 5 columns", 5, column());
        assertEquals("level 5 is locked", -1, ScreenManager.getCurrentScreen().leftHint);
        press(FIRE);
        Thread.sleep(300);
        assertEquals("a locked level is not entered", "MapScreen", screen());
        assertEquals(0, GameState.phase);

        press(RIGHT);
        assertEquals(1, column());
        assertEquals(0, ScreenManager.getCurrentScreen().leftHint);
        press(UP);
        assertEquals("wraps to the last of 5 rows", 5, row());
        press(DOWN);

        // DOWN has just wrapped the cursor from row 5 back to row 1, so reaching row 3 or more
        // within 1.5 s shows repeated steps.
        hold(DOWN, 1500);
        assertTrue("held, the cursor goes on: row " + row(), row() >= 3);

        while (row() != 1) {
            press(UP);
        }
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(1, GameState.level);
    }
}
