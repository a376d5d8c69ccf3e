/*
 * Read-only help dialog: setMessage stores a title and a text, which onCreateDialog shows with a
 * single OK button.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/** A help text with a title and an OK button. No result. */
public class HelpDialog extends ElemActivity.ElemDialog {
    public HelpDialog setMessage(CharSequence title, CharSequence message) {
        getExtras().putCharSequence("title", title);
        getExtras().putCharSequence("message", message);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has noopListener as its listener and no result is built; pressing it only closes the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getExtras().getCharSequence("title"))
                .setMessage(getExtras().getCharSequence("message"))
                .setPositiveButton(android.R.string.ok, noopListener)
                .create();
    }
}
