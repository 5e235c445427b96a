package juz.amma.lengkap.juz.amma.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second until stopped (the paused-time blink).
 */
public class BlinkTask {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTask(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
