/*
 * Repeats its task through a runnable that reposts itself on the main looper. The first run comes
 * one interval after start().
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending run first keeps a second start() from doubling the rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL);
    }

    public void stop() {
        // Stops further runs; stop() before start() does nothing.
        handler.removeCallbacks(repeat);
    }
}
