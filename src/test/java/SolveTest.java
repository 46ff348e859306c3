/*
 * Reads level one's unscrambled board from the pause menu, checks that the board in play differs,
 * and solves it. The solved state is an odd phase with a positive score, stored as the level's
 * best. The solved-level count becomes 1, and there is no next hint. OK goes on to level two.
 * After a restart the map opens on level two, and the count and the short best score are read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SolveTest extends GameHarness {
    @Test
    public void solvingALevelShowsTheResultSavesTheScoreAndGoesOnToTheNext() throws Exception {
        start();
        press(FIRE);
        waitForScreen("BoardScreen");
        // SOFT_LEFT opens the pause menu, where solution() needs to run.
        press(SOFT_LEFT);
        byte[][] solution = solution(1);
        assertFalse("the board is scrambled", Arrays.deepEquals(solution, cells()));
        press(SOFT_LEFT);
        waitForScreen("BoardScreen");

        solve(solution);
        waitForScreen("MenuScreen");
        assertEquals("solved", 1, GameState.phase % 2);
        int result = PipeBoard.computeScore();
        assertTrue("score " + result, result > 0);
        assertEquals(result, PipeBoard.scores[0]);
        assertEquals(1, PipeBoard.score);
        assertEquals("next hint", -1, ScreenManager.getCurrentScreen().rightHint);

        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(2, GameState.level);
        assertEquals(0, GameState.phase % 2);

        press(SOFT_RIGHT);
        restart("MapScreen");
        // The literal 16 is the tile width here, so targetX 32 means column 2.
        assertEquals("the map opens on level 2", 2, (Integer) get("MapScreen", "targetX") / 16);
        assertEquals(1, get("PipeBoard", "score"));
        // scores is a short array, so the result is narrowed before comparing.
        assertEquals((short) result, ((short[]) get("PipeBoard", "scores"))[0]);
    }
}
