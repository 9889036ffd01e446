package jp.ralrerel.musashi;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private boolean active;
    private int boardBase;
    Button gameSequence;
    Button renderer;
    private int drawBase;
    private boolean endMode;
    private long lastAcceptedTime;
    private int gameState;
    private Thread gameThread;
    private boolean[] keyStates;
    int[] keyMap;
    private int[] cellX;
    private int[] cellWidth;
    private int[] cellHeight;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceCreated is called!");
        // Only the first call sets up the surface and starts the loop thread; later calls, as when
        // the surface is created again, keep the running thread and only call display.u().
        if (gameThread == null) {
            setupSurface(getWidth(), getHeight());
            // The game loop runs on its own thread with a 1 MiB stack
            gameThread = new Thread(new ThreadGroup("main"), this, "name", (long) 1024 * 1024);
            gameThread.start();
        } else {
            display.u();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceDestroyed is called!");
    }

    public void processFrame() {
        if (keyStates [0]) {
            display.A(3);
            // At gameState -4 this returns early, skipping resetGame2, resetBoard and the
            // boardBase and endMode updates.
            if (gameState == -4) {
                return;
            }
            resetGame2();
        }
        resetBoard();
        boardBase = 0;
        endMode = gameState != -4 && active;
    }

    public void releaseLayers() {
        // Either layer may be null; releaseSound still runs.
        if (gameSequence != null) {
            gameSequence.f();
        }
        if (renderer != null) {
            renderer.f();
        }
        releaseSound();
    }

}
