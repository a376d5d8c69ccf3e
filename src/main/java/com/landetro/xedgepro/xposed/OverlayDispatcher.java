/*
 * Shows, feeds and removes a GestureCanvasView overlay, doing each view operation on the given
 * handler's thread by posting. The track flag picks both the colour and the OverlayManager slot,
 * so track and non-track dispatchers use separate slots. Posts run in order, so events posted
 * after showOverlay draw on the attached view, and events that land after hideOverlay are dropped
 * because overlay is null.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.os.Handler;

import editor.decor.GestureCanvasView;
import editor.decor.TouchEventData;

class OverlayDispatcher {
    private final Context context;
    private final Handler handler;
    /**
     * Read and written only inside posted runnables, that is, on the handler's thread.
     */
    private GestureCanvasView overlay = null;

    private final int overlayColor, overlayType;

    OverlayDispatcher(final Context context, final Handler handler, final boolean track) {
        this.context = context;
        this.handler = handler;
        overlayColor = track ? 0xff0097a7 : 0xffffa000;
        overlayType = track ? 3 : 4;
    }

    private void detachOverlay() {
        OverlayManager.getInstance().removeOverlay(overlayType);
        overlay = null;
    }

    private void drawEvent(final TouchEventData event) {
        if (overlay != null) overlay.addEvent(event);
    }

    public void postEvent(final TouchEventData event) {
        handler.post(() -> drawEvent(event));
    }

    public void hideOverlay() {
        handler.post(this::detachOverlay);
    }

    private void attachOverlay() {
        // A second showOverlay while already attached does nothing, so at most one view is added
        // per dispatcher.
        if (overlay != null) return;
        overlay = new GestureCanvasView(context, overlayColor);
        overlay.setOffset(1, 0, false);
        OverlayManager.getInstance().addOverlay(overlay, overlayType);
    }

    public void showOverlay() {
        handler.post(this::attachOverlay);
    }
}
