/*
 * The tick runnable recomputes the time left from endAt on elapsedRealtime at every run, so late
 * callbacks do not add drift. pause saves what is left and resume restarts from it. start cancels
 * any earlier run first.
 */
package ly.persona.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A pausable countdown on the main thread: onTick about every second with the time left, then
 * onFinish once the duration has run out.
 */
public abstract class CountdownListener {

    private static final long TICK_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long duration;
    private long remaining;
    private long endAt;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endAt - SystemClock.elapsedRealtime();
            if (left <= 0) {
                onFinish();
                return;
            }
            onTick(left);
            // The delay is capped by the time left. With 2500 ms left, ticks come at 2500, 1500
            // and 500, and onFinish follows 500 ms later.
            handler.postDelayed(this, Math.min(TICK_MILLIS, left));
        }
    };

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void setDuration(long millis) {
        duration = millis;
    }

    public void start() {
        cancel();
        run(duration);
    }

    public void pause() {
        if (!paused) {
            handler.removeCallbacks(tick);
            // Clamped at 0, so resuming after the end finishes on the first run.
            remaining = Math.max(0, endAt - SystemClock.elapsedRealtime());
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            run(remaining);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        // Clearing paused makes a later resume do nothing.
        paused = false;
    }

    private void run(long millis) {
        endAt = SystemClock.elapsedRealtime() + millis;
        handler.post(tick);
    }
}
