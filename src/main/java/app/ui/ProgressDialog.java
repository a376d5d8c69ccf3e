package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;

/**
 * A spinner shown while a task runs; only the opener closes it (dismiss). Back goes on to the
 * activity, so the screen underneath decides (e.g. to stop the task). No result.
 */
public class ProgressDialog extends ElemActivity.ElemDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressBar bar = new ProgressBar(getActivity());
        bar.setIndeterminate(true);
        int padding = getMainSizes().padding;
        bar.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(bar).create();
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) getActivity().onBackPressed();
            return true;
        });
        return dialog;
    }
}
