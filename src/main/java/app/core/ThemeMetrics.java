package app.core;

import editor.decor.ScreenMetrics;

/**
 * Drops the sizes cached for the current display, so they are measured again (after a
 * configuration or settings change).
 */
public class ThemeMetrics {
    public static void refresh() {
        ScreenMetrics.clearCache();
    }
}
