/*
 * A subclass's create stores the text and number in the extras through setValues. onCreateDialog
 * builds the fields from them and, on OK, validates both and hands them to createAction.
 * Subclasses choose the title and, by returning a nonzero resource from getNumberHint, whether a
 * number field is shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.ui.ElemActivity;

/**
 * The dialogs that edit an action made of a text (and, for some, a number under it). OK sends
 * the action as "result", or refuses an empty text or number; dismissing sends nothing.
 */
abstract class TextActionDialog extends ElemActivity.ElemDialog {
    abstract int getTitleRes();

    /** The hint of the number field, or 0 for none. */
    int getNumberHint() {
        return 0;
    }

    abstract Action createAction(String text, int number);

    void setValues(String text, int number) {
        getExtras().putString("text", text);
        getExtras().putInt("number", number);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = newPaddedColumn();
        EditText text = new EditText(getActivity());
        text.setText(getExtras().getString("text"));
        layout.addView(text);
        // A null field marks a text-only dialog; the OK check then skips parsing and passes 0.
        EditText number = getNumberHint() == 0 ? null : new EditText(getActivity());
        if (number != null) {
            number.setSingleLine();
            number.setInputType(InputType.TYPE_CLASS_NUMBER);
            number.setHint(getNumberHint());
            // Shows the stored number, or 0 when none was stored.
            number.setText(Integer.toString(getExtras().getInt("number")));
            layout.addView(number);
        }

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(getTitleRes())
                .setView(layout), () -> {
            String entry = text.getText().toString();
            // The text is trimmed only for this test; the untrimmed text is what gets passed on.
            if (entry.trim().isEmpty()) {
                text.setError(getTextRes(R.string.invalid_value));
                return false;
            }
            int value = 0;
            if (number != null) {
                try {
                    // Only digits can be typed, yet an empty field or a value past the int range,
                    // such as 9999999999, throws here and is refused.
                    value = Integer.parseInt(number.getText().toString());
                } catch (NumberFormatException e) {
                    number.setError(getTextRes(R.string.invalid_value));
                    return false;
                }
            }
            sendParcelableResult("result", createAction(entry, value));
            return true;
        });
    }
}
