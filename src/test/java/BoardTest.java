/*
 * Drives the running game with key presses and checks PipeBoard's state after each one: moving and
 * holding the cursor, turning a tile and back, panning the view, shifting and turning the board,
 * the pulse timer, and last entering level 150. Board fields are read by name through the harness,
 * so renaming them breaks the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest extends GameHarness {
    /**
     * Reads any numeric field as an int, whatever its declared type.
     */
    private static int number(String name) throws Exception {
        return ((Number) get("PipeBoard", name)).intValue();
    }

    @Test
    public void boardKeysMoveTurnPanShiftAndTurnTheBoardOfGeneratedLevels() throws Exception {
        start();
        doneUpTo(20);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitForScreen("MapScreen");
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(21, GameState.level);
        assertEquals("level 21 is 11 by 14 inside a border", 13, number("cols"));
        assertEquals(16, number("rows"));

        press(RIGHT);
        press(DOWN);
        assertEquals(2, cursor()[0]);
        assertEquals(2, cursor()[1]);
        hold(RIGHT, 1500);
        assertTrue("held, the cursor goes on", cursor()[0] >= 4);

        byte[][] board = cells();
        int col = cursor()[0];
        int row = cursor()[1];
        press(FIRE);
        press('0');
        // Fire turns the tile clockwise and 0 counter-clockwise, so the cell should match its
        // snapshot.
        assertTrue(same(board[col][row], cells()[col][row]));

        hold('6', 600);
        assertTrue("the view pans right", number("targetViewX") > 0);
        hold('2', 600);
        hold('8', 600);
        assertTrue("the view pans down", number("targetViewY") > 0);

        board = cells();
        press('7');
        // The snapshot comes before the shift, so cell 2, 3 should now be found at 1, 3.
        assertTrue("the board shifts left", same(board[2][3], cells()[1][3]));
        press('9');
        press('*');
        assertTrue("the board shifts up", same(board[3][2], cells()[3][1]));
        press('#');

        press('3');
        // A quarter turn swaps the sides, so 13 by 16 becomes 16 by 13.
        assertEquals("turned clockwise", 16, number("cols"));
        assertEquals(13, number("rows"));
        press('1');
        assertEquals(13, number("cols"));

        int timer = -1;
        // Polls every 100 ms, for about ten seconds at most, until the timer is positive; 300 ms
        // later it must be lower.
        for (int i = 0; i < 100 && timer <= 0; ++i) {
            Thread.sleep(100);
            timer = number("pulseTimer");
        }
        assertTrue("the pulses run", timer > 0);
        Thread.sleep(300);
        assertTrue(number("pulseTimer") < timer);

        doneUpTo(149);
        press(SOFT_RIGHT);
        waitForScreen("MapScreen");
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(150, GameState.level);
        assertTrue(PipeBoard.levelReady);
        assertNotEquals(0, number("cols"));
    }
}
