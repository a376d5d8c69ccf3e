package com.landetro.xedgepro.xposed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds everything needed to show the confirm overlay for one clipboard list entry. All values are
 * fixed at construction.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ClipboardHook host;
    public final int position;
    public final FrameLayout layout;
    public final Drawable icon;
    public final int style;
    public final ClipboardHook.ClipListView info;
    public final int flags;

    public ItemClickListener(ClipboardHook host, int position, FrameLayout layout, Drawable icon, int style, ClipboardHook.ClipListView info, int flags) {
        this.host = host;
        this.position = position;
        this.layout = layout;
        this.icon = icon;
        this.style = style;
        this.info = info;
        this.flags = flags;
    }

    @Override
    public final void onClick(View notificationTextView) {
        // The clicked view is passed through as the last argument.
        ClipboardHook.showConfirmOverlayFor(host, position, layout, icon, style, info, flags, notificationTextView);
    }
}
