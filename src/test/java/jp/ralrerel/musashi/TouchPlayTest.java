/*
 * Plays a game by touch: taps and drags on board points, the on-screen pad and the soft keys, and
 * the side panels of the landscape layout. toView turns a point of the 240-wide game screen into
 * view pixels. It adds the screen's offset andScreenX and andScreenY, scales by andScale, then
 * adds the view origin. tapGame, point and the drags all go through it, so they follow whichever
 * layout is current. musashi finds the cell holding 0, and play opens a game from the title and
 * checks that gameState is 101. On the board 0 is Musashi, 1 a catcher and 2 empty.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A game played by touch on the board, the on-screen pad and the soft keys. */
public class TouchPlayTest extends AppTest {
    /** Taps the point (x, y) of the 240-wide game screen, as the view's pixels show it. */
    void tapGame(int x, int y) throws Exception {
        float[] v = toView(x, y);
        tap(v[0], v[1]);
    }

    float[] toView(int x, int y) throws Exception {
        float scale = (float) get("andScale");
        // The y coordinate gets 2 added before the offset; in landscape andScreenX is 100, so an x
        // of -50 lands 50 px into the left panel.
        return new float[] {(x + (int) get("andScreenX")) * scale + (int) get("andOrigX"),
                (y + 2 + (int) get("andScreenY")) * scale + (int) get("andOrigY")};
    }

    /** The middle of board point (col, row), where Board.gif draws it. */
    float[] point(int col, int row) throws Exception {
        // Board points are 32 apart from 56,25; for example (2,2) maps to 120,89.
        return toView(col * 32 + 56, row * 32 + 25);
    }

    int[] musashi() throws Exception {
        int[][] board = (int[][]) get("gameBoard");
        // Scans 7 rows of 5 columns for Musashi; returns null if no cell holds 0.
        for (int r = 0; r < 7; r++) for (int c = 0; c < 5; c++) if (board[r][c] == 0) return new int[] {c, r};
        return null;
    }

    void play() throws Exception {
        tapGame(120, 140); // TAP SCREEN! opens the title menu
        keys("DPAD_CENTER", "DPAD_CENTER");
        Play.run(1000);
        assertEquals(101, get("gameState"));
    }

    @Test
    public void moveByTapThenByDragAndMissesDoNothing() throws Exception {
        play();
        float[] m = point(2, 2), down = point(2, 3);
        tap(m[0], m[1]);
        assertEquals("the tap picks Musashi", 2, get("selectedCol"));
        tap(down[0], down[1]);
        Play.run(2500); // the AI answers
        assertArrayEquals(new int[] {2, 3}, musashi());
        assertEquals(3, get("moveNumber"));

        int[][] board = (int[][]) get("gameBoard");
        // If (2,2) is still empty (2), Musashi goes back up; otherwise he goes on down to row 4.
        int toRow = board[2][2] == 2 ? 2 : 4; // back up, or on down if the catchers took (2, 2)
        float[] to = point(2, toRow);
        app.touch(down[0], down[1], to[0], to[1], 8);
        Play.run(2500);
        assertArrayEquals("dragged", new int[] {2, toRow}, musashi());

        Play.run(1000);
        // Each row is cloned, so later changes to the live board cannot alter the snapshot.
        int[][] before = copy((int[][]) get("gameBoard"));
        Object col = get("cursorCol"), row = get("cursorRow"), selected = get("selectedCol");
        // Neither tap below hits anything, so board, cursor, selection and state must all stay as
        // they were.
        tapGame(20, 150); // beside the board, on the turn text
        tapGame(140, 290); // the pad, between its keys
        Play.run(300);
        assertArrayEquals(before, (int[][]) get("gameBoard"));
        assertEquals(col, get("cursorCol"));
        assertEquals(row, get("cursorRow"));
        assertEquals(selected, get("selectedCol"));
        assertEquals(101, get("gameState"));
    }

