/*
 * Checks the title menu's wrap and its skip of the continue item, and that a gamepad BACK acts as
 * the B button instead of leaving the app.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void titleMenuMovesWrapsOpensAndReturns() throws Exception {
        assertEquals(0, get("gameState"));
        keys("DPAD_CENTER");
        assertTrue((boolean) get("titleMenuOpen"));
        keys("DPAD_UP");
        // UP from the opening item wraps to 5, the last.
        assertEquals(5, get("titleCursor"));
        keys("DPAD_DOWN", "DPAD_DOWN");
        // From 5, the first DOWN wraps to the top and the second passes over the continue item.
        assertEquals("続きから is skipped while no game is saved", 2, get("titleCursor"));
        keys("DPAD_CENTER");
        assertEquals(4, get("gameState"));
        keys("BACK");
        assertEquals(0, get("gameState"));
    }

    @Test
    public void aGamepadBackIsTheBButton() throws Exception {
        // SOURCE_GAMEPAD marks the key as coming from a gamepad, which the game treats as B rather
        // than as a back press.
        app.key("BACK", InputDevice.SOURCE_GAMEPAD);
        Play.run(150);
        assertTrue("B opens the title menu as Enter does", (boolean) get("titleMenuOpen"));
        assertFalse("and the app stays", app.controller.get().isFinishing());
    }
}
