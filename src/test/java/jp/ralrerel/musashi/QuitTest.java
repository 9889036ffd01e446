package jp.ralrerel.musashi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.Arrays;
import org.junit.Test;

public class QuitTest extends AppTest {
    @Test
    public void quitAsksThenEndsAfterTheEndScreen() throws Exception {
        keys("BACK");
        assertTrue("BACK on the title asks", (boolean) get("dialogShown"));
        tap(215, 168); // いいえ
        Play.run(300);
        assertEquals(0, get("gameState"));
        assertFalse((boolean) get("dialogShown"));
        keys("BACK", "DPAD_CENTER"); // はい is chosen first, and keys answer
        Play.run(1500);
        assertEquals("the end screen", -4, get("gameState"));
        assertFalse(app.controller.get().isFinishing());
        keys("DPAD_CENTER");
        assertTrue(app.controller.get().isFinishing());
    }

    @Test
    public void linksOpenTheBrowser() throws Exception {
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER"); // サイト
        assertEquals("http://studio.example/", opened());
        ((String[]) get("messages"))[((int) get("bestMoves") + 5) % 10 * 2 + 1] = "https://info.example/n";
        keys("BACK");
        tap(100, 168); // はい
        Play.run(1500);
        tap(160, 200); // the mini notice
        assertEquals("https://info.example/n", opened());
    }

    private String opened() {
        Intent intent = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void leavingAndComingBackKeepsTheGame() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER"); // a game, Musashi down
        Play.run(3000);
        assertEquals(101, get("gameState"));
        String before = Arrays.deepToString((int[][]) get("board"));
        app.leave();
        Play.run(1000);
        app.comeBack();
        Play.run(300);
        assertEquals(101, get("gameState"));
        assertEquals(before, Arrays.deepToString((int[][]) get("board")));
        assertEquals("held keys are let go", 0, get("boardBase"));
    }
}
