package app.util;

import android.os.Handler;

/**
 * Runs tick on the handler, at once and then every interval while it returns true, at most the
 * given number of times; finish runs once after the last tick, also when a tick throws.
 */
public abstract class RepeatingTask implements Runnable {
    private final Handler handler;
    private final int times;
    private final long intervalMs;
    private int count = 0;

    public RepeatingTask(Handler handler, int times, long intervalMs) {
        this.handler = handler;
        this.times = times;
        this.intervalMs = intervalMs;
    }

    /** count is 0 for the first run; true asks for another run. */
    protected abstract boolean tick(int count);

    protected void finish() {
    }

    public void start() {
        handler.post(this);
    }

    @Override
    public void run() {
        boolean again = false;
        try {
            again = tick(count++) && count < times;
        } catch (Throwable e) {
            Logger.error(e);
        }
        if (again) handler.postDelayed(this, intervalMs);
        else finish();
    }
}
