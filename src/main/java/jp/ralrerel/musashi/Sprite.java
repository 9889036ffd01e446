/*
 * Wraps a bitmap as a drawable image; create makes a blank ARGB_8888 one, and after release its
 * bitmap is recycled and must not be drawn.
 */
package jp.ralrerel.musashi;

import android.graphics.Bitmap;

class Sprite {
    final Bitmap bitmap;

    Sprite(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    static Sprite create(int w, int h) {
        return new Sprite(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    int getHeight() {
        return bitmap.getHeight();
    }

    void release() {
        bitmap.recycle();
    }
}
