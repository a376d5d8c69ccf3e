/*
 * Shows the key's name as the title, a radio group of press types and one check box per modifier,
 * all filled from the extras that create stores. On OK, the checked boxes are ORed into a meta
 * mask. The checked button's id is turned back into a press type index, and both go with the key
 * code into the result action.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.ui.ElemActivity;

/**
 * Edits a key event for a given key: how it is pressed (click, double click, long press) and the
 * modifier keys held. OK sends an InjectKeyEventAction as "result"; dismissing sends nothing.
 */
public class KeyEventDialog extends ElemActivity.ElemDialog {
    private static final int[] PRESS_TYPES = { R.string.key_click, R.string.key_double_click, R.string.key_long_press };
    private static final String[] MODIFIER_NAMES = { "Shift", "Alt", "Ctrl", "Meta", "Fn", "Sym" };
    private static final int[] MODIFIERS = { KeyEvent.META_SHIFT_ON, KeyEvent.META_ALT_ON, KeyEvent.META_CTRL_ON,
            KeyEvent.META_META_ON, KeyEvent.META_FUNCTION_ON, KeyEvent.META_SYM_ON };

    public KeyEventDialog create(int keyCode, int pressType, int modifiers) {
        getExtras().putInt("key_code", keyCode);
        getExtras().putInt("press_type", pressType);
        getExtras().putInt("modifiers", modifiers);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        int keyCode = args.getInt("key_code");
        LinearLayout layout = newPaddedColumn();
        RadioGroup pressTypes = new RadioGroup(getActivity());
        for (int i = 0; i < PRESS_TYPES.length; ++i) {
            RadioButton button = new RadioButton(getActivity());
            // Ids start at 1 because OK reads the press type back as the id minus one. For
            // example, long press (index 2) gets id 3.
            button.setId(i + 1);
            button.setText(PRESS_TYPES[i]);
            pressTypes.addView(button);
        }
        pressTypes.check(args.getInt("press_type") + 1);
        layout.addView(pressTypes);
        CheckBox[] modifiers = new CheckBox[MODIFIERS.length];
        for (int i = 0; i < MODIFIERS.length; ++i) {
            modifiers[i] = new CheckBox(getActivity());
            modifiers[i].setText(MODIFIER_NAMES[i]);
            // Each box is checked when its flag is set in the stored mask. For example,
            // META_SHIFT_ON | META_CTRL_ON checks Shift and Ctrl.
            modifiers[i].setChecked((args.getInt("modifiers") & MODIFIERS[i]) != 0);
            layout.addView(modifiers[i]);
        }

        return new AlertDialog.Builder(getActivity())
                // The key's name without its "KEYCODE_" prefix (a key without a name shows its number).
                .setTitle(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", ""))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The mask is rebuilt from the boxes alone, so any flag of the stored mask
                    // that matches no box is dropped.
                    int mask = 0;
                    for (int i = 0; i < MODIFIERS.length; ++i) {
                        if (modifiers[i].isChecked()) mask |= MODIFIERS[i];
                    }
                    // Turns the id back into an index: with double click checked the id is 2, so
                    // pressType is 1.
                    int pressType = pressTypes.getCheckedRadioButtonId() - 1;
                    sendParcelableResult("result", new Action.InjectKeyEventAction(keyCode, pressType, mask));
                })
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
