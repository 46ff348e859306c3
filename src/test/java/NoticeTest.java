/*
 * A marked copy is reached by shuttling level one between board and pause menu until
 * GameState2.status turns nonzero. The test then checks the menu footer text and that the right
 * soft key is ignored. The left soft key prints the link text to System.out and opens the info
 * page. It finally solves level one to show that the result's OK still advances to level two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NoticeTest extends GameHarness {
    @Test
    public void aMarkedCopyShowsTheNoticeInThePauseMenuAndOpensTheWebLink() throws Exception {
        start();
        // Marking levels up to 21 as done moves the map's starting cell, so the cursor is walked
        // back to the first cell later.
        doneUpTo(21);
        press(FIRE);
        waitForScreen("BoardScreen");
        press(SOFT_LEFT);
        byte[][] solution = solution(1);
        // Stops as soon as the status is nonzero, and gives up after 40 round trips; each round
        // ends on the pause menu.
        for (int i = 0; i < 40 && GameState2.status == 0; ++i) {
            press(SOFT_LEFT);
            waitForScreen("BoardScreen");
            press(SOFT_LEFT);
            waitForScreen("MenuScreen");
        }
        assertNotEquals("the vendor check marked the copy", 0, GameState2.status);
        String[] footer = (String[]) get("MenuScreen", "footerLines");
        assertEquals(Strings.entries[53], footer[0]);

        press(SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals("the right key does nothing", "MenuScreen", screen());
        assertEquals(1, GameState.level);

        // System.out is swapped for a buffer only around the press and restored in finally, so the
        // printed link can be matched against entry 52.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            press(SOFT_LEFT);
            waitForScreen("GameFlow");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains(Strings.entries[52]));
        assertEquals("info page", 47, get("GameFlow", "textIndex"));
        press(SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals("GameFlow", screen());

        press(SOFT_LEFT);
        waitForScreen("MapScreen");
        while ((Integer) get("MapScreen", "targetY") > PipeBoard.tileHeight) press(UP);
        while ((Integer) get("MapScreen", "targetX") > PipeBoard.tileWidth) press(LEFT);
        press(FIRE);
        waitForScreen("BoardScreen");
        solve(solution);
        waitForScreen("MenuScreen");
        // An odd phase is the solved state, as SolveTest also asserts.
        assertEquals(1, GameState.phase % 2);
        press(FIRE);
        waitForScreen("BoardScreen");
        assertEquals("the result's OK still goes on", 2, GameState.level);
    }
}
