package app.widget;

import android.os.Bundle;

import app.ui.SeekBarBuilder;

import java.util.Locale;

/**
 * A length slider from 0 to a maximum in inches, in steps of 0.01 inch. OK sends the length as
 * the float "result_inch"; dismissing sends nothing.
 */
public class SliderBuilder extends SeekBarBuilder {
    public SliderBuilder withInch(CharSequence title, float value, float maxInch) {
        // Positions are hundredths of an inch; SeekBarBuilder keeps the start within 0..max.
        withRange(title, null, 0, Math.round(value * 100), Math.round(maxInch * 100));
        return this;
    }

    @Override
    protected String formatLabel(int hundredths) {
        float inch = hundredths / 100f;
        return String.format(Locale.ENGLISH, "%.2f inch, %.2f mm.", inch, inch * 25.4f);
    }

    @Override
    protected void sendValue(int hundredths) {
        Bundle bundle = new Bundle(1);
        bundle.putFloat("result_inch", hundredths / 100f);
        sendResultToParent(bundle);
    }
}
