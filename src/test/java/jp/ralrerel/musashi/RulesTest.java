/*
 * Checks the rules by setting a position on the real board with position and then playing the move
 * through keys as a player would. Board strings list rows separated by spaces: C is a catcher, M
 * is Musashi and a dot is empty. at reads the same board as 0 for Musashi, 1 for a catcher and 2
 * for empty. newGame picks the mode, waitFor runs until the given state, and next steps past the
 * result. Each test then checks the win and loss counters to show which finished games are
 * counted.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

/** The rules of a game played with the keys: a position is set on the real board, the move is played with keys. */
public class RulesTest extends GameTest {
    @Test
    public void illegalMovesAreRefusedAndACaptureTakesTheTwoSandwichingCatchers() throws Exception {
        newGame("DPAD_LEFT"); // 対人モード
        position(0, 2, 3, "CCCCC CCC.C CC.C. ..M..");
        keys("DPAD_CENTER");
        assertEquals(2, get("selectedCol"));
        keys("DPAD_DOWN", "DPAD_LEFT", "DPAD_CENTER"); // 1,4: next to him, but on no line
        assertEquals(-1, get("selectedCol"));
        keys("DPAD_UP", "DPAD_UP", "DPAD_CENTER"); // 1,2: a catcher
        assertEquals(0, at(2, 3));
        // Selects Musashi on 2,3 and moves him up to 2,2, between the catchers on 1,2 and 3,2.
        keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
        Play.run(1500);
        assertEquals(0, at(2, 2));
        // The string holds 12 catchers; the two taken leave 10.
        assertEquals("1,2 and 3,2 taken; 2,1 above and 1,1 on the diagonal stay", 10, catchers());
        // 2 & 2 & 2 is 2, and any 0 or 1 among them gives 0, so all three points must be empty:
        // both taken catchers and the point Musashi left.
        assertEquals(2, at(1, 2) & at(3, 2) & at(2, 3));
        // After the move the turn has passed and moveNumber has gone from 1 to 2.
        assertEquals(1, get("turn"));
        assertEquals(2, get("moveNumber"));
    }

    @Test
    public void musashiWinsWhenFiveCatchersAreLeftAndTheWinIsCounted() throws Exception {
        newGame(); // 武蔵 LV1: you are Musashi
        position(0, 2, 3, "C.C.C ..... .C.C. ..M.. C...C");
        // The string has seven catchers; moving up to 2,2 takes 1,2 and 3,2 and leaves five, which
        // is Musashi's win.
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
        waitFor(104);
        Play.run(500);
        assertEquals(0, get("gameResult"));
        Bitmap screen = ((Sprite) get("backBuffer")).bitmap;
        int w = screen.getWidth(), text = 0; // the board square is w x w; the message box is in its middle
        // Counts pure white pixels in the band 44 to 56 percent down and 15 to 85 percent across;
        // with w = 480 that is rows 211 to 267 and columns 72 to 407.
        for (int y = w * 44 / 100; y < w * 56 / 100; y++)
            for (int x = w * 15 / 100; x < w * 85 / 100; x++) text += (screen.getPixel(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
        assertTrue("the message is written in white", text > 50);
        next();
        // State 4 is the records screen, where the win has been added to wins[0].
        assertEquals(4, get("gameState"));
        assertEquals(1, ((int[]) get("wins"))[0]);
    }

    @Test
    public void aTwoPlayerGameIsNotCounted() throws Exception {
        newGame("DPAD_LEFT"); // 対人モード
        position(0, 2, 3, "C.C.C ..... .C.C. ..M.. C...C");
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
        waitFor(104);
        assertEquals(0, get("gameResult"));
        next();
        // A two-player game skips the records and goes straight back to the title, and no loss is
        // added.
        assertEquals(0, get("gameState"));
        assertEquals(0, ((int[]) get("losses"))[10]);
    }

    @Test
    public void aWinAfterUndoIsNotCounted() throws Exception {
        newGame();
        position(0, 2, 3, "C.C.C ..... .C.C. ..M.. C...C");
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER"); // to 2,4; the AI answers
        Play.run(2000);
        // The undo returns to the position just set, so the later win is not counted even though
        // gameResult is still 0.
        keys("2"); // 待った: back to this position
        assertEquals(0, at(2, 3));
        keys("DPAD_UP", "DPAD_CENTER", "DPAD_UP", "DPAD_CENTER"); // the cursor was on 2,4
        waitFor(104);
        assertEquals(0, get("gameResult"));
        next();
        assertEquals(0, get("gameState"));
        assertEquals(0, ((int[]) get("wins"))[0]);
    }

    @Test
    public void catchersWinWhenMusashiCannotMoveCountedOnlyWithTheLimitOn() throws Exception {
        // The first pass presses RIGHT to reach 捕り手 LV1; the second pass sends no extra key,
        // because the menu keeps that place.
        for (boolean limit : new boolean[] {false, true}) {
            set("moveLimitEnabled", limit);
            // 捕り手 LV1 (the menu keeps its place): you are the catchers; the AI's Musashi moves first
            newGame(limit ? new String[0] : new String[] {"DPAD_RIGHT"});
            position(1, 2, 2, "MC... C.... ..C.. ..... CCCCC");
            keys("DPAD_CENTER", "DPAD_UP", "DPAD_LEFT", "DPAD_CENTER");
            waitFor(104);
            assertEquals(2, get("gameResult"));
            next();
            // With the limit off, next returns to the title and wins[5] stays 0; with it on, the
            // records screen shows the counted win.
            assertEquals(limit ? 4 : 0, get("gameState"));
            assertEquals(limit ? 1 : 0, ((int[]) get("wins"))[5]);
        }
    }

    @Test
    public void musashiWinsAtMove77OnlyWithTheLimitOn() throws Exception {
        newGame();
        for (boolean limit : new boolean[] {false, true}) {
            set("moveLimitEnabled", limit);
            set("moveNumber", 76);
            // Musashi stands in a ring of catchers, and moveNumber 76 makes his move down to 2,3
            // the 77th.
            position(0, 2, 2, "CCCCC C...C C.M.C C...C CCCCC");
            keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
            Play.run(2000); // without the limit the AI answers
            // With the limit on, the game ends at move 77 (104); with it off, the AI answers and
            // the count reaches 78 in play (101).
            assertEquals(limit ? 104 : 101, get("gameState"));
            assertEquals(limit ? 77 : 78, get("moveNumber"));
        }
        // The second pass, with the limit on, leaves result 1 and counts it in wins[0].
        assertEquals(1, get("gameResult"));
        next();
        assertEquals(1, ((int[]) get("wins"))[0]);
    }
}
