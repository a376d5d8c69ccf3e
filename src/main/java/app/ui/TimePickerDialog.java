/*
 * Time dialog: withTime stores a title, an hour and a minute, and onCreateDialog shows them in a
 * 24-hour TimePicker. Every change is written back to the stored values, and OK sends the stored
 * hour and minute together.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TimePicker;

/** Picks a time of day (24 hours). OK sends "hour" and "minute"; dismissing sends nothing. */
public class TimePickerDialog extends ElemActivity.ElemDialog {
    public TimePickerDialog withTime(CharSequence title, int hour, int minute) {
        Bundle args = getExtras();
        args.putCharSequence("title", title);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(true);
        // The API 21 setters; setHour/setMinute came with API 23.
        picker.setCurrentHour(args.getInt("hour"));
        picker.setCurrentMinute(args.getInt("minute"));
        // Keeping the extras in step with the picker means OK sends the time last shown, not the
        // one given to withTime.
        picker.setOnTimeChangedListener((view, hour, minute) -> {
            args.putInt("hour", hour);
            args.putInt("minute", minute);
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Both fields go in one two-entry bundle, so the parent receives hour and
                    // minute in a single result, such as 7 and 30 for 07:30.
                    Bundle bundle = new Bundle(2);
                    bundle.putInt("hour", args.getInt("hour"));
                    bundle.putInt("minute", args.getInt("minute"));
                    sendResultToParent(bundle);
                })
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
