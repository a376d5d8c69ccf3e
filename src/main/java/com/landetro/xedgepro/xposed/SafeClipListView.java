package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

// 粘贴板列表的 TouchGuard 包装
class SafeClipListView extends ClipboardHook.ClipListView {
    final ClipboardHook outer;
    final TouchGuard guard;

    SafeClipListView(ClipboardHook outer, Context context, Drawable editIcon
            , Drawable pinIcon, Drawable unpinIcon, int toolSize, int barColor
            , TouchGuard guard) {
        // The qualified super call binds the inner ClipListView to outer.
        outer.super(context, editIcon, pinIcon, unpinIcon, toolSize, barColor);
        this.outer = outer;
        this.guard = guard;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While blocked, events are consumed unprocessed. A throw from the list is reported and
        // the event still counts as handled.
        if (guard.isBlocked()) return true;
        try {
            return super.onTouchEvent(event);
        } catch (Throwable t) {
            guard.report(t);
            return true;
        }
    }
}
