/*
 * The variable name, fixed by create, becomes the title, and only the operator and the expression
 * can be changed. On OK the expression is checked with VariableConditionDialog.parses, which marks
 * the field when it fails. The chosen operator string is then sent with the name and the raw text.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.ui.ElemActivity;

import java.util.Arrays;

/**
 * Sets a variable: "=", "+=" or "-=" an expression. OK sends a SetVariableAction as "result", or
 * refuses an expression that does not parse; dismissing sends nothing.
 */
public class SetVariableDialog extends ElemActivity.ElemDialog {
    private static final String[] OPERATORS = { "=", "+=", "-=" };

    /** A null operator starts at "=". */
    public SetVariableDialog create(String variable, String operator, String expression) {
        getExtras().putString("variable", variable);
        getExtras().putString("operator", operator);
        getExtras().putString("expression", expression);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        String variable = args.getString("variable");
        LinearLayout layout = newPaddedColumn();
        // Finds the stored operator's place in OPERATORS, e.g. "+=" gives 1; a string not in the
        // array gives -1.
        RadioGroup operators = newRadioRow(OPERATORS, Arrays.asList(OPERATORS).indexOf(args.getString("operator", "=")));
        layout.addView(operators);
        EditText expression = new EditText(getActivity());
        expression.setSingleLine();
        expression.setHint(R.string.expression);
        expression.setText(args.getString("expression"));
        layout.addView(expression);

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(variable)
                .setView(layout), () -> {
            // Parsing serves only as a check: the parsed result is dropped and the text itself is
            // sent.
            if (!VariableConditionDialog.parses(expression)) return false;
            String entry = expression.getText().toString();
            // Maps the checked id back to the symbol, e.g. id 3 gives "-=".
            String operator = OPERATORS[operators.getCheckedRadioButtonId() - 1];
            sendParcelableResult("result", new Action.SetVariableAction(variable, operator, entry));
            return true;
        });
    }
}
