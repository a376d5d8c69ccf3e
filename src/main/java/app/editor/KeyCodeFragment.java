/*
 * Lists Android key codes by their KeyEvent names. Clicking one opens a KeyEventDialog for that
 * code, and the dialog's result is passed to the caller before this fragment closes. Row index i
 * stands for key code i + 1, so code 0 is never listed.
 */
package app.editor;

import android.os.Bundle;
import android.view.KeyEvent;

import com.landetro.xedgepro.R;

import app.dialog.KeyEventDialog;
import app.ui.BaseListFragment;

public class KeyCodeFragment extends ActionPickerFragment implements BaseListFragment.ItemNameProvider {
    /**
     * Computed once, when the class loads.
     */
    private static final int KEY_COUNT;

    static {
        int m = KeyEvent.getMaxKeyCode();
        // Scans at least up to 320, even if getMaxKeyCode reports less.
        if (m < 320) m = 320;

        // stop before the first code from 220 on that has no symbolic name (printed as a number)
        int i;
        for (i = 220; i <= m && KeyEvent.keyCodeToString(i).charAt(0) > '9'; ++i) {}
        // For example, if code 289 is the first unnamed one, KEY_COUNT is 288 and the rows cover
        // codes 1 to 288. If every code up to m is named, the loop ends at m + 1 and KEY_COUNT is
        // m.
        KEY_COUNT = i - 1;
    }

    @Override
    protected ListItem createItemView(int index) {
        // Rows are offset by one, so row 0 shows key code 1.
        int keyCode = index + 1;

        return new ListItem(KeyEvent.keyCodeToString(keyCode), getStringText(R.string.code) + Integer.toString(keyCode));
    }

    @Override
    public String[] getLabels() {
        final int count = KEY_COUNT;
        String[] texts = new String[count];

        for (int i = 0, j; i < count; ++i) {
            j = i + 1;
            texts[i] = KeyEvent.keyCodeToString(j);
            // Labels drop the 8-character prefix, so "KEYCODE_HOME" becomes "HOME"; the rows
            // themselves show the full name.
            if (texts[i].startsWith("KEYCODE_"))
                texts[i] = texts[i].substring(8);
        }

        return texts;
    }

    @Override
    protected void onItemClick(int index) {
        showDialogForResult(new KeyEventDialog().create(index + 1, 0, 0) /* key code */, 1);
    }

    @Override
    protected int getItemCount() {
        return KEY_COUNT;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_key_event);
    }

    @Override
    protected void onPickerResult(Bundle result, int tag) {
        sendResult(result);
        closeSelf();
    }
}
