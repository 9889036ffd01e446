/*
 * One player serves every channel and plays whichever prepared MediaPlayer the last setSound
 * handed it; every call does nothing while that is null.
 */
package jp.ralrerel.musashi;

import android.media.MediaPlayer;

class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();
    private MediaPlayer player;

    static SoundPlayer getInstance(int channel) {
        return instance;
    }

    void setSound(SoundData sound) {
        player = sound.player;
    }

    void setLoop(boolean loop) {
        if (player != null) player.setLooping(loop);
    }

    void setVolume(int volume) {
        // A volume of 0–100 becomes 0–1 for each side: 50 gives 0.5.
        if (player != null) player.setVolume(volume / 100f, volume / 100f);
    }

    void play() {
        if (player != null) player.start();
    }

    void stop() {
        // pause keeps the position, so the next play resumes instead of restarting.
        if (player != null && player.isPlaying()) player.pause();
    }
}
