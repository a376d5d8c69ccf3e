/*
 * Gives TextActionDialog the speech title and builds a SpeechAction from the entered text. Without
 * a number hint no number field appears and 0 is passed.
 */
package app.dialog;

import com.landetro.xedgepro.R;

import app.core.Action;

/** Edits the text a SpeechAction speaks. */
public class SpeechDialog extends TextActionDialog {
    public SpeechDialog create(String text) {
        setValues(text, 0);
        return this;
    }

    @Override
    int getTitleRes() {
        return R.string.action_speech;
    }

    @Override
    Action createAction(String text, int number) {
        return new Action.SpeechAction(text);
    }
}
