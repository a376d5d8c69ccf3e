/*
 * Multi-select dialog: setChoices stores the items and a starting bit mask. onCreateDialog ticks
 * each item whose bit is set, and each tick or untick rewrites the stored mask. OK sends the
 * stored mask.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Several choices at once, as a bit mask (bit i = item i). OK sends the mask as "result";
 * dismissing sends nothing.
 */
public class ChoicePicker extends ElemActivity.ElemDialog {
    public ChoicePicker setChoices(CharSequence[] items, int mask) {
        getExtras().putCharSequenceArray("items", items);
        getExtras().putInt("mask", mask);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        CharSequence[] items = args.getCharSequenceArray("items");
        boolean[] checked = new boolean[items.length];
        // Item i is ticked when bit i of the mask is set: a mask of 5 (binary 101) ticks items 0
        // and 2.
        for (int i = 0; i < items.length; ++i) checked[i] = (args.getInt("mask") & (1 << i)) != 0;
        // Each toggle sets or clears bit which in the stored mask, so OK sends the ticks as they
        // stand, while cancel sends nothing.
        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) ->
                        args.putInt("mask", isChecked ? args.getInt("mask") | (1 << which) : args.getInt("mask") & ~(1 << which)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> sendIntResult("result", args.getInt("mask")))
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
