package app.core;

import com.landetro.xedgepro.R;

/**
 * Label tables of the settings.
 */
public class Settings {
    /** The labels of the gesture pointer modes 0 (off) to 4. */
    public interface LabelIds {
        int[] labelIds = { R.string.pointer_mode_off, R.string.pointer_mode_1, R.string.pointer_mode_2,
                R.string.pointer_mode_3, R.string.pointer_mode_4 };
    }
}
