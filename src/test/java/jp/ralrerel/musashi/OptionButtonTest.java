/*
 * Taps the orientation button on the title and checks that the layout scale follows and that the
 * choice survives a relaunch.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The orientation button on the title turns the game, and the choice is kept. */
public class OptionButtonTest extends AppTest {
    /** Taps the point (x, y) of the layout: 240 x 368 in portrait, 400 x 240 in landscape. */
    void tapLayout(float x, float y) throws Exception {
        float scale = (float) get("andScale");
        // The 0.5 and 2.5 offsets move the tap inside the button; 27,257 at scale 1 lands at 27.5,
        // 259.5 plus the origin.
        tap((x + 0.5f) * scale + (int) get("andOrigX"), (y + 2.5f) * scale + (int) get("andOrigY"));
        // Play.run turns the screen when the app asks, so this wait lets the new layout arrive.
        Play.run(2500);
    }

    @Test
    public void orientationButtonTurnsTheGameAndIsKept() throws Exception {
        tapLayout(8 + 19, 244 + 13); // 向き(縦), under the board
        assertEquals(1, get("configOrient"));
        assertEquals("400 x 240 in 470 x 320", 470 / 400f, (float) get("andScale"), 0.01f);
        app.close();
        app.launch();
        Play.run(2500);
        assertEquals("kept in config", 1, get("configOrient"));
        assertEquals(470, app.view.getWidth());
        tapLayout(8 + 19, 100 + 13); // 向き(横), on the left panel
        assertEquals(2, get("configOrient"));
        assertEquals("240 x 368 in 320 x 470", 470 / 368f, (float) get("andScale"), 0.01f);
    }
}
