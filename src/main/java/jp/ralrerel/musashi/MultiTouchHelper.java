/*
 * Keeps the last MotionEvent and reports at most four pointers from it; handleEvent must run
 * before the other methods read the event.
 */
package jp.ralrerel.musashi;

import android.view.MotionEvent;

class MultiTouchHelper {
    private MotionEvent event;

    int handleEvent(MotionEvent e) {
        event = e;
        if (e.getActionIndex() > 3) return MotionEvent.ACTION_CANCEL;
        int a = e.getActionMasked();
        // A second finger going down gives 0 and going up gives 1, the same codes as ACTION_DOWN
        // and ACTION_UP.
        return a == MotionEvent.ACTION_POINTER_DOWN ? 0 : a == MotionEvent.ACTION_POINTER_UP ? 1 : a;
    }

    int getPointerCount() {
        return Math.min(event.getPointerCount(), 4);
    }

    int getPointerIndex() {
        return event.getActionIndex();
    }

    void getPoints(float[] xs, float[] ys) {
        for (int i = 0; i < getPointerCount(); i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
    }
}
