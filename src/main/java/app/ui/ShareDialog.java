/*
 * Share-or-copy dialog: create stores a title and the text to show, and onCreateDialog shows that
 * text in a selectable monospace view. Its buttons pass the same text to a share chooser or to the
 * clipboard.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.landetro.xedgepro.R;

/**
 * Shows a command (with an optional extra line under it, e.g. a '#' comment) to copy or to share
 * with another app. It sends no result.
 */
public class ShareDialog extends ElemActivity.ElemDialog {
    public ShareDialog create(CharSequence title, String command, String extraLine) {
        getExtras().putCharSequence("title", title);
        // A null extra line leaves the command alone; otherwise it goes on a new line below, so
        // "ls" and "# list" become "ls\n# list".
        getExtras().putString("text", extraLine == null ? command : command + "\n" + extraLine);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = getExtras().getString("text");
        TextView view = new TextView(getActivity());
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        int padding = getMainSizes().padding;
        view.setPadding(padding, padding, padding, 0);
        view.setText(text);
        // Share wraps a plain-text ACTION_SEND in a chooser with no title, so the user picks the
        // receiving app.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getExtras().getCharSequence("title"))
                .setView(view)
                .setPositiveButton(R.string.share, (dialog, which) -> startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)))
                .setNeutralButton(android.R.string.copy, (dialog, which) -> {
                    // Copy puts the text on the system clipboard as a plain-text clip with no
                    // label, reaching the clipboard through the app context.
                    ClipboardManager clipboard = (ClipboardManager) getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                })
                .setNegativeButton(android.R.string.cancel, noopListener)
                .create();
    }
}
