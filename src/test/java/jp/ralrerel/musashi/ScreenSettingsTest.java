/*
 * Turns the screen between portrait and landscape and checks the layout the game computes for
 * each, then runs the touch adjustment and checks it survives a relaunch. turn first asks the game
 * for an orientation through configOrient and configChanged. It then has Robolectric change the
 * configuration and reports the new surface size, so the game has asked before the surface
 * changes. tapGame maps a point of the game screen to view pixels with andScale and the view
 * origin andOrigX and andOrigY.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The screen turned between portrait and landscape, and the touch-position adjustment. */
public class ScreenSettingsTest extends AppTest {
    /** The game asks for the orientation (as button 20 does) and the screen turns to it. */
    void turn(int orient, String qualifier) throws Exception {
        set("configOrient", orient);
        set("configChanged", true);
        // Gives the game time to act on the request before the configuration changes under it.
        Play.run(600);
        RuntimeEnvironment.setQualifiers(qualifier);
        app.controller.configurationChange();
        DisplayMetrics m = app.view.getResources().getDisplayMetrics();
        // Reports the size from the changed display metrics, so the layout is computed for the
        // turned screen.
        app.view.surfaceChanged(app.view.getHolder(), PixelFormat.RGBX_8888, m.widthPixels, m.heightPixels);
        Play.run(800);
    }

    @Test
    public void turningLaysTheGameOutAgain() throws Exception {
        turn(1, "+land");
        assertEquals(false, get("isPortrait"));
        assertEquals("side panels: the game screen starts 100 in", 100, get("andScreenX"));
        // 470 / 400 is about 1.175.
        assertEquals("400 x 240 in 470 x 320", 470 / 400f, (float) get("andScale"), 0.01f);
        turn(2, "+port");
        assertEquals(true, get("isPortrait"));
        assertEquals(0, get("andScreenX"));
        // 470 / 368 is about 1.277.
        assertEquals("240 x 368 in 320 x 470", 470 / 368f, (float) get("andScale"), 0.01f);
    }

    /** Taps the point (x, y) of the 240-wide portrait game screen. */
    void tapGame(float x, float y) throws Exception {
        float scale = (float) get("andScale");
        tap((x + 0.5f) * scale + (int) get("andOrigX"), (y + 2.5f) * scale + (int) get("andOrigY"));
    }

    @Test
    public void adjustmentShiftsLaterTapsAndIsKept() throws Exception {
        tapGame(192 + 20, 244 + 13); // ﾒﾆｭｰ on the title: the settings
        keys("MENU"); // the keyboard's MENU closes them at once
        assertEquals(false, get("dialogShown"));
        tapGame(192 + 20, 244 + 13);
        assertEquals(true, get("dialogShown"));
        tapGame(168, 60 + 26 + 11); // ナビゲーションバー: 有り -> 表示無し
        // Bit 0x1000 of configFlags records 表示無し, and it is checked again after the relaunch.
        assertEquals(0x1000, (int) get("configFlags") & 0x1000);
        tapGame(168, 60 + 52 + 11); // タッチ位置 調整する
        Play.run(300);
        assertEquals(-10340, get("gameState"));
        tapGame(40 + 40, 40); // 40 px off target 1: not taken
        assertEquals(0, get("tapCount"));
        // Taps the 3 x 3 targets at 40, 120 and 200 each way, every tap 8 right and 6 down of its
        // target; for example i = 4 taps 128,126. These offsets come back as the 8s and 6s of
        // horizontalCurve and verticalCurve.
        for (int i = 0; i < 9; i++) tapGame(40 + i % 3 * 80 + 8, 40 + i / 3 * 80 + 6);
        assertEquals(9, get("tapCount"));
        tapGame(146 + 20, 244 + 13); // 設定
        assertEquals(0, get("gameState"));

        app.close();
        app.launch();
        Play.run(2500);
        assertArrayEquals(new int[] {8, 8, 8}, (int[]) get("horizontalCurve"));
        assertArrayEquals(new int[] {6, 6, 6}, (int[]) get("verticalCurve"));
        assertEquals(0x1000, (int) get("configFlags") & 0x1000);
        // The kept adjustment takes 8 and 6 off this tap, so 108,106 is recorded as 100,100.
        tapGame(108, 106);
        assertEquals(100, ((int[]) get("touchX"))[0]);
        assertEquals(100, ((int[]) get("touchY"))[0]);
    }
}
