/*
 * Checks that sound effects and music follow their volume levels, reading the SoundPool playbacks
 * and the MediaPlayer through Robolectric shadows. start installs a media info provider before the
 * app starts, so the music can be prepared. The effect test changes effectLevel between key
 * presses, so each sound records the level in force when it played. Effects scale with the square
 * of the level and music scales linearly.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

public class SoundTest extends AppTest {
    @Override
    public void start() throws Exception {
        // Set before super.start, so the provider is in place when the app first plays music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // Main.mld can be played
        super.start();
    }

    @Test
    public void effectsPlayAtTheSquaredEffectVolume() throws Exception {
        keys("DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"); // a game
        set("effectLevel", 0);
        keys("DPAD_CENTER");
        assertEquals("Musashi selected", 2, get("selectedCol"));
        // At level 0 nothing is played, so all three lists are empty.
        assertEquals("[][][]", "" + played(R.raw.se_hit) + played(R.raw.se_hold) + played(R.raw.se_move));
        keys("DPAD_CENTER");
        set("effectLevel", 3);
        keys("DPAD_CENTER");
        assertEquals(List.of(0.36f), played(R.raw.se_hit)); // select: (3 * 20)^2 / 100 %
        set("effectLevel", 5);
        keys("DPAD_DOWN", "DPAD_CENTER"); // the move, then the computer's
        // Waits in 100-step slices, at most 100 of them, until the third hit has played.
        for (int i = 0; i < 100 && played(R.raw.se_hit).size() < 3; i++) Play.run(100);
        // The later hits play at level 5: (5 * 20)^2 / 100 is 100 %, so 1.
        assertEquals(List.of(0.36f, 1f, 1f), played(R.raw.se_hit));
        assertEquals(List.of(0.25f, 0.25f), played(R.raw.se_hold)); // confirm: (5 * 10)^2 / 100 %
        assertEquals(List.of(0.25f, 0.25f), played(R.raw.se_move)); // the piece lands
    }

    private List<Float> played(int sound) throws Exception {
        List<Float> volumes = new ArrayList<>();
        // Collects the left volume of each playback of that resource; the right volume is not
        // checked.
        for (ShadowSoundPool.Playback p : shadowOf((SoundPool) get("soundPool")).getResourcePlaybacks(sound)) volumes.add(p.leftVolume);
        return volumes;
    }

    @Test
    public void musicFollowsTheMusicVolume() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        MediaPlayer music = (MediaPlayer) f.get(SoundPlayer.getInstance(0));
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        // Music volume is the level over 5, so level 3 gives 0.6 and level 1 below gives 0.2.
        assertEquals(0.6f, shadowOf(music).getLeftVolume(), 1e-6); // volume 3 of 5
        keys("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT"); // オプション, 音楽 0
        assertFalse(music.isPlaying());
        keys("DPAD_RIGHT");
        assertTrue(music.isPlaying());
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 1e-6);
        app.leave();
        // Leaving pauses the music, and coming back starts it again after a short wait.
        assertFalse(music.isPlaying());
        app.comeBack();
        Play.run(300);
        assertTrue(music.isPlaying());
        keys("DPAD_CENTER", "BACK", "DPAD_CENTER"); // the title, then quit
        Play.run(1500);
        assertEquals(-4, get("gameState"));
        // On the end screen the music has stopped.
        assertFalse(music.isPlaying());
    }
}
