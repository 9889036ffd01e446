/*
 * Hosts the GameView as the activity's only content and relays lifecycle and orientation changes
 * to it. onCreate builds the view, applies window flags from its loaded settings, fixes the
 * orientation and layout, then starts watchIdle on its own thread. onDestroy clears running and
 * releases the view's layers. The static flags are shared with the view and its threads.
 */
package jp.ralrerel.musashi;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class Musashi extends Activity {
    static boolean narrowSideAreas, shiftArrowAreas, dialogMode, ignoreKeyboard, soundAvailable = true;
    /**
     * Volatile because they are read off the main thread, as watchIdle reads running.
     */
    static volatile boolean orientationPending, running;
    final Handler handler = new Handler(Looper.getMainLooper());
    private GameView view;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        running = true;
        view = new GameView(this);
        view.setActivity(this);
        // The code is read before layout, so updateScreenLayout has it before the view is
        // attached.
        int orient = view.detectOrientation();
        // The settings' 画面スリープ しない and ナビゲーションバー 表示無し, read from "config" at start.
        if (view.keepScreenOn == 1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if ((view.configFlags & 0x1000) != 0) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        applyOrientation(orient);
        layout(orient);
        setContentView(view);
        view.requestFocus();
        new Thread(view::watchIdle).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped until GameView.display is set.
        if (GameView.display != null) view.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getInstance ignores the channel and returns the one shared player, so this pauses
        // whatever sound is playing.
        SoundPlayer.getInstance(0).stop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so anything polling running sees the end before the layers go.
        running = false;
        view.releaseLayers();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Any orientation other than landscape is passed as 2, portrait.
        layout(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2);
    }

    // orient is the game's code: 1 landscape, otherwise portrait.
    private void layout(int orient) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        view.updateScreenLayout(orient, m.widthPixels, m.heightPixels);
    }

    void applyOrientation(int orient) {
        // 1 and -1 give landscape; any other code, such as 2, gives portrait.
        setRequestedOrientation(orient == 1 || orient == -1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationPending = false;
    }

    void exitApp() {
        // finish is posted to the UI thread, so this may be called from another thread.
        runOnUiThread(this::finish);
    }

    // Ad service stand-in: no ad is shown and the interstitial closes at once.
    static boolean isAlwaysAd, isAdNoVisible = true, interstitialShowing;
    static int adHeight, adWidth;

    void updateAdView(boolean show) {
    }

    void showInterstitial() {
    }

    void applyScreenOption(boolean noAd) {
    }

    void setDialogMode(boolean on) {
    }

    void setRunning(boolean on) {
    }
}
