package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.landetro.xedgepro.R;

import app.ui.ElemActivity;

/**
 * Waits for a key press: the key's code goes back as the int "result" when it is released. Back
 * dismisses it instead, sending nothing.
 */
public class KeyPickerDialog extends ElemActivity.ElemDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.press_a_key)
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) return false;
            // Down and repeats are consumed too, so the key does nothing else meanwhile.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendIntResult("result", keyCode);
                dismiss();
            }
            return true;
        });
        return dialog;
    }
}
