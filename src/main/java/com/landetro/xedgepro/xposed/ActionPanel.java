/*
 * Builds the whole panel in the constructor: the frame holds a scroll view with the grid, coloured
 * from setting 25 and placed by gravity. The frame and every item close overlay 23; an item then
 * hands its action to the host.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.Action;

import editor.decor.ScreenMetrics;
import editor.decor.UiUtils;

import java.util.List;

/**
 * The view of the pie, side bar, panels and drawers (window 23): the items' icons and titles in a
 * grid on the bar colour, placed by gravity. Choosing an item closes the panel and performs its
 * action; a tap beside the grid closes it.
 */
class ActionPanel extends OverlayManager.OverlayFrame {
    static final int OVERLAY_ID = 23;

    ActionPanel(PhoneWindowHook host, List<Action> items, int columns, int gravity) {
        super(host.getContext());
        Context context = getContext();
        Context appContext = HookBase.getAppContext(context);
        ScreenMetrics sm = ScreenMetrics.from(context);
        // OR-ing in 0xff000000 makes the colour fully opaque whatever alpha the setting holds; the
        // second argument is the default passed to getInt.
        int color = 0xff000000 | host.getSettings().getInt(25, -16764873);
        setOnClickListener(v -> OverlayManager.getInstance().hide(OVERLAY_ID));

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        grid.setPadding(sm.padding, sm.padding, sm.padding, sm.padding);
        for (Action action : items) {
            TextView item = new TextView(context);
            item.setText(action.getTitle(appContext));
            // Text is white on a dark bar colour and black on a light one.
            item.setTextColor(UiUtils.isDarkColor(color) ? 0xffffffff : 0xff000000);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm.textSize * 0.75f);
            item.setGravity(Gravity.CENTER);
            item.setMaxLines(2);
            Drawable icon = action.getIcon(appContext);
            if (icon != null) {
                // setCompoundDrawables uses the drawable's own bounds, so they are set to an
                // iconSize square; the icon sits above the title.
                icon.setBounds(0, 0, sm.iconSize, sm.iconSize);
                item.setCompoundDrawables(null, icon, null, null);
            }
            item.setBackground(UiUtils.createSelectorDrawable());
            item.setOnClickListener(v -> {
                OverlayManager.getInstance().hide(OVERLAY_ID);
                host.performAction(action);
            });
            // Each cell is a square of one and a half item heights, multiplied before dividing:
            // itemHeight 97 gives 291 / 2 = 145 px.
            grid.addView(item, new GridLayout.LayoutParams(new FrameLayout.LayoutParams(sm.itemHeight * 3 / 2, sm.itemHeight * 3 / 2)));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(color);
        scroll.addView(grid);
        addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
    }
}
