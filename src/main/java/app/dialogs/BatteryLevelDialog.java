/*
 * Lays out a radio row of the condition's operators and a numeric level field. The OK check
 * validates the level, then sends the condition with the chosen operator index and the parsed
 * level.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.landetro.xedgepro.R;

import app.core.Condition;
import app.ui.ElemActivity;

/**
 * Builds a battery level condition: a comparison and a level from 0 to 100 percent. OK sends the
 * BatteryLevelCondition as "result", or refuses a level out of range; dismissing sends nothing.
 */
public class BatteryLevelDialog extends ElemActivity.ElemDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = newPaddedColumn();
        RadioGroup operators = newRadioRow(Condition.BatteryLevelCondition.OPERATORS, 0);
        layout.addView(operators);
        EditText level = new EditText(getActivity());
        level.setSingleLine();
        level.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most three digits can be typed, so 100 is the longest valid entry; the OK check still
        // rejects 101 to 999.
        level.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        level.setHint(R.string.battery_level_percent);
        layout.addView(level);

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(R.string.condition_battery_level)
                .setView(layout), () -> {
            String entry = level.getText().toString();
            // The regex also rejects an empty field, so parseInt only ever sees digits. For
            // example, 085 parses as 85 and passes.
            if (!entry.matches("[0-9]+") || Integer.parseInt(entry) > 100) {
                level.setError(getTextRes(R.string.invalid_value));
                return false;
            }
            // Radio ids start at 1, so the operator index is the id minus one.
            int operator = operators.getCheckedRadioButtonId() - 1;
            sendParcelableResult("result", new Condition.BatteryLevelCondition(operator, Integer.parseInt(entry)));
            return true;
        });
    }
}
