/*
 * Checks that a board left for the map through the right soft key comes back with its moves,
 * score, cursor and tiles. Opening another level starts fresh with 0 moves. A save record with one
 * flipped bit is ignored, so its level also starts at 0 moves. The record is changed through RMS
 * directly while the map shows, before the level is reopened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveResumeTest extends GameHarness {
    private static int moves() throws Exception {
        return (Integer) get("PipeBoard", "moveCount");
    }

    @Test
    public void aBoardLeftForTheMapIsResumedUnlessItsSaveWasChanged() throws Exception {
        start();
        // Marks level 1 as done, which unlocks level 2 for the switch between the two levels
        // below.
        doneUpTo(1);
        press(FIRE);
        waitForScreen("BoardScreen");
        nextTile();
        press(FIRE);
        nextTile();
        press(FIRE);
        byte[][] board = cells();
        int[] cursor = cursor();
        int result = PipeBoard.computeScore();
        assertEquals(2, moves());

        press(SOFT_RIGHT);
        waitForScreen("MapScreen");
        press(LEFT);
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(1, GameState.level);
        assertEquals("same moves", 2, moves());
        assertEquals(result, PipeBoard.computeScore());
        assertArrayEquals(cursor, cursor());
        for (int col = 0; col < board.length; ++col) {
            for (int row = 0; row < board[col].length; ++row) {
                assertTrue(same(board[col][row], cells()[col][row]));
            }
        }

        press(SOFT_RIGHT);
        waitForScreen("MapScreen");
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals("another level starts fresh", 2, GameState.level);
        assertEquals(0, moves());

        nextTile();
        press(FIRE);
        press(SOFT_RIGHT);
        waitForScreen("MapScreen");
        RecordStore save = RecordStore.openRecordStore("SaveGame", false);
        byte[] data = save.getRecord(1);
        // One bit flipped at byte 30 of record 1 leaves the record's size unchanged while its
        // content no longer matches.
        data[30] ^= 1;
        save.setRecord(1, data, 0, data.length);
        save.closeRecordStore();
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals(2, GameState.level);
        assertEquals("a changed save is not loaded", 0, moves());
    }
}
