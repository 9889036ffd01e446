/*
 * A base for tests that run the real app under Robolectric through Play and read or write
 * GameView's private fields by reflection. Each test launches afresh after recording the first
 * static values. It is closed afterwards, so the next test starts clean.
 */
package jp.ralrerel.musashi;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the start command does (Play) and reads the game's state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    final Play app = new Play();

    @Before
    public void start() throws Exception {
        // Recorded before launch, so close can reset the statics to their first values.
        app.keepStatics();
        app.launch();
        Play.run(2500);
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    void keys(String... names) throws Exception {
        for (String name : names) {
            app.key(name);
            // Each key gets 150 ms for the game to react.
            Play.run(150);
        }
    }

    void tap(float x, float y) throws Exception {
        app.touch(x, y, x, y, 1);
        Play.run(150);
    }

    /** The colour shown at the point (x, y) of the layout (240 x 368 in portrait). */
    int pixel(float x, float y) throws Exception {
        float scale = (float) get("andScale");
        // Layout points are scaled, then offset. At scale 1.277 the point 10,10 lands at 12 plus
        // the origin, after truncation.
        return ((Sprite) get("backBuffer")).bitmap.getPixel((int) (x * scale) + (int) get("andOrigX"), (int) (y * scale) + (int) get("andOrigY"));
    }

    Object get(String name) throws Exception {
        return field(name).get(app.view);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(app.view, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
