/*
 * Shows an action's title and description in an alert dialog: create stores the action in the
 * extras under "action", and onCreateDialog reads it back to fill the dialog.
 */
package app.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import app.core.Action;
import app.ui.ElemActivity;

/** Shows an action's title and its full description (nested actions indented). No result. */
public class ActionInfoDialog extends ElemActivity.ElemDialog {
    public ActionInfoDialog create(Action action) {
        getExtras().putParcelable("action", action);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key must match the one create writes.
        Action action = getExtras().getParcelable("action");
        return new AlertDialog.Builder(getActivity())
                .setTitle(action.getTitle(getActivity()))
                .setMessage(action.describe(getActivity()))
                .setPositiveButton(android.R.string.ok, noopListener)
                .create();
    }
}
