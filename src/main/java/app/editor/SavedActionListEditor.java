/*
 * Lists the saved multi-actions from the repository returned by SavedMultiAction.store(), and
 * edits each one in an ActionListEditor. A new entry starts as an empty, editable list.
 * readActions turns the editor's MultiAction result back into an array, or an empty one when there
 * is no result.
 */
package app.editor;

import android.os.Bundle;

import app.core.Action;
import app.core.ActionRepository;
import app.ui.BaseListFragment;

import com.landetro.xedgepro.R;

public class SavedActionListEditor extends ActionGroupListFragment {

    @Override
    protected Action getActionAt(int position) {
        // The row position is used as the index of the saved multi-action.
        return new Action.SavedMultiAction(position);
    }

    @Override
    protected BaseListFragment createEditor(CharSequence name, Action[] actions, boolean editable) {
        return new ActionListEditor().setActions(actions, editable);
    }

    @Override
    protected void onAddClick() {
        launchDialog(createEditor(null, new Action[0], true));
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.saved_multi_actions);
    }

    @Override
    protected ActionRepository createRepository() {
        return Action.SavedMultiAction.store();
    }

    @Override
    protected Action[] readActions(Bundle result) {
        Action.MultiAction actions = result.getParcelable("result");
        return actions != null ? actions.actions : new Action[0];
    }
}
