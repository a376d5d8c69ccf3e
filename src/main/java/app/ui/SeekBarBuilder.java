/*
 * Slider dialog over an integer range: withStepRange stores the title, message, bounds, a clamped
 * start and a step. onCreateDialog maps the range onto a zero-based SeekBar with a label above it,
 * and each move updates the stored value and the label. OK hands the stored position to sendValue,
 * and subclasses can change the label and the result through formatLabel and sendValue.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider over the positions min..max, showing position × step. OK sends the position as
 * "result"; dismissing sends nothing. A start value outside min..max starts at the nearer end.
 */
public class SeekBarBuilder extends ElemActivity.ElemDialog {
    public SeekBarBuilder withRange(CharSequence title, CharSequence message, int min, int value, int max) {
        return withStepRange(title, message, min, value, max, 1);
    }

    public SeekBarBuilder withStepRange(CharSequence title, CharSequence message, int min, int value, int max, int step) {
        Bundle args = getExtras();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putInt("min", min);
        // Clamps the start into min..max: with min 2 and max 10, a start of 15 is stored as 10 and
        // a start of 0 as 2.
        args.putInt("value", Math.max(min, Math.min(max, value)));
        args.putInt("max", max);
        args.putInt("step", step);
        return this;
    }

    /** The label shown for a position: here position × step. */
    protected String formatLabel(int position) {
        return Integer.toString(position * getExtras().getInt("step"));
    }

    /** Sends the chosen position: here as the int "result". */
    protected void sendValue(int position) {
        sendIntResult("result", position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        int min = args.getInt("min");
        TextView label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setText(formatLabel(args.getInt("value")));
        SeekBar bar = new SeekBar(getActivity());
        // SeekBar progress runs from 0, so positions are shifted by min: min 2 and max 10 give a
        // bar of 0..8, and value 10 sits at progress 8.
        bar.setMax(args.getInt("max") - min);
        bar.setProgress(args.getInt("value") - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writing the position back to the extras is what OK reads, so the result follows
                // the last move; with step 5, position 10 is labelled "50".
                args.putInt("value", min + progress);
                label.setText(formatLabel(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        LinearLayout layout = newPaddedColumn();
        layout.addView(label);
        layout.addView(bar);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setMessage(args.getCharSequence("message"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> sendValue(args.getInt("value")))
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
