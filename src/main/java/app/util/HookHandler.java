package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The shared Handler of the process, on the main looper.
 */
public class HookHandler {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
