/*
 * Checks move scoring on level one: each newly turned tile lowers the score by 5. Turning the same
 * tile again with FIRE or '0' costs nothing more, and '5' on the next tile counts as its move. An
 * unsolved board stays in play with an even phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RulesTest extends GameHarness {
    @Test
    public void eachNewTileTurnedCostsOneMoveAndAnUnsolvedLevelGoesOn() throws Exception {
        start();
        press(FIRE);
        waitForScreen("BoardScreen");
        int start = PipeBoard.computeScore();

        nextTile();
        byte before = cells()[cursor()[0]][cursor()[1]];
        press(FIRE);
        assertNotEquals("the tile turned", before, cells()[cursor()[0]][cursor()[1]]);
        // One move, e.g. from a start of 100 to 95.
        assertEquals("a move lowers the score", start - 5, PipeBoard.computeScore());

        press(FIRE);
        press('0');
        assertEquals("turning the same tile again is the same move", start - 5, PipeBoard.computeScore());

        nextTile();
        press('5');
        assertEquals(start - 10, PipeBoard.computeScore());

        Thread.sleep(300);
        assertEquals("not solved: the board stays", "BoardScreen", screen());
        assertEquals(0, GameState.phase % 2);
    }
}
