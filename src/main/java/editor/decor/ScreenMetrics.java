/*
 * Builds three cached sets of pixel sizes, each from fixed dp values times the display density
 * times a scale of 1, 1.25 or 0.85. Each getter creates its set on the first call and returns that
 * same instance afterwards, under the class lock. The sets keep the density and display size read
 * on that first call until clearCache drops all three, so the next call builds them again.
 */
package editor.decor;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * A set of sizes in pixels for rows, icons, text and spacing, scaled from dp by the display
 * density. Main is the default set, large and small are the same scaled up and down.
 */
public class ScreenMetrics {
    public final int textSize;
    public final int padding;
    public final int spacing;
    public final int margin;
    public final int buttonSize;
    public final int rowHeight;
    public final int iconSize;
    public final int itemHeight;
    public final int buttonUnit;
    public final int smallUnit;
    public final int width;
    public final int bottomInset;

    private ScreenMetrics(Context context, float scale) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float unit = dm.density * scale;
        // Text size is kept at least 1 px. For example, density 2 at scale 1.25 gives a unit of
        // 2.5, so textSize 40, padding 30 and rowHeight 140.
        textSize = Math.max(1, Math.round(16 * unit));
        padding = Math.round(12 * unit);
        spacing = Math.round(8 * unit);
        margin = Math.round(16 * unit);
        buttonSize = Math.round(48 * unit);
        rowHeight = Math.round(56 * unit);
        iconSize = Math.round(40 * unit);
        itemHeight = Math.round(64 * unit);
        buttonUnit = Math.round(48 * unit);
        smallUnit = Math.round(32 * unit);
        // The shorter display side, so the value does not depend on the orientation at build time.
        width = Math.min(dm.widthPixels, dm.heightPixels);
        // The framework's navigation bar height is looked up by name; an id of 0 means there is
        // none, and the inset is then 0.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        bottomInset = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static ScreenMetrics main, large, small;

    public static synchronized ScreenMetrics from(Context context) {
        // The context is only read when the set is built; later calls ignore it.
        return main != null ? main : (main = new ScreenMetrics(context, 1f));
    }

    public static synchronized ScreenMetrics getLarge(Context context) {
        return large != null ? large : (large = new ScreenMetrics(context, 1.25f));
    }

    public static synchronized ScreenMetrics getSmall(Context context) {
        return small != null ? small : (small = new ScreenMetrics(context, 0.85f));
    }

    public static synchronized void clearCache() {
        main = large = small = null;
    }
}
