/*
 * Yes/no dialog: setMessage stores the question, and onCreateDialog shows it with yes and no
 * buttons, each of which sends its answer through sendAnswer.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.landetro.xedgepro.R;

/** A yes/no question: the answer goes back as the boolean "result"; dismissing sends nothing. */
public class ConfirmDialog extends ElemActivity.ElemDialog {
    public ConfirmDialog setMessage(CharSequence message) {
        getExtras().putCharSequence("message", message);
        return this;
    }

    /**
     * Wraps the answer in a one-entry bundle under "result"; only the two buttons call this, so
     * closing the dialog any other way leaves the parent without an answer.
     */
    private void sendAnswer(boolean yes) {
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("result", yes);
        sendResultToParent(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getExtras().getCharSequence("message"))
                .setPositiveButton(R.string.yes, (dialog, which) -> sendAnswer(true))
                .setNegativeButton(R.string.no, (dialog, which) -> sendAnswer(false))
                .create();
    }
}
