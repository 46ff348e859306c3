/*
 * Checks that the pause menu returns to the same board and offers an OK hint (0) and a next hint
 * (1). After one tile is turned at column 2, row 1, the board comes back with the same tiles,
 * score and cursor. The right soft key instead skips to level two without counting level one as
 * solved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameHarness {
    @Test
    public void pauseMenuReturnsToTheSameBoardOrSkipsToTheNextLevel() throws Exception {
        start();
        press(FIRE);
        waitForScreen("BoardScreen");
        press(RIGHT);
        press(FIRE);
        byte[][] board = cells();
        int result = PipeBoard.computeScore();

        press(SOFT_LEFT);
        waitForScreen("MenuScreen");
        assertEquals("still playing", 0, GameState.phase % 2);
        assertEquals("OK hint", 0, ScreenManager.getCurrentScreen().leftHint);
        assertEquals("next hint", 1, ScreenManager.getCurrentScreen().rightHint);
        // This two-argument assertEquals compares the text of entry 38 with the literal, not a
        // screen state.
        assertEquals("Left key: back to the board", Strings.entries[38]);

        press(SOFT_LEFT);
        waitForScreen("BoardScreen");
        for (int col = 0; col < board.length; ++col) {
            for (int row = 0; row < board[col].length; ++row) {
                // same() ignores a drain's pulse bit, which the animation toggles between reads.
                assertEquals(true, same(board[col][row], cells()[col][row]));
            }
        }
        assertEquals(result, PipeBoard.computeScore());
        assertArrayEquals(new int[] {2, 1}, cursor());

        press(SOFT_LEFT);
        waitForScreen("MenuScreen");
        press(SOFT_RIGHT);
        waitForScreen("BoardScreen");
        assertEquals(2, GameState.level);
        assertEquals("level 1 was skipped, not solved", 0, PipeBoard.score);
    }
}
