package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.ElemActivity;

import java.util.Locale;

/**
 * A length slider from 0 to a maximum in inches, in steps of 0.01 inch. OK sends the length as
 * the float "result_inch"; dismissing sends nothing.
 */
public class SliderBuilder extends ElemActivity.ElemDialog {
    public SliderBuilder withInch(CharSequence title, float value, float maxInch) {
        getExtras().putCharSequence("title", title);
        getExtras().putInt("max", Math.round(maxInch * 100));
        getExtras().putInt("value", Math.max(0, Math.min(Math.round(maxInch * 100), Math.round(value * 100))));
        return this;
    }

    private static String format(int hundredths) {
        float inch = hundredths / 100f;
        return String.format(Locale.ENGLISH, "%.2f inch, %.2f mm.", inch, inch * 25.4f);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        TextView label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setText(format(args.getInt("value")));
        SeekBar bar = new SeekBar(getActivity());
        bar.setMax(args.getInt("max"));
        bar.setProgress(args.getInt("value"));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                args.putInt("value", progress);
                label.setText(format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getMainSizes().padding;
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(label);
        layout.addView(bar);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Bundle bundle = new Bundle(1);
                    bundle.putFloat("result_inch", args.getInt("value") / 100f);
                    sendResultToParent(bundle);
                })
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
