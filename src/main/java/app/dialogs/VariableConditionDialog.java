package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.landetro.xedgepro.R;

import app.core.Condition;
import app.ui.ElemActivity;
import app.util.Expression;

/**
 * Builds a variable condition: an expression (usually a variable's name), a comparison and a
 * second expression. OK sends the VariableCondition as "result", or refuses a side that does not
 * parse; dismissing sends nothing.
 */
public class VariableConditionDialog extends ElemActivity.ElemDialog {
    /**
     * Marks the side if it does not parse; true if it does. SetVariableDialog checks its expression
     * with it too.
     */
    static boolean parses(EditText side) {
        try {
            Expression.parse(side.getText().toString());
            return true;
        } catch (IllegalArgumentException e) {
            side.setError(e.getMessage());
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = newPaddedColumn();
        EditText left = new EditText(getActivity());
        left.setSingleLine();
        left.setHint(R.string.variable_name_hint);
        layout.addView(left);
        RadioGroup operators = newRadioRow(Condition.VariableCondition.OPERATORS, 0);
        layout.addView(operators);
        EditText right = new EditText(getActivity());
        right.setSingleLine();
        right.setHint(R.string.expression);
        layout.addView(right);

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(R.string.condition_variable)
                .setView(layout), () -> {
            if (!parses(left) | !parses(right)) return false;
            // matches() and the stream form use the bare symbol, without the spaces of OPERATORS.
            String operator = Condition.VariableCondition.OPERATORS[operators.getCheckedRadioButtonId() - 1].trim();
            sendParcelableResult("result", new Condition.VariableCondition(left.getText().toString(), operator, right.getText().toString()));
            return true;
        });
    }
}
