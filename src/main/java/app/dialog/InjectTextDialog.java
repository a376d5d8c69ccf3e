/*
 * Gives TextActionDialog the inject-text title and turns the entered text into an
 * InjectTextAction. No number hint is set, so no number field is shown and 0 is passed.
 */
package app.dialog;

import com.landetro.xedgepro.R;

import app.core.Action;

/** Edits the text an InjectTextAction types. */
public class InjectTextDialog extends TextActionDialog {
    public InjectTextDialog create(String text) {
        setValues(text, 0);
        return this;
    }

    @Override
    int getTitleRes() {
        return R.string.action_inject_text;
    }

    @Override
    Action createAction(String text, int number) {
        return new Action.InjectTextAction(text);
    }
}
