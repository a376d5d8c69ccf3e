package app.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Screen brightness bounds and the current value (Settings.System.SCREEN_BRIGHTNESS, 0 to 255).
 */
public class LevelHelper {
    public static final int MAX_BRIGHTNESS = 255;
    public static final int MIN_BRIGHTNESS = 1;

    /** The current brightness, or -1 when it cannot be read. */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }
}
