package com.landetro.xedgepro.xposed;

// 步进滑块: 按值的变化量逐步调用 sendDpadKey
class StepSlider extends PhoneWindowHook.SwipeGestureTracker {
    final PhoneWindowHook outer;
    int startValue = -1;
    int lastStep = 0;

    StepSlider(PhoneWindowHook outer, CharSequence tip) {
        outer.super(tip);
        this.outer = outer;
    }

    @Override
    protected int getMax() {
        return 32;
    }

    @Override
    protected void onValueChanged(int value) {
        // The first value becomes the origin. Each later value sends one D-pad key per unit moved,
        // e.g. 5 → 8 → 6 sends three keys with false, then two with true.
        if (startValue == -1) startValue = value;

        int step = value - startValue;

        if (step != lastStep) {
            int count = step < lastStep ? lastStep - step : step - lastStep;

            for (int i = 0; i < count; i++) outer.sendDpadKey(step < lastStep);

            lastStep = step;
        }
    }
}
