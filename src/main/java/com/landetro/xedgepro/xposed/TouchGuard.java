package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.view.View;

import app.util.Logger;

/**
 * Keeps a failing overlay list from taking the system process down: a throw while handling a touch
 * is logged, the overlay closes and its view takes no more touches.
 */
class TouchGuard {
    private final int overlayId;
    private View view;
    private boolean blocked;

    TouchGuard(Context context, int overlayId) {
        this.overlayId = overlayId;
    }

    void attach(View view) {
        this.view = view;
    }

    boolean isBlocked() {
        return blocked;
    }

    void report(Throwable t) {
        Logger.error(t);
        blocked = true;
        view.post(() -> OverlayManager.getInstance().hide(overlayId));
    }
}
