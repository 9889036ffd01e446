/*
 * Draws into a sprite's bitmap used as a back buffer, and copies that bitmap to the
 * SurfaceHolder's surface once no frame or lock is open. All drawing goes through one Canvas and
 * one Paint. beginFrame/endFrame and lock/unlock nest through counters, and each closing call
 * shows the buffer when both counts reach zero. The methods that touch the canvas synchronize on
 * the engine, so drawing and posting never interleave.
 */
package jp.ralrerel.musashi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

class GameEngine {
    private final Sprite target;
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private SurfaceHolder holder;
    private Bitmap layer;
    /**
     * frames counts open beginFrame calls and locks counts open lock calls; show posts only when
     * both are zero.
     */
    private int frames, locks;

    GameEngine(Sprite target) {
        this.target = target;
        canvas = new Canvas(target.bitmap);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(12);
    }

    GameEngine(Sprite target, SurfaceHolder holder, Musashi activity) {
        this(target);
        this.holder = holder;
    }

    synchronized void setViewport(int origX, int origY, int screenX, int screenY, float scale) {
        // The transform composes with whatever the canvas already holds and is recorded at save
        // level 1, so it survives resetClip. If it is set while a clip is saved, the next
        // resetClip drops it. With origX 10, screenX 20 and scale 2, the origin moves to x 50.
        canvas.translate(origX + screenX * scale, origY + screenY * scale);
        canvas.scale(scale, scale);
    }

    synchronized void setColor(int argb) {
        paint.setColor(argb);
    }

    synchronized void fillRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    synchronized void drawRect(int x, int y, int w, int h) {
        // Outlines w+1 by h+1 pixels. For x 0 and w 10, the top row covers 0–9, the bottom row
        // covers 0–10, and the right column sits at x 10.
        fillRect(x, y, w, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y, 1, h);
        fillRect(x + w, y, 1, h);
    }

    synchronized void drawImage(Sprite img, int x, int y) {
        canvas.drawBitmap(img.bitmap, x, y, null);
    }

    synchronized void drawRegion(Sprite img, int dx, int dy, int sx, int sy, int w, int h) {
        canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(dx, dy, dx + w, dy + h), null);
    }

    synchronized void drawString(String s, int x, int y) {
        // Anti-aliasing is on only for text, so fills and outlines stay hard-edged.
        paint.setAntiAlias(true);
        canvas.drawText(s, x, y, paint);
        paint.setAntiAlias(false);
    }

    synchronized void setClip(int x, int y, int w, int h) {
        // Clearing first makes the new rectangle replace the previous clip rather than intersect
        // it.
        resetClip();
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
    }

    synchronized void resetClip() {
        canvas.restoreToCount(1);
    }

    synchronized void setFontSize(int size) {
        paint.setTextSize(size);
    }

    synchronized int getFontSize() {
        return (int) paint.getTextSize();
    }

    int getFontHeight() {
        // Returns the text size, not ascent plus descent.
        return getFontSize();
    }

    synchronized int getFontDescent() {
        return (int) paint.descent();
    }

    synchronized int stringWidth(String s) {
        return (int) paint.measureText(s);
    }

    synchronized void beginFrame() {
        frames++;
    }

    synchronized void endFrame() {
        // Extra endFrame calls are clamped at zero, so later begin/end pairs still balance.
        if (frames > 0) frames--;
        show();
    }

    void beginPartial() {
        beginFrame();
    }

    void endPartial() {
        endFrame();
    }

    synchronized void lock() {
        locks++;
    }

    synchronized void unlock() {
        if (locks > 0) locks--;
        show();
    }

    synchronized boolean isDrawing() {
        return frames + locks > 0;
    }

    synchronized boolean isLocked() {
        return locks > 0;
    }

    boolean isSurfaceReady() {
        return holder != null;
    }

    synchronized void markDirty(int n) {
        // Drops all open frames but not locks, so a held lock still delays the post; n is not
        // read.
        frames = 0;
        show();
    }

    synchronized void setLayer(int n) {
        // A copy of the back buffer, which restoreLayer later draws back over it.
        layer = target.bitmap.copy(target.bitmap.getConfig(), false);
    }

    synchronized void flushLayer() {
        // flushLayer and resumeSurface post even while frames or locks are open.
        post();
    }

    synchronized void restoreLayer() {
        new Canvas(target.bitmap).drawBitmap(layer, 0, 0, null);
        show();
    }

    synchronized void resumeSurface() {
        post();
    }

    private void show() {
        if (frames + locks == 0) post();
    }

    private void post() {
        if (holder == null) return;
        Canvas c = holder.lockCanvas();
        // lockCanvas gives null when the surface cannot be drawn; this frame is then skipped.
        if (c == null) return;
        c.drawBitmap(target.bitmap, 0, 0, null);
        holder.unlockCanvasAndPost(c);
    }
}
