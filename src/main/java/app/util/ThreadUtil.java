package app.util;

/**
 * Runs work off the calling thread.
 */
public class ThreadUtil {
    /** Starts r on a new background thread. */
    public static void run(Runnable r) {
        new Thread(r).start();
    }
}
