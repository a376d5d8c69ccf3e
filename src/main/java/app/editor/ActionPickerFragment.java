/*
 * Base class for list screens that pick an Action. Subclasses call returnResult to hand back the
 * action as a parcelable under "result" and close, or showActionMenu to offer choices for one
 * action. onFragmentResult is final and routes every result: tag 0xFFFF is the action menu and is
 * handled here, and every other tag goes to the subclass's onPickerResult. The action shown in the
 * menu is kept in the arguments bundle from the moment the menu opens until its result arrives.
 */
package app.editor;

import android.os.Bundle;

import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import app.core.Action;
import app.core.ModuleSettings;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ShareDialog;
import app.util.ActionHandler;
import app.util.Logger;

public abstract class ActionPickerFragment extends BaseListFragment {
    protected abstract void onPickerResult(Bundle result, int tag);

    protected void returnResult(Action action) {
        sendParcelableResult("result", action);
        closeSelf();
    }

    protected void showActionMenu(Action action) {
        // Kept in the arguments so that onFragmentResult can find the action when the menu result
        // arrives.
        getArgs().putParcelable("action", action);

        int id = action.actionId;
        // Ids 0, 1, 51, 68, 106 and 107 get only Select. All other ids also get Perform, Put on
        // launcher and Export as command, in the order that options 0 to 3 below expect.
        CharSequence[] choices = id != 0 && id != 1 && id != 51 && id != 68 && id != 106 && id != 107 ?
                new CharSequence[] {getStringText(R.string.select), getStringText(R.string.perform),
                        getStringText(R.string.put_on_launcher), getStringText(R.string.export_as_command)} :
                new CharSequence[] {getStringText(R.string.select)};

        ChoiceDialog dlg = new ChoiceDialog();
        dlg.setItems(choices);
        showDialogForResult(dlg, 0xFFFF);
    }

    @Override
    protected final void onFragmentResult(Bundle result, int tag) {
        if (result == null) return;

        if (tag == 0xFFFF) { //action menu
            int option = result.getInt("result", -1);
            // If no action was stored, the menu result is ignored.
            Action action = getArgs().getParcelable("action");
            if (action == null) return;
            switch (option) {
            case 0:
                returnResult(action);
                break;
            case 1:
                ActivityPerformAction.perform(getContext(), action);
                break;
            case 2:
            	ActionHandler.putOnLauncher(getContext(), action); // put on launcher
                break;
            case 3: {
                String warning = null;
                try {
                    ModuleSettings settings = getAppInstance().getSettings();
                    // With no settings, or with setting 32 off, the export dialog gets a warning
                    // that starts with '#'. If reading the settings throws, the error is logged
                    // and the dialog is shown with no warning.
                    if (settings == null || !settings.getBoolean(32))
                        warning = '#' + getStringText(R.string.perform_by_broadcast_not_allowed).toString();
                } catch (Throwable e) {Logger.error(e);}

                ShareDialog dlg = new ShareDialog();
                // Tag 65536 is not 0xFFFF, so this dialog's result goes to the subclass's
                // onPickerResult.
                showDialogForResult(dlg.create(action.getTitle(getContext()), Action.toAdbCommand(action), warning), 65536);
                break;
            }
            }
        } else
            onPickerResult(result, tag);
    }
}
