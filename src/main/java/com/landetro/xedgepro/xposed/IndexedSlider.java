package com.landetro.xedgepro.xposed;

// 索引滑块: 按索引读写 store
class IndexedSlider extends PhoneWindowHook.SwipeGestureTracker {
    final PhoneWindowHook outer;
    final int index;

    IndexedSlider(PhoneWindowHook outer, CharSequence tip, int index) {
        outer.super(tip);
        this.outer = outer;
        this.index = index;
    }

    @Override
    protected int getMax() {
        // The range and the written value both use the same store slot at index.
        return outer.audio.getStreamMaxVolume(index);
    }

    @Override
    protected void onValueChanged(int value) {
        outer.audio.setStreamVolume(index, value, 0);
    }
}
