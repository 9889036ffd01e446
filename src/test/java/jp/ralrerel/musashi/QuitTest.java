/*
 * Drives the running app with keys, taps and simulated time to check three things: the quit
 * question, the links that open the browser, and a trip to the background and back. Each test
 * reads game values by name with get, or changes them through an array get returns. It then
 * advances time with Play.run before asserting, because the game answers only as time passes. The
 * quit test answers the question in several ways and checks that the activity finishes only after
 * the end screen takes a key.
 */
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
        // BACK on the title raises a question instead of leaving at once.
        assertTrue("BACK on the title asks", (boolean) get("dialogShown"));
        tap(215, 168); // いいえ
        Play.run(300);
        assertEquals(0, get("gameState"));
        assertFalse((boolean) get("dialogShown"));
        Play.run(3500);
        keys("BACK");
        tap(215, 168); // a later question takes its first answer too
        assertFalse((boolean) get("dialogShown"));
        keys("BACK", "BACK", "DPAD_RIGHT"); // BACK in the question leaves the keys alive
        Play.run(450);
        keys("DPAD_CENTER"); // いいえ, 0.6 s after the key before it
        assertFalse((boolean) get("dialogShown"));
        assertEquals(0, get("gameState"));
        keys("BACK", "DPAD_CENTER"); // はい is chosen first, and keys answer
        Play.run(1500);
        assertEquals("the end screen", -4, get("gameState"));
        // Samples a strip two pixels tall in half-pixel steps and needs every sample to equal the
        // pixel at 140,242, so a single stray label stroke fails the test.
        for (float x = 8; x < 126; x += 0.5f) // the title's buttons leave no label pixels above them
            for (float y = 241; y < 243; y += 0.5f) assertEquals(pixel(140, 242), pixel(x, y));
        assertFalse(app.controller.get().isFinishing());
        keys("DPAD_CENTER");
        assertTrue(app.controller.get().isFinishing());
    }

    @Test
    public void linksOpenTheBrowser() throws Exception {
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER"); // サイト
        assertEquals("http://studio.example/", opened());
        ((String[]) get("messages"))[((int) get("noticeCounter") + 5) % 10 * 2 + 1] = "https://info.example/n";
        // The line above writes a link into the messages array at the slot the test then expects
        // the mini notice to open; with noticeCounter 3 that is (3 + 5) % 10 * 2 + 1 = 17, the odd
        // entry of a pair.
        keys("BACK");
        tap(100, 168); // はい
        Play.run(1500);
        tap(160, 200); // the mini notice
        assertEquals("https://info.example/n", opened());
    }

    private String opened() {
        // Takes the next activity the app started from the Robolectric shadow; if nothing was
        // started it is null and the next line throws.
        Intent intent = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void leavingAndComingBackKeepsTheGame() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER"); // a game, Musashi down
        // Waits in 100-step slices, at most 100 of them, until the computer has answered and
        // moveNumber reaches 3.
        for (int i = 0; i < 100 && (int) get("moveNumber") < 3; i++) Play.run(100); // and the computer's
        Play.run(500);
        assertEquals(3, get("moveNumber"));
        String before = Arrays.deepToString((int[][]) get("gameBoard"));
        app.leave();
        Play.run(1000);
        app.comeBack();
        Play.run(300);
        assertEquals(3, get("moveNumber"));
        assertEquals(before, Arrays.deepToString((int[][]) get("gameBoard")));
        // 101 is the state a game in play reaches, so the game resumes rather than dropping to a
        // menu.
        assertEquals(101, get("gameState"));
    }
}
