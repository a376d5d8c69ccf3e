package com.landetro.xedgepro.xposed;

import android.content.ContentResolver;

// 屏幕亮度滑块
class BrightnessSlider extends PhoneWindowHook.SwipeGestureTracker {
    final PhoneWindowHook outer;
    final ContentResolver resolver;
    final BrightnessController controller;

    BrightnessSlider(PhoneWindowHook outer, CharSequence tip) {
        outer.super(tip);
        this.outer = outer;

        resolver = outer.context.getContentResolver();
        controller = BrightnessController.getInstance(outer.context, true);
    }

    @Override
    protected int getMax() {
        // When option 34 is not marked unsupported, reading the range also forces manual
        // brightness mode. The range always comes from the controller.
        if (!outer.settings.getBoolean(34)) {
            final String BRIGHTNESS_MODE = "screen_brightness_mode";
            final int MODE_MANUAL = 0;

            int mode = SettingsHelper.SystemSettings.getInt(resolver, BRIGHTNESS_MODE, MODE_MANUAL);

            if (mode != MODE_MANUAL) {
                // 先关闭自动亮度模式使得手动调节可用
                SettingsHelper.SystemSettings.putInt(resolver, BRIGHTNESS_MODE, MODE_MANUAL);
            }
        }

        return controller.getMaxLevel();
    }

    @Override
    protected void onValueChanged(int value) {
        // 设置亮度
        controller.setBrightnessLevel(outer.context, value);
    }
}
