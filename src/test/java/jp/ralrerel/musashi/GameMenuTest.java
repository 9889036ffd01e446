/*
 * Plays short games from the title with key presses to test the in-game menu's undo, saving and
 * leaving, and continuing after the app is closed and relaunched. The helpers wait on moveNumber
 * and moveInProgress, not fixed times, for the AI's answers. Boards are compared as deep copies.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** The in-game menu, undo, and a saved game continued after the app is closed. */
public class GameMenuTest extends AppTest {
    @Test
    public void undoTakesBackToTheHumansTurn() throws Exception {
        newGame();
        int[][] start = board();
        move("DPAD_UP");
        int[][] third = board();
        move("DPAD_DOWN");
        // Each human move plus the AI's answer adds 2: 1, 3, 5.
        assertEquals(5, get("moveNumber"));
        keys("BACK", "DPAD_DOWN", "DPAD_CENTER", "BACK"); // 待った(2) in the menu, then close it
        // One undo goes back two moves, to the human's turn.
        assertEquals("back over the AI's move to the human's", 3, get("moveNumber"));
        assertArrayEquals(third, board());
        assertEquals(0, get("turn"));
        keys("2"); // its number key
        assertEquals(1, get("moveNumber"));
        assertArrayEquals(start, board());
    }

    @Test
    public void undoBetweenTwoPlayersTakesBackOneMove() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_LEFT", "DPAD_CENTER"); // ゲーム開始, page 3: 対人
        // In the two-player mode, with playMode 10, one undo takes back a single move.
        assertEquals(10, get("playMode"));
        int[][] start = board();
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
        Play.run(1000);
        assertEquals(1, get("turn"));
        keys("2");
        assertEquals(1, get("moveNumber"));
        assertEquals(0, get("turn"));
        assertArrayEquals(start, board());
    }

    @Test
    public void savedGameContinuesAfterTheAppIsClosed() throws Exception {
        newGame();
        int[][] start = board();
        move("DPAD_UP");
        keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // 捕り手担当変更(5)
        // The side-change item leaves the game in state 102 while its choice is shown.
        assertEquals(102, get("gameState"));
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // LV1 to LV3
        assertEquals(3, ((int[]) get("cpuLevel"))[1]);
        int[][] saved = board();
        keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // 保存して終了
        assertEquals(-4, get("gameState"));
        keys("DPAD_CENTER");
        // Saving and ending finishes the activity; close and launch then act as a new process,
        // with the statics reset.
        assertTrue("the app ends", app.controller.get().isFinishing());

        app.close();
        app.launch();
        Play.run(2500);
        keys("DPAD_CENTER");
        assertEquals("続きから is offered", 1, get("titleCursor"));
        // ゲーム開始, page 2 (捕り手) and back; 成績表示 and back: neither changes the saved game
        keys("DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "BACK", "DPAD_UP");
        assertEquals(1, get("titleCursor"));
        keys("DPAD_CENTER");
        assertEquals(101, get("gameState"));
        int face = 0, label = 0; // key 7 shows 最初/から: the title's buttons were emptied before it was drawn
        // Scans a 22 by 22 block around key 7, counting only the low byte of each pixel, which is
        // blue in ARGB.
        for (int x = 8; x < 30; x++) for (int y = 248; y < 270; y++) {
            int c = pixel(x, y) & 0xff;
            face += c == 0xc8 ? 1 : 0;
            label += c < 0x80 ? 1 : 0;
        }
        assertTrue("key 7 shows 最初/から", face > 100 && label > 20);
        assertEquals("武蔵 LV1: you are Musashi", 0, get("humanSide"));
        assertEquals(0, get("levelId"));
        assertArrayEquals(saved, board());
        assertEquals(3, get("moveNumber"));
        assertEquals(0, get("turn"));
        // Restored with the game: Musashi is the human and the catchers are the computer at level
        // 3.
        assertArrayEquals(new boolean[] {false, true}, (boolean[]) get("computerPlayer"));
        assertEquals(3, ((int[]) get("cpuLevel"))[1]);
        // Undo still reaches move 1, so the snapshots were saved too.
        keys("2");
        assertEquals(1, get("moveNumber"));
        assertArrayEquals(start, board());
    }

    @Test
    public void aNewGameOverTheSavedOneDiscardsIt() throws Exception {
        newGame();
        move("DPAD_UP");
        keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // 保存してタイトル
        assertEquals(1, get("titleCursor"));
        keys("DPAD_UP", "DPAD_CENTER", "DPAD_CENTER"); // ゲーム開始, 武蔵 LV1: セーブ中データが消えますが…
        // Starting a game over a saved one stops at state 14 for confirmation.
        assertEquals(14, get("gameState"));
        keys("DPAD_LEFT", "DPAD_CENTER"); // はい
        assertEquals(101, get("gameState"));
        assertEquals(1, get("moveNumber"));

        app.close();
        app.launch();
        Play.run(2500);
        keys("DPAD_CENTER");
        // After relaunch the cursor starts at 0, so no saved game remained.
        assertEquals("続きから is not offered", 0, get("titleCursor"));
    }

    void newGame() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"); // ゲーム開始, 武蔵 LV1
        Play.run(500);
        assertEquals(101, get("gameState"));
    }

    /** Musashi (under the cursor) one step in the direction, then the AI's answer. */
    void move(String direction) throws Exception {
        int n = (int) get("moveNumber");
        keys("DPAD_CENTER", direction, "DPAD_CENTER");
        // Waits for the human move and the AI's answer, and for the answer to finish.
        waitFor(() -> (int) get("moveNumber") == n + 2 && !(boolean) get("moveInProgress"));
    }

    int[][] board() throws Exception {
        int[][] b = (int[][]) get("gameBoard"), copy = new int[7][];
        // Rows are cloned because the game changes gameBoard in place.
        for (int i = 0; i < 7; i++) copy[i] = b[i].clone();
        return copy;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 100 ms up to 100 times, about 10 s, then asserts the condition.
        for (int i = 0; i < 100 && !done.call(); i++) Play.run(100);
        assertTrue(done.call());
    }
}
