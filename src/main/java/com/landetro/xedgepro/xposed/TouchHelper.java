package com.landetro.xedgepro.xposed;

import android.view.View;

/** Decides whether a point is worth an accessibility query. */
class TouchHelper {
    /** False on the module's own overlays (the window found at the point), which hold nothing to look up. */
    static boolean shouldQuery(View overlay) {
        return overlay == null;
    }
}
