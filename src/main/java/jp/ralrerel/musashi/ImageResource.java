/*
 * Decodes an image asset into a bitmap and wraps it as a Sprite; decode must run before toImage,
 * or the Sprite holds null.
 */
package jp.ralrerel.musashi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;

class ImageResource {
    private final String name;
    private Bitmap bitmap;

    ImageResource(String name) {
        this.name = name;
    }

    void decode() {
        try (InputStream in = GameView.appContext.getAssets().open(name)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    Sprite toImage() {
        return new Sprite(bitmap);
    }
}
