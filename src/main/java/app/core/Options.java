package app.core;

import com.landetro.xedgepro.R;

/**
 * Label and flag tables of the settings screens.
 */
public class Options {
    /**
     * Game mode: the edges whose gestures are ignored and the keys that are intercepted, each
     * label beside the boolean setting key that holds it.
     */
    public interface EdgeOptions {
        int[] ignoreLabelIds = { R.string.edge_left, R.string.edge_right, R.string.edge_top, R.string.edge_bottom };
        int[] ignoreFlags = { 12, 13, 14, 15 };
        int[] interceptLabelIds = { R.string.key_back, R.string.key_home, R.string.key_recent_apps, R.string.key_menu,
                R.string.key_volume_up, R.string.key_volume_down };
        int[] interceptFlags = { 16, 17, 18, 19, 20, 21 };
    }
}
