/*
 * Forwards each click to ClipboardHook.showConfirmOverlayFor, passing the seven construction
 * values in constructor order and the clicked view last, so one instance can serve any view it is
 * set on.
 */
package com.landetro.xedgepro.xposed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds everything needed to show the confirm overlay of the clipboard list's clear button. All
 * values are fixed at construction.
 */
public final class ItemClickListener implements View.OnClickListener {
    /**
     * The fields are public and final, so callers can read them but not replace them after
     * construction.
     */
    public final ClipboardHook host;
    public final int bgColor;
    public final FrameLayout parent;
    public final Drawable icon;
    public final int fgColor;
    public final ClipboardHook.ClipListView list;
    public final int toolSize;

    public ItemClickListener(ClipboardHook host, int bgColor, FrameLayout parent, Drawable icon, int fgColor, ClipboardHook.ClipListView list, int toolSize) {
        this.host = host;
        this.bgColor = bgColor;
        this.parent = parent;
        this.icon = icon;
        this.fgColor = fgColor;
        this.list = list;
        this.toolSize = toolSize;
    }

    @Override
    public final void onClick(View view) {
        ClipboardHook.showConfirmOverlayFor(host, bgColor, parent, icon, fgColor, list, toolSize, view);
    }
}
