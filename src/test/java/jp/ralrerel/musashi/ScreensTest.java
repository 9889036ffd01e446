/*
 * Walks the records, help and options screens, and checks that a finished game is counted once and
 * that options are kept after a relaunch. The records test edits the live board array in place,
 * saves, continues and plays the winning move. The options test sets values by keys and taps,
 * closes and relaunches the app, then reads them back. It reaches the music player by reflection
 * through SoundPlayer's player field.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The records, help and options screens, and the options kept after a relaunch. */
public class ScreensTest extends AppTest {
    @Test
    public void finishedGameShowsOnceInTheRecords() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"); // ゲーム開始, 武蔵 LV1
        Play.run(500);
        int[][] b = (int[][]) get("gameBoard");
        // On this board 2 is empty and 1 a catcher: row 0 gets five catchers, Musashi (0) goes on
        // 2,2, and 3,1 and 3,3 get the two he will take.
        for (int[] row : b) java.util.Arrays.fill(row, 2);
        b[0] = new int[] {1, 1, 1, 1, 1};
        b[2][2] = 0;
        b[3][1] = b[3][3] = 1; // Musashi steps between these two: five catchers are left
        // Saving and continuing reloads the edited board as the game in play.
        keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // 保存して継続
        Play.run(1500);
        // Moves Musashi down to 2,3, which takes both catchers and wins.
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        GameMenuTest.waitFor(() -> (int) get("gameState") == 104);
        Play.run(3000); // the result message stays up 2 s
        keys("BACK"); // 次へ
        assertEquals(4, get("gameState"));
        assertEquals(1, ((int[]) get("wins"))[0]);
        assertEquals(0, ((int[]) get("losses"))[0]);
        keys("BACK");
        assertEquals(0, get("gameState"));
        keys("DPAD_DOWN");
        // One DOWN lands on 2, so the continue item is skipped as it is when no game is saved.
        assertEquals("the finished game is not offered to continue", 2, get("titleCursor"));
    }

    @Test
    public void helpPagesAndReturns() throws Exception {
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); // 遊び方
        assertEquals(12, get("gameState"));
        // RIGHT wraps from page 4 to page 1, and the two LEFTs below go from 2 to 1 and then wrap
        // to 4.
        for (int page : new int[] {2, 3, 4, 1, 2, 3, 4, 1, 2}) { // each page leaves its arrows to touch
            keys("DPAD_RIGHT");
            assertEquals(page, get("helpPageNumber"));
        }
        keys("DPAD_LEFT", "DPAD_LEFT");
        assertEquals(4, get("helpPageNumber"));
        keys("BACK");
        assertEquals(0, get("gameState"));
    }

    @Test
    public void optionsAreKeptAndInForceAfterARelaunch() throws Exception {
        // A default media info lets the music player prepare; only its playing state is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER"); // オプション
        assertEquals(13, get("gameState"));
        // The three LEFTs bring the music level down to 0, which is read back after the relaunch.
        keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT");
        float scale = (float) get("andScale");
        for (int row = 2; row > 0; row--) tap(120 * scale + (int) get("andOrigX"), (46 + row * 18) * scale); // 77手上限 off, 効果音 4
        keys("DPAD_CENTER");
        assertEquals(0, get("gameState"));

        app.close();
        app.launch();
        Play.run(2500);
        assertEquals(0, get("musicLevel"));
        assertEquals(4, get("effectLevel"));
        assertEquals(false, get("moveLimitEnabled"));
        assertFalse("no music at volume 0", music().isPlaying());
        // One RIGHT raises music to level 1 before BACK leaves the options.
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "BACK");
        assertTrue("music at volume 1", music().isPlaying());

        keys("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER"); // ゲーム開始, 武蔵 LV1
        Play.run(500);
        set("moveNumber", 76);
        // moveNumber 76 makes this move the 77th; with the limit off the AI answers and the count
        // reaches 78.
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
        GameMenuTest.waitFor(() -> (int) get("moveNumber") == 78);
        assertEquals("the limit off, play goes past move 77", 101, get("gameState"));
    }

    MediaPlayer music() throws Exception {
        // Reads SoundPlayer's private player field from the instance held in musicPlayer.
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(get("musicPlayer"));
    }
}
