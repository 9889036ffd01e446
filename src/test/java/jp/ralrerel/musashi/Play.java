package jp.ralrerel.musashi;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as a user would, with Robolectric as its host, and turns the lines of standard
 * input into what Android delivers (see README.md). Not a test: main() runs it through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    private ActivityController<Musashi> controller;
    private GameView view;
    private final Map<Field, Object> statics = new HashMap<>();

    public static void main(String[] args) throws InterruptedException {
        // As on Android, an exception that no thread of the app catches ends it.
        ThreadGroup app = new ThreadGroup("app") {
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
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            try {
                switch (a[0] + " " + (a.length - 1)) {
                    case "key 1" -> key(a[1]);
                    case "tap 2" -> touch(f(a[1]), f(a[2]), f(a[1]), f(a[2]), 1);
                    case "drag 4" -> touch(f(a[1]), f(a[2]), f(a[3]), f(a[4]), 8);
                    case "wait 1" -> run(Long.parseLong(a[1]));
                    case "shot 1" -> shot(a[1]);
                    case "relaunch 0" -> { close(); launch(); }
                    default -> System.out.println("? " + line);
                }
            } catch (NumberFormatException e) {
                System.out.println("? " + line);
            }
        }
        close();
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /** Opens the app: the activity, then the surface of its view, as Android does. */
    private void launch() {
        controller = Robolectric.buildActivity(Musashi.class).create();
        Activity activity = controller.get();
        // The screen turns to the orientation that onCreate asked for before the window shows.
        int asked = activity.getRequestedOrientation();
        int now = activity.getResources().getConfiguration().orientation;
        if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && now != Configuration.ORIENTATION_LANDSCAPE
                || asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && now != Configuration.ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers(asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
            controller.configurationChange();
        }
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), android.graphics.PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        ShadowLooper.idleMainLooper();
        System.out.println("started, screen " + view.getWidth() + "x" + view.getHeight());
    }

    /** Closes the app and ends its process: its threads stop and its static fields start again. */
    private void close() throws Exception {
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Field f = GameView.class.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread game = (Thread) f.get(view);
        f.set(view, null); // its loop runs while this is set
        if (game != null) game.join(2000);
        run(600); // the idle watcher checks Musashi.running every 500 ms
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
    }

    /** Keeps the first values of the app's static fields, to give them back on relaunch. */
    private void keepStatics() throws Exception {
        File dir = new File(Musashi.class.getResource("Musashi.class").toURI()).getParentFile();
        for (String name : dir.list()) {
            if (!name.endsWith(".class") || name.startsWith("R.") || name.startsWith("R$")) continue;
            Class<?> c = Class.forName("jp.ralrerel.musashi." + name.replace(".class", ""), true, Play.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                statics.put(f, f.get(null));
            }
        }
    }

    private void key(String name) throws InterruptedException {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("? key " + name);
            return;
        }
        View decor = controller.get().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        run(50);
        decor.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        run(50);
    }

    /** A finger down at (x1, y1), moved in steps to (x2, y2), and up; in the view's pixels. */
    private void touch(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i < steps; i++) {
            run(30);
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        run(50);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        run(50);
    }

    private void touch(long down, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets time pass: the game thread runs, and the main looper runs what is posted to it. */
    private static void run(long ms) throws InterruptedException {
        long last = System.nanoTime(), end = last + ms * 1_000_000;
        while (true) {
            long t = System.nanoTime();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofNanos(t - last));
            last = t;
            if (t >= end) break;
            Thread.sleep(Math.min(10, (end - t) / 1_000_000 + 1));
        }
    }

    private void shot(String file) throws Exception {
        Field f = GameView.class.getDeclaredField("backBuffer");
        f.setAccessible(true);
        Sprite screen = (Sprite) f.get(view);
        if (screen == null) {
            System.out.println("shot " + file + ": no screen yet");
            return;
        }
        Bitmap copy = null;
        GameEngine engine = GameView.display;
        for (int i = 0; copy == null; i++) { // the screen shows whole frames: wait up to 1 s for one
            synchronized (engine != null ? engine : this) {
                if (engine == null || !engine.isDrawing() || i == 100) copy = screen.bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (copy == null) run(10);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + " saved");
    }
}
