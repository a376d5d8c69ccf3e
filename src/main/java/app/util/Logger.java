package app.util;

import android.content.Intent;
import android.util.Log;

/**
 * The log of the app and of the module (android.util.Log under one tag).
 */
public class Logger {
    private static final String TAG = "XEdge";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logIntent(Intent intent) {
        Log.i(TAG, intent + " extras: " + intent.getExtras());
    }

    /** Marks the start of a new section (a new process start) in the log. */
    public static void startSection() {
        Log.i(TAG, "----------------------------------------");
    }
}
