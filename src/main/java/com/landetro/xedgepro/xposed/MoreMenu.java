/*
 * Handles picks from the more menu by matching the picked icon's resource ID. Screenshot items
 * hide the bar, store code 1 or 2 in pendingAction and post the bar itself as a Runnable, whose
 * run() passes that code to onAction. The gesture item toggles continuous mode, reports it to the
 * toolbar and swaps its own icon. The close item calls onClose.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.landetro.xedgepro.R;

import app.util.Logger;

class MoreMenu extends PainterToolbar.ButtonPanel {
    final MoreButton button;

    MoreMenu(MoreButton button, Context context, Drawable[] more) {
        button.bar.getToolbar().super(context, more);
        this.button = button;
    }

    @Override protected void onItemSelected(PainterToolbar.IconButton menu, int index) {
        try {
            this.setVisibility(INVISIBLE);

            Runnable action = null;
            // The panel built its buttons from the drawables in menuIcons order, so
            // menuIcons[index] is the resource of the picked item.
            switch (button.menuIcons[index]) {
                case R.drawable.ic_screenshot:
                    button.bar.hide();
                    action = button.bar;
                    // Dropping any run still queued from an earlier pick means two quick picks
                    // lead to a single action that uses the latest code.
                    removeCallbacks(button.bar);
                    button.bar.pendingAction = 1;
                    break;
                case R.drawable.ic_screenshot_selected_region:
                    button.bar.hide();
                    action = button.bar;
                    removeCallbacks(button.bar);
                    button.bar.pendingAction = 2;
                    break;
                case R.drawable.ic_painter_continue_gesture:
                    button.continuous = !button.continuous;
                    button.bar.getToolbar().onContinuousChanged(button.continuous);
                    // Shows the pause icon while continuous mode is on and the continue icon when
                    // it is off, with the same tint as the other menu icons.
                    Drawable icon = button.bar.getToolbar().resources.getDrawable(button.continuous ? R.drawable.ic_painter_pause_gesture : R.drawable.ic_painter_continue_gesture);
                    if (icon != null) icon.setColorFilter(button.bar.getToolbar().activeFilter);
                    menu.icon.setImageDrawable(icon);
                    break;
                case R.drawable.ic_painter_close:
                    button.bar.getToolbar().onClose();
                    break;
            }
            // let the bar disappear before the screenshot is taken
            if (action != null) postDelayed(action, 500);
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }
}
