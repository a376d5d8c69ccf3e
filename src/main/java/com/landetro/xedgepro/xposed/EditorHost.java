package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.view.View;

/**
 * The window of the floating text editor in the system process (overlay id 21), which takes the
 * keyboard.
 */
public class EditorHost {
    private final Context context;

    EditorHost(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void showWindow(View view) {
        OverlayManager.getInstance().showFocusable(view, 21);
    }

    public void hideWindow() {
        OverlayManager.getInstance().hide(21);
    }
}
