/*
 * Runs the app under Robolectric as an interactive host. main runs play() through JUnit, which
 * launches the activity and turns each standard-input command into key, touch, time or lifecycle
 * events. Tests reuse launch, close, key, touch and run in the same way. The static current lets
 * run find the open app to turn its screen, and keepStatics with close resets the app's statics so
 * each launch begins like a fresh process.
 */
package jp.ralrerel.musashi;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.*;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.*;
import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README.md): opens the game as a user would, with Robolectric as its host, and turns
 * the lines of standard input into what Android delivers. Not a test: main() runs it through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    ActivityController<Musashi> controller;
    GameView view;
    /**
     * The open instance, read by the static run to turn the screen.
     */
    static Play current;
    /**
     * The first values of the app's non-final statics, put back by close.
     */
    private final Map<Field, Object> statics = new HashMap<>();

    public static void main(String[] args) throws InterruptedException {
        // Threads started from the host join this group, so a crash in the game thread also ends
        // the process with status 1.
        ThreadGroup app = new ThreadGroup("app") { // as on Android, an exception no thread catches ends the app
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.print("app crashed in thread " + t.getName() + ": ");
                e.printStackTrace();
                System.exit(1);
            }
        };
        Thread host = new Thread(app, () -> {
            Result result = new JUnitCore().run(Play.class);
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
            System.exit(result.wasSuccessful() ? 0 : 1); // the game thread never ends by itself
        });
        host.start();
        host.join();
    }

    @Test
    public void play() throws Exception {
        keepStatics();
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            // Blank lines and lines starting with # are skipped.
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            try {
                // With the app closed, only wait and relaunch still apply.
                if (view == null && !a[0].matches("wait|relaunch")) {
                    System.out.println("? app closed: " + line);
                    continue;
                }
                // Commands are matched with their argument count: "tap 100 200" becomes "tap 2",
                // and a wrong count falls to the default.
                switch (a[0] + " " + (a.length - 1)) {
                    case "key 1" -> key(a[1]);
                    case "pad 1" -> key(a[1], InputDevice.SOURCE_GAMEPAD);
                    case "tap 2" -> touch(f(a[1]), f(a[2]), f(a[1]), f(a[2]), 1);
                    case "drag 4" -> touch(f(a[1]), f(a[2]), f(a[3]), f(a[4]), 8);
                    case "wait 1" -> run(Long.parseLong(a[1]));
                    case "shot 1" -> shot(a[1]);
                    case "relaunch 0" -> { close(); launch(); }
                    case "leave 0" -> leave();
                    case "return 0" -> comeBack();
                    default -> System.out.println("? " + line);
                }
            } catch (NumberFormatException e) {
                // A number that does not parse is reported like an unknown command.
                System.out.println("? " + line);
            }
            if (view != null && controller.get().isFinishing()) { // the app finished itself: Android ends it
                close();
                System.out.println("app closed");
            }
        }
        close();
    }

    private static float f(String s) { return Float.parseFloat(s); }

    /** Opens the app: the activity, then the surface of its view, as Android does. */
    void launch() {
        controller = Robolectric.buildActivity(Musashi.class).create();
        Activity activity = controller.get();
        turnAsAsked(); // the screen turns before the window shows
        // Set here so Play.run can turn the screen for this instance.
        current = this;
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        // The GameView is the first child of the content frame, where setContentView placed it.
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The surface callbacks are called by hand with the view's laid-out size: created, then
        // changed.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        ShadowLooper.idleMainLooper();
        System.out.println("started, screen " + view.getWidth() + "x" + view.getHeight());
    }

    /** Turns the screen when the app asks for the other orientation, as Android does; true if it turned. */
    boolean turnAsAsked() {
        int asked = controller.get().getRequestedOrientation(), now = controller.get().getResources().getConfiguration().orientation;
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Only a request for landscape or portrait that differs from the current configuration
        // turns the screen; any other requested value leaves it as it is.
        if (!(land && now != Configuration.ORIENTATION_LANDSCAPE
                || asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && now != Configuration.ORIENTATION_PORTRAIT)) return false;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        // Applies the new qualifiers to the running activity.
        controller.configurationChange();
        return true;
    }

    /** Closes the app and ends its process: its game thread stops and its static fields start again. */
    void close() throws Exception {
        if (view == null) return;
        controller.pause();
        // The surface is destroyed between pause and stop, the same order leave uses.
        view.surfaceDestroyed(view.getHolder());
        controller.stop().destroy();
        ShadowLooper.idleMainLooper();
        Field f = GameView.class.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread game = (Thread) f.get(view);
        f.set(view, null); // its loop runs while this is set
        // The join waits at most 2 s, so a stuck game thread does not hang the host.
        if (game != null) game.join(2000);
        run(600); // watchIdle checks Musashi.running every 500 ms
        // Statics are reset only after the game thread and watchIdle have had time to stop.
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        // A null view marks the app closed, so close does nothing and play accepts only wait and
        // relaunch.
        view = null;
    }

    /** The user leaves the app: it is paused and stopped, and its surface destroyed. */
    void leave() {
        controller.pause().stop();
        view.surfaceDestroyed(view.getHolder());
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back: the app is restarted and resumed, then its surface is created again. */
    void comeBack() {
        controller.restart().resume();
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        ShadowLooper.idleMainLooper();
    }

    /** Keeps the first values of the app's static fields, to give them back on relaunch. */
    void keepStatics() throws Exception {
        // Class files are listed from the package directory, so this needs the classes on disk as
        // files; R classes are skipped.
        for (String name : new File(Musashi.class.getResource("Musashi.class").toURI()).getParentFile().list()) {
            if (!name.endsWith(".class") || name.matches("R[.$].*")) continue;
            // Loading with initialize true runs the static initializers, so the recorded values
            // are the ones a new process starts with.
            Class<?> c = Class.forName("jp.ralrerel.musashi." + name.replace(".class", ""), true, Play.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                // Finals and synthetic fields are skipped; only fields that close can assign are
                // kept.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                statics.put(f, f.get(null));
            }
        }
    }

    void key(String name) throws InterruptedException {
        key(name, InputDevice.SOURCE_KEYBOARD);
    }

    void key(String name, int source) throws InterruptedException {
        // Names follow KeyEvent's constants without the prefix: DPAD_CENTER gives
        // KEYCODE_DPAD_CENTER.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("? key " + name);
            return;
        }
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Down and up share one down time and are sent through the decor view, so the focused
            // view receives them as if from a device of the given source.
            controller.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                    action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source));
            run(50);
        }
    }

    /** A finger down at (x1, y1), moved in steps to (x2, y2), and up; in the view's pixels. */
    void touch(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps; i++) {
            // With steps 1 a tap is just down then up; with 8 a drag is down, seven moves, then
            // up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Points are spaced evenly: dragging from 0,0 to 80,0 in 8 steps puts step 4 at 40.
            float x = i == 0 ? x1 : x1 + (x2 - x1) * i / steps, y = i == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            int[] at = new int[2];
            // Event coordinates at the decor view are window-relative, so the view's offset in the
            // window is added.
            view.getLocationInWindow(at);
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            // The wait before the up event is 50 ms; the others are 30 ms.
            run(i == steps - 1 ? 50 : 30);
        }
    }

    /**
     * Lets time pass: the game thread runs, and the main looper runs what is posted to it. When
     * the app asks for the other orientation, the screen turns and its surface changes size.
     */
    static void run(long ms) throws InterruptedException {
        long last = System.nanoTime(), end = last + ms * 1_000_000;
        // Real elapsed time is fed to the main looper in slices of at most 10 ms, so posted work
        // runs roughly when due while the game thread runs in real time alongside.
        for (long t = last; ; last = t) {
            t = System.nanoTime();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofNanos(t - last));
            Play app = current;
            // Each slice checks for an orientation request and gives the view the new display size
            // through surfaceChanged.
            if (app != null && app.view != null && app.turnAsAsked()) {
                DisplayMetrics m = app.view.getResources().getDisplayMetrics();
                app.view.surfaceChanged(app.view.getHolder(), PixelFormat.RGBX_8888, m.widthPixels, m.heightPixels);
            }
            // The loop body runs at least once, so run(0) still idles the looper and checks the
            // orientation.
            if (t >= end) break;
            Thread.sleep(Math.min(10, (end - t) / 1_000_000 + 1));
        }
    }

    /** Saves what the screen shows: as GameEngine.post does, the back buffer drawn on the view's surface. */
    private void shot(String file) throws Exception {
        Field f = GameView.class.getDeclaredField("backBuffer");
        f.setAccessible(true);
        Sprite screen = (Sprite) f.get(view);
        // The image is as big as the view and black wherever the back buffer does not reach.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.BLACK);
        GameEngine engine = GameView.display;
        for (int i = 0; screen != null; i++) { // the screen shows whole frames: wait up to 1 s for one
            // Holding the engine's monitor keeps its synchronized drawing out while the buffer is
            // copied; without an engine, this instance is locked instead.
            synchronized (engine != null ? engine : this) {
                // Copies once no frame or lock is open, or after 100 tries of 10 ms regardless.
                if (engine == null || !engine.isDrawing() || i == 100) {
                    new Canvas(shown).drawBitmap(screen.bitmap, 0, 0, null);
                    break;
                }
            }
            run(10);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + " saved" + (screen == null ? " (nothing drawn yet)" : ""));
    }
}
