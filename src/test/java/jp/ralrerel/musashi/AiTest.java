/*
 * Drives the game from the title to set the computer against fixed positions, then checks its
 * moves by replaying the undo snapshots. checkGame compares each snapshot with the next one, or
 * the last with the live board. It asserts that one piece moved one step along a marked line and
 * that exactly the sandwiched catchers vanished.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.*;

import org.junit.Test;

/** The computer's moves, for either side, at levels 1 and 5, checked against the rules. */
public class AiTest extends GameTest {
    /** Replays the game from the undo snapshots to the board; fails on a move the rules do not allow. */
    void checkGame() throws Exception {
        byte[][][] snaps = (byte[][][]) get("cellBytes");
        int n = (int) get("snapshotCount");
        int[][] mask = (int[][]) get("neighborMask"), dirs = (int[][]) get("directions"), last = (int[][]) get("gameBoard");
        for (int i = 0; i < n; i++) {
            // A set 8 bit in the top-left cell makes the mover side 0, otherwise side 1. Only the
            // low two bits of each cell are compared, using the board's codes: 0 Musashi, 1
            // catcher, 2 empty.
            int side = (snaps[i][0][0] & 8) != 0 ? 0 : 1, taken = 0, sandwiched = 0;
            int[] from = null, to = null;
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 5; c++) {
                    int b = snaps[i][r][c] & 3, a = i + 1 < n ? snaps[i + 1][r][c] & 3 : last[r][c];
                    if (b == a) continue;
                    // Only Musashi's moves may remove catchers; any other change fails at once.
                    if (b == side && a == 2 && from == null) from = new int[] {c, r};
                    else if (b == 2 && a == side && to == null) to = new int[] {c, r};
                    else if (side == 0 && b == 1 && a == 2) taken++;
                    else fail("move " + (i + 1) + ": " + c + "," + r + " " + b + " -> " + a);
                }
            assertTrue("move " + (i + 1) + " moves one piece", from != null && to != null);
            boolean line = false;
            // Each dirs entry is a mask bit and a step dx, dy. The move is legal if the origin's
            // mask has the bit and one step lands on the target.
            for (int[] d : dirs) line |= (mask[from[1]][from[0]] & d[0]) != 0 && from[0] + d[1] == to[0] && from[1] + d[2] == to[1];
            assertTrue("move " + (i + 1) + " is one step along a line", line);
            // Only Musashi captures. For each of the first four directions, with dirs[k+4]'s bit
            // testing the opposite line, catchers on both sides of the target before the move
            // count 2. Moving from 1,2 to 1,1 between catchers at 2,0 and 0,2 gives 2.
            for (int k = 0; side == 0 && k < 4; k++) {
                int[] d = dirs[k];
                if ((mask[to[1]][to[0]] & d[0]) != 0 && (mask[to[1]][to[0]] & dirs[k + 4][0]) != 0
                        && (snaps[i][to[1] + d[2]][to[0] + d[1]] & 3) == 1 && (snaps[i][to[1] - d[2]][to[0] - d[1]] & 3) == 1) sandwiched += 2;
            }
            assertEquals("move " + (i + 1) + " takes the sandwiched catchers", sandwiched, taken);
        }
    }

    @Test
    public void musashiAiTakesTheCaptureAtLevel5AndMovesLegallyAtLevel1() throws Exception {
        newGame("DPAD_RIGHT"); // 捕り手 LV1: the AI's Musashi (LV1) moves first
        checkGame();
        for (String menu : new String[] {"DPAD_UP", "DPAD_DOWN"}) {
            keys("4", menu, menu, "DPAD_CENTER"); // 武蔵変更: AI-LV5, then from there AI-LV1
            assertEquals(menu.equals("DPAD_UP") ? 5 : 1, ((int[]) get("cpuLevel"))[0]);
            // This position has 16 catchers, so level 5 taking the pair leaves 14; snapshotCount
            // is reset so checkGame replays only moves made from here.
            position(0, 1, 2, "CCCCC C...C CM..C C...C CC.CC ...C."); // the catchers at 2,0 and 0,2 are taken from 1,1
            set("snapshotCount", 0);
            keys("DPAD_CENTER"); // 決定でAI開始
            Play.run(1500);
            assertEquals(1, get("turn"));
            checkGame();
            if (menu.equals("DPAD_UP")) assertEquals(14, catchers());
        }
    }

    @Test
    public void musashiAiPlaysThePatternBookFromTheFifthMove() throws Exception {
        newGame("DPAD_LEFT"); // 対人モード
        // The missing row 6 is left empty, and the test expects Musashi to step onto it at 3,6.
        position(0, 3, 5, "CCCCC .C..C ....C .C.C. C...C .CCM."); // the book's second pattern: down to 3,6
        set("moveNumber", 19);
        keys("4", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER"); // 武蔵変更: AI-LV5, 決定でAI開始
        Play.run(1500);
        assertEquals("the book's move, not the search's capture at 2,4", 0, at(3, 6));
    }

    @Test
    public void level5CatchersWeighThePointWhereMusashiCouldTake() throws Exception {
        newGame("DPAD_LEFT"); // 対人モード
        position(1, 2, 2, "CCCCC .C..C .CC.C ..M.C CC.CC"); // he could take at 1,3 (two lines), 3,3 and 2,4
        set("moveNumber", 8);
        keys("5", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER"); // 捕り手変更: AI-LV5, 決定でAI開始
        Play.run(1500);
        // 1,3 is closed from 2,2, which leaves his capture on the square's edge at 2,4 rather than inside at 3,3
        assertEquals(1, at(1, 3));
        // Together these say the catcher moved from 2,2 to 1,3.
        assertEquals(2, at(2, 2));
    }

    @Test
    public void catchersAiMovesLegallyAndAiAgainstAiEndsWithAResult() throws Exception {
        newGame(); // 武蔵 LV1: the AI plays the catchers at LV1
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        Play.run(1500);
        // Starting from move 1, the human's step and the AI's answer reach 3.
        assertEquals(3, get("moveNumber"));
        keys("5", "DPAD_UP", "DPAD_UP", "DPAD_CENTER"); // 捕り手変更: AI-LV5
        keys("4", "DPAD_DOWN", "DPAD_CENTER"); // 武蔵変更: from あなた to AI-LV1
        for (String start : new String[] {"tap", "DPAD_CENTER"}) {
            if (start.equals("tap")) tap(258, 412); // 決定でAI開始 by the pad's OK, then by Enter
            else keys(start);
            Play.run(600);
            if (start.equals("tap")) keys("MENU"); // 中断 by its key, then by its soft key
            else tap(220, 328);
            // Polls for up to 3 s for the game loop to stop before checking that no further move
            // is made.
            for (int t = 0; t < 30 && (boolean) get("running"); t++) Play.run(100);
            int n = (int) get("moveNumber");
            Play.run(1000);
            assertEquals("中断 stops the game", n, get("moveNumber"));
            assertEquals(101, get("gameState"));
            // The snapshot at index snapshotCount must differ from the board, so stopping did not
            // roll the position back to it.
            byte[][] taken = ((byte[][][]) get("cellBytes"))[(int) get("snapshotCount")];
            boolean back = true;
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 5; c++) back &= (taken[r][c] & 3) == at(c, r);
            assertFalse("中断 takes no move back", back);
        }
        set("moveNumber", 70);
        // Both computers play on from move 70 until the state reaches 104, and every move in the
        // test is then replayed.
        keys("DPAD_CENTER"); // 決定でAI開始: both sides play on
        waitFor(104);
        checkGame();
    }

    @Test
    public void closingTheAppEndsAnAiAgainstAiGame() throws Exception {
        newGame("DPAD_LEFT"); // 対人モード
        keys("5", "DPAD_UP", "DPAD_CENTER", "4", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER"); // both AI-LV5, 決定でAI開始
        Thread game = (Thread) get("gameThread");
        app.close();
        // Play.close joins the game thread for at most 2 s, so the thread must be dead by then.
        assertFalse("the game thread ends with the app", game.isAlive());
    }
}
