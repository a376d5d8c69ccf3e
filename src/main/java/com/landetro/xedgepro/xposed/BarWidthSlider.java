package com.landetro.xedgepro.xposed;

// 条带宽度滑块: 1 为下限
class BarWidthSlider extends PhoneWindowHook.SwipeGestureTracker {
    final PhoneWindowHook outer;

    BarWidthSlider(PhoneWindowHook outer, CharSequence tip) {
        outer.super(tip);
        this.outer = outer;
    }

    @Override
    protected int getMax() {
        return 14;
    }

    @Override
    protected void onValueChanged(int value) {
        // Slider 0..14 maps to width levels 1..15; the clamp matters only for negative values.
        int widthLevel = value + 1;

        if (widthLevel < 1) widthLevel = 1;

        outer.settings.setBarWidth(outer.context, widthLevel);
        // Repaints the panel with the current bar color.
        if (outer.panelView != null) outer.panelView.setBackgroundColor(outer.settings.getBarColor());
    }
}
