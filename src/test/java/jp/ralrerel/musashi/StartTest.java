package jp.ralrerel.musashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void titleMenuMovesWrapsOpensAndReturns() throws Exception {
        assertEquals(0, get("gameState"));
        keys("DPAD_CENTER");
        assertTrue((boolean) get("titleMenuOpen"));
        keys("DPAD_UP");
        assertEquals(5, get("titleCursor"));
        keys("DPAD_DOWN", "DPAD_DOWN");
        assertEquals("続きから is skipped while no game is saved", 2, get("titleCursor"));
        keys("DPAD_CENTER");
        assertEquals(4, get("gameState"));
        keys("BACK");
        assertEquals(0, get("gameState"));
    }
}
