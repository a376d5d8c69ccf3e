package app.dialog;

import com.landetro.xedgepro.R;

import app.core.Action;

/**
 * Edits a NotifyAction: its text and its notification id (a later notification with the same id
 * replaces the shown one).
 */
public class NotifyDialog extends TextActionDialog {
    public NotifyDialog create(String text, int notifyId) {
        setValues(text, notifyId);
        return this;
    }

    @Override
    int getTitleRes() {
        return R.string.action_notify;
    }

    @Override
    int getNumberHint() {
        return R.string.notification_id;
    }

    @Override
    Action createAction(String text, int number) {
        return new Action.NotifyAction(number, text);
    }
}
