package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

/** A spinner shown while a task runs; only the opener closes it (dismiss). No result. */
public class ProgressDialog extends ElemActivity.ElemDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressBar bar = new ProgressBar(getActivity());
        bar.setIndeterminate(true);
        int padding = getMainSizes().padding;
        bar.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(getActivity()).setView(bar).create();
    }
}
