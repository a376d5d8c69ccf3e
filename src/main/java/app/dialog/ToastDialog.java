/*
 * Gives TextActionDialog the toast title and builds a ToastAction from the entered text. No number
 * field is shown, so the number is 0.
 */
package app.dialog;

import com.landetro.xedgepro.R;

import app.core.Action;

/** Edits the text a ToastAction shows. */
public class ToastDialog extends TextActionDialog {
    public ToastDialog create(String text) {
        setValues(text, 0);
        return this;
    }

    @Override
    int getTitleRes() {
        return R.string.action_toast;
    }

    @Override
    Action createAction(String text, int number) {
        return new Action.ToastAction(text);
    }
}
