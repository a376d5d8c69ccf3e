/*
 * Opens the painter bar's extra-actions menu. A click first hides the shape and colour popups. The
 * first click then builds a MoreMenu from the tinted menu icons, adds it to the toolbar and stores
 * it in the bar's morePopup field, and later clicks only toggle that menu's visibility.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.landetro.xedgepro.R;

import app.util.Logger;

class MoreButton extends PainterToolbar.IconButton {
    final PainterToolbar.PainterBar bar;
    final PainterToolbar toolbar;
    /**
     * On API 24 and up the list has four entries, including the selected-region screenshot, and
     * below it has three. MoreMenu matches picks against these resource IDs by index, so this
     * order is the menu order.
     */
    final int[] menuIcons = (Build.VERSION.SDK_INT >= 24) ?
            new int[]{R.drawable.ic_screenshot,
                    R.drawable.ic_screenshot_selected_region,
                    R.drawable.ic_painter_continue_gesture,
                    R.drawable.ic_painter_close}
            :
            new int[]{R.drawable.ic_screenshot,
                    R.drawable.ic_painter_continue_gesture,
                    R.drawable.ic_painter_close};
    /**
     * Continuous gesture mode starts off and is flipped by MoreMenu each time its continue-gesture
     * item is picked.
     */
    boolean continuous = false;

    MoreButton(PainterToolbar.PainterBar bar, Context context, Drawable iconDrawable, PainterToolbar toolbar) {
        toolbar.super(context, iconDrawable);
        this.bar = bar;
        this.toolbar = toolbar;
    }

    @Override public void onClick(View view) {
        try {
            if (bar.shapePopup != null) bar.shapePopup.setVisibility(INVISIBLE);
            if (bar.colorPopup != null) bar.colorPopup.setVisibility(INVISIBLE);

            // The popup is created and attached only once, so later clicks reuse the same view and
            // keep any icon it swapped.
            if (bar.morePopup == null) {
                int n = menuIcons.length;
                final Drawable[] more = new Drawable[n];
                for (int i = 0; i < n; ++i) {
                    Drawable ico = bar.getToolbar().resources.getDrawable(menuIcons[i]);
                    if (ico != null) ico.setColorFilter(bar.getToolbar().activeFilter);
                    more[i] = ico;
                }

                bar.morePopup = new MoreMenu(this, view.getContext(), more);
                bar.getToolbar().addView(bar.morePopup, bar.getToolbar().morePopupParams);
            } else
                bar.morePopup.toggleVisibility();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }
}
