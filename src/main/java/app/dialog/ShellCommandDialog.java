/*
 * Lays out a command field plus enabled and hidden check boxes, filled from the extras that create
 * stores. On OK it checks that the command is not blank before sending the action with both flags.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.ui.ElemActivity;

/**
 * Edits a shell command (one command a line) and its enabled and hidden flags. OK sends a
 * ShellCommandAction as "result", or refuses an empty command; dismissing sends nothing. A new
 * command starts enabled and not hidden.
 */
public class ShellCommandDialog extends ElemActivity.ElemDialog {
    public ShellCommandDialog create(String command, boolean enabled, boolean hidden) {
        getExtras().putString("command", command);
        getExtras().putBoolean("enabled", enabled);
        getExtras().putBoolean("hidden", hidden);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        LinearLayout layout = newPaddedColumn();
        EditText command = new EditText(getActivity());
        // The field is not limited to a single line, so a command can span several lines.
        command.setText(args.getString("command"));
        layout.addView(command);
        CheckBox enabled = new CheckBox(getActivity());
        enabled.setText(R.string.enable);
        // The value defaults to true when create never stored a flag, which is how a new command
        // starts enabled.
        enabled.setChecked(args.getBoolean("enabled", true));
        layout.addView(enabled);
        CheckBox hidden = new CheckBox(getActivity());
        hidden.setText(R.string.hidden);
        hidden.setChecked(args.getBoolean("hidden"));
        layout.addView(hidden);

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_command)
                .setView(layout), () -> {
            String entry = command.getText().toString();
            // This only tests for blank text: text made of spaces or line breaks is refused, but
            // any other text is sent untrimmed.
            if (entry.trim().isEmpty()) {
                command.setError(getTextRes(R.string.invalid_value));
                return false;
            }
            // The flags are read from the boxes at OK time, not from the extras.
            sendParcelableResult("result", new Action.ShellCommandAction(enabled.isChecked(), hidden.isChecked(), entry));
            return true;
        });
    }
}
