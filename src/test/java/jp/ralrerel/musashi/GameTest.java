/*
 * A base for tests that start a game through the title keys and set positions directly on the live
 * board array.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertEquals;

/** A game started from the title with the keys, and positions set on its real board. */
public abstract class GameTest extends AppTest {
    /** ゲーム開始, the keys that pick the mode from 武蔵 LV1, Enter. */
    void newGame(String... pick) throws Exception {
        // One Enter opens the title menu when it is closed.
        if (!(boolean) get("titleMenuOpen")) keys("DPAD_CENTER");
        keys("DPAD_CENTER");
        keys(pick);
        keys("DPAD_CENTER");
        Play.run(1500);
        assertEquals(101, get("gameState"));
    }

    /** Rows top down of M (Musashi), C (catcher), . (empty); missing rows are empty. The side to move and the cursor. */
    void position(int turn, int col, int row, String rows) throws Exception {
        // The live array is written in place, so the game sees the position without a reload; turn
        // and cursor are set afterwards.
        int[][] board = (int[][]) get("gameBoard");
        String[] r = rows.split(" ");
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 5; x++) board[y][x] = y < r.length ? "MC.".indexOf(r[y].charAt(x)) : 2;
        set("turn", turn);
        set("cursorCol", col);
        set("cursorRow", row);
    }

    int at(int col, int row) throws Exception {
        return ((int[][]) get("gameBoard"))[row][col];
    }

    int catchers() throws Exception {
        int n = 0;
        for (int[] row : (int[][]) get("gameBoard"))
            for (int v : row) n += v == 1 ? 1 : 0;
        return n;
    }

    /** Lets the game run until it is in the state (at most 10 s). */
    void waitFor(int state) throws Exception {
        // 100 polls of 100 ms give the 10 s limit.
        for (int t = 0; t < 100 && (int) get("gameState") != state; t++) Play.run(100);
        assertEquals(state, get("gameState"));
    }

    /** The result shows for 2 s; then 次へ (BACK). */
    void next() throws Exception {
        Play.run(2500);
        keys("BACK");
    }
}
