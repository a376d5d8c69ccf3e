package app.core;

import android.content.Context;

/**
 * The colour the app draws gesture pointers and traces with, taken from the settings (16, the
 * gesture pointer colour) when they are loaded or reloaded.
 */
public class ColorUtils {
    public static int pointerColor = -14509620;

    public static void applySettings(SettingsStore settings, Context context) {
        pointerColor = settings.getInt(16, -14509620);
    }
}
