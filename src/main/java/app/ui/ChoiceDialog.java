package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A list of choices. A tap sends the item's index as "result" and closes; dismissing sends
 * nothing.
 */
public class ChoiceDialog extends ElemActivity.ElemDialog {
    public ChoiceDialog setItems(CharSequence[] items) {
        return setChoices(items, -1);
    }

    /** As setItems, with radio buttons and the item at checked marked (-1: none). */
    public ChoiceDialog setChoices(CharSequence[] items, int checked) {
        Bundle args = getExtras();
        args.putCharSequenceArray("items", items);
        args.putInt("checked", checked);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = getExtras().getCharSequenceArray("items");
        int checked = getExtras().getInt("checked", -1);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            sendIntResult("result", which);
            dismiss();
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (checked < 0) builder.setItems(items, listener);
        else builder.setSingleChoiceItems(items, checked, listener);
        return builder.create();
    }
}
