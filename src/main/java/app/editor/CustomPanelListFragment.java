/*
 * Specializes the action-group list to custom panels: the repository is the custom-panel store,
 * each row's action is a CustomPanelAction for that id, and editing opens PanelEditorFragment.
 * Adding asks for a grid size first, then opens an empty editor whose result the base class stores
 * as a new panel.
 */
package app.editor;

import android.os.Bundle;

import app.core.Action;
import app.core.ActionRepository;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;

import com.landetro.xedgepro.R;

public class CustomPanelListFragment extends ActionGroupListFragment {
    /**
     * Far below the base class's codes, which start at 65535, so both can share onFragmentResult.
     */
    private static final int DIALOG_CREATE = 1;
    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.custom_panels);
    }
    /**
     * The store is fetched again each time the base class refreshes its item count.
     */
    @Override
    protected ActionRepository createRepository() { return Action.CustomPanelAction.store(); }
    /**
     * The editor returns the panel as a parcelable array under "result".
     */
    @Override
    protected Action[] readActions(Bundle result) { return (Action[]) result.getParcelableArray("result"); }
    @Override
    protected Action getActionAt(int index) { return new Action.CustomPanelAction(index); }
    @Override
    protected BaseListFragment createEditor(CharSequence title, Action[] actions, boolean editable) {
        return new PanelEditorFragment().withArguments(title, actions, editable);
    }
    @Override
    protected void onAddClick() {
        // The order matters: onFragmentResult maps index 0 to 4 slots, 1 to 9 and 2 to 16.
        showDialogForResult(new ChoiceDialog().setItems(new CharSequence[] {
                "2 \u00d7 2",
                "3 \u00d7 3",
                "4 \u00d7 4"
        }), DIALOG_CREATE);
    }
    @Override
    protected void onFragmentResult(Bundle result, int code) {
        if (result == null) return;
        if (code == DIALOG_CREATE) {
            int choice = result.getInt("result", -1);
            if (choice != -1) {
                // The slots start out null, and PanelEditorFragment fills them with
                // the none action. The finished array comes back through DIALOG_CREATE_ITEM as a
                // new panel.
                launchDialog(createEditor(null, new Action[choice == 1 ? 9 : choice == 2 ? 16 : 4], true));
            }
        } else {
            // All other codes, including the editor's DIALOG_CREATE_ITEM, are handled by the base
            // class.
            super.onFragmentResult(result, code);
        }
    }
}
