package app.util;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * The log of the app and of the module (android.util.Log under one tag). The last lines are
 * also kept in memory for the logs screen.
 */
public class Logger {
    private static final String TAG = "XEdge";
    private static final int MAX_LINES = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private static synchronized void keep(String line) {
        if (lines.size() >= MAX_LINES) lines.removeFirst();
        lines.addLast(line);
    }

    /** The lines kept so far, one per line. */
    public static synchronized String getLogs() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) sb.append(line).append('\n');
        return sb.toString();
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
        keep(String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
        keep("W: " + msg);
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
        keep("E: " + t);
    }

    public static void logIntent(Intent intent) {
        Log.i(TAG, intent + " extras: " + intent.getExtras());
    }

    /** Marks the start of a new section (a new process start) in the log. */
    public static void startSection() {
        Log.i(TAG, "----------------------------------------");
    }
}