    @Test
    public void aCatcherMovesByDragInTwoPlayerMode() throws Exception {
        tapGame(120, 140);
        keys("DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER"); // 対人モード
        Play.run(1000);
        float[] m = point(2, 2), down = point(2, 3), c = point(0, 4), to = point(1, 3);
        app.touch(m[0], m[1], down[0], down[1], 8);
        Play.run(1000);
        app.touch(c[0], c[1], to[0], to[1], 8);
        Play.run(1000);
        int[][] board = (int[][]) get("gameBoard");
        // (0,4) must be empty (2), (1,3) hold the catcher (1), and (2,3) hold Musashi (0) from the
        // first drag.
        assertArrayEquals("the catcher dragged from (0, 4) to (1, 3)", new int[] {2, 1, 0}, new int[] {board[4][0], board[3][1], board[3][2]});
    }

    /** In landscape a tap on an edge zone acts for that touch only; the buttons answer after it. */
    @Test
    public void buttonsAnswerAfterAnEdgeTapInLandscape() throws Exception {
        // Each tap aims at the middle of a button by adding half its size to the button's corner.
        tapGame(8 + 19, 244 + 13); // 向き: landscape
        Play.run(2500);
        play();
        // In landscape the game screen starts 100 in, so subtracting 100 reaches into the left
        // panel.
        tapGame(50 - 100, 180); // the left panel below the soft keys: 武蔵変更
        assertEquals(102, get("gameState"));
        keys("BACK");
        assertEquals(101, get("gameState"));
        // The edge tap above acted for that touch only, so the pad on the left panel answers
        // straight after.
        tapGame(25 - 100, 51); // LEFT, on the left panel (layoutDpad)
        assertEquals(1, get("cursorCol"));
        tapGame(370 - 100, 70); // ﾒﾆｭｰ, on the right panel
        assertEquals(103, get("gameState"));
    }

    @Test
    public void padKeysAndSoftKeysInPlay() throws Exception {
        play();
        // the pad as layoutButtons lays it out (portrait, 240 x 368 virtual screen)
        tapGame(14 + 19, 308 + 13); // LEFT
        assertEquals(1, get("cursorCol"));
        tapGame(106 + 19, 308 + 13); // RIGHT
        assertEquals(2, get("cursorCol"));
        tapGame(60 + 10, 286 + 10); // UP
        assertEquals(1, get("cursorRow"));
        tapGame(60 + 10, 326 + 10); // DOWN
        assertEquals(2, get("cursorRow"));
        tapGame(170 + 20, 296 + 20); // OK on Musashi
        assertEquals(2, get("selectedCol"));
        tapGame(60 + 10, 326 + 10);
        tapGame(170 + 20, 296 + 20); // OK: Musashi moves down
        Play.run(2500);
        assertArrayEquals(new int[] {2, 3}, musashi());

        String[] soft = new String[4];
        // Reads the labels of areas 7 to 10 in order, so soft[0] belongs to id 7.
        for (int id = 7; id <= 10; id++) soft[id - 7] = label(id);
        assertArrayEquals(new String[] {"最初\nから", "保存\n継続", "武蔵\n変更", "捕り手\n 変更"}, soft);
        tapGame(106 + 15, 244 + 13); // 捕り手変更
        assertEquals(102, get("gameState"));
        tapGame(192 + 20, 244 + 13); // 戻る
        assertEquals(101, get("gameState"));
        tapGame(72 + 15, 244 + 13); // 武蔵変更
        assertEquals(102, get("gameState"));
        tapGame(192 + 20, 244 + 13);
        tapGame(38 + 15, 244 + 13); // 保存継続
        // The 保存継続 tap sets hasSavedGame at once; the wait lets its message pass before the next
        // tap.
        assertEquals(true, get("hasSavedGame"));
        Play.run(1200); // 保存しました
        tapGame(4 + 15, 244 + 13); // 最初から
        // 最初から restarts at move 1 with Musashi back on 2,2.
        assertEquals(1, get("moveNumber"));
        assertArrayEquals(new int[] {2, 2}, musashi());
    }

    private String label(int id) throws Exception {
        int[] ids = (int[]) get("areaIds");
        // Finds the slot whose areaIds entry is the id and returns its label; returns null if no
        // slot has it.
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return ((StringBuffer[]) get("slotLabels"))[i].toString();
        return null;
    }

    private static int[][] copy(int[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = a[i].clone();
        return b;
    }
}
