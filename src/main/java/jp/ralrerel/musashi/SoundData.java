/*
 * Prepares a MediaPlayer for a sound asset, opened by file descriptor and byte range inside the
 * app's assets; SoundPlayer then plays the player this holds.
 */
package jp.ralrerel.musashi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

class SoundData {
    private final String name;
    MediaPlayer player;

    SoundData(String name) {
        this.name = name;
    }

    // A sound Android cannot play stays silent: player is left null.
    void decode() {
        MediaPlayer p = new MediaPlayer();
        try (AssetFileDescriptor fd = GameView.appContext.getAssets().openFd(name)) {
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            p.prepare();
            player = p;
        } catch (Exception e) {
            // The half-built player is released, so only a prepared player is ever kept.
            p.release();
        }
    }
}
