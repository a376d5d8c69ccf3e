/*
 * Lists action groups from a repository supplied by a subclass. The user can reorder, delete,
 * rename, edit, copy, perform or inspect them, or pick one when the "selectable" argument is set.
 * getItemCount reloads the repository, the list of ids and the menu labels, so the other methods
 * rely on it having run first. positions maps each row to a repository id, and a change is made in
 * the repository first and then mirrored in positions and in the row views. Item clicks open
 * choice dialogs whose answers return through onFragmentResult, keyed by request code and by the
 * row kept as the selected position.
 */
package app.editor;

import android.os.Bundle;

import app.core.Action;
import app.core.ActionGroup;
import app.core.ActionRepository;
import app.info.ActionInfoDialog;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ElemActivity.ElemDialog;
import app.ui.TextInputDialog;

import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import java.util.ArrayList;

public abstract class ActionGroupListFragment extends BaseListFragment {
    /**
     * Created again by getItemCount on each call, so it reflects stored data as of the last
     * refresh.
     */
    private ActionRepository repository;
    /**
     * Maps rows to ids: row i shows the group whose repository id is positions.get(i), and a row
     * at or past its size is the add row.
     */
    private ArrayList<Integer> positions;
    private int[] clickCodes = null;
    private CharSequence[] clickLabels = null;
    /**
     * Parallel arrays: the string resource codes decide what a menu choice does, and the label at
     * the same index is what the dialog shows, so both must keep the same order.
     */
    private int[] longClickCodes = null;
    private CharSequence[] longClickLabels = null;

    protected abstract ActionRepository createRepository();
    protected abstract Action[] readActions(Bundle result);
    protected abstract Action getActionAt(int index);
    protected abstract BaseListFragment createEditor(CharSequence title, Action[] actions, boolean editable);
    /**
     * The editor launched here returns its result as DIALOG_CREATE_ITEM, which onFragmentResult
     * adds as a new group.
     */
    protected void launchDialog(BaseListFragment fragment) { pushFragmentForResult(fragment, DIALOG_CREATE_ITEM); }
    protected abstract void onAddClick();

    @Override
    protected ListItem createItemView(int position) {
        if (position < positions.size()) {
            int index = positions.get(position);
            // The repository supplies the name, while the icon comes from the action the subclass
            // builds for that id.
            return new IconItem(repository.get(index).name, null, getActionIcon(getActionAt(index)));
        } else {
            return createAddItem();
        }
    }
    @Override
    protected int getItemCount() {
        repository = createRepository();
        positions = repository.listIds();
        Bundle args = getArgs();
        // In selectable mode there is no click menu and no add row, and the first long-click entry
        // views rather than edits.
        boolean selectable = args.getBoolean("selectable", false);
        clickCodes = selectable ? null : new int[] {
                R.string.move_up,
                R.string.move_down,
                R.string.delete
        };
        longClickCodes = new int[] {
                selectable ? R.string.view : R.string.edit_action,
                android.R.string.copy,
                R.string.perform,
                R.string.rename,
                R.string.action_info
        };

        if (clickCodes != null) {
            clickLabels = new CharSequence[clickCodes.length];
            for (int i = 0; i < clickLabels.length; ++i) {
                clickLabels[i] = getStringText(clickCodes[i]);
            }
        }

        longClickLabels = new CharSequence[longClickCodes.length];
        for (int i = 0; i < longClickLabels.length; ++i) {
            longClickLabels[i] = getStringText(longClickCodes[i]);
        }

        // For example, 3 groups give 3 rows when selectable and 4 otherwise, the last being the
        // add row.
        return selectable ? positions.size() : positions.size() + 1;
    }
    /**
     * These codes start at 65535, well above the small codes a subclass handles itself, such as 1
     * in CustomPanelListFragment.
     */
    private static final int DIALOG_CLICK = 65535;
    private static final int DIALOG_LONG_CLICK = 65536;
    private static final int DIALOG_RENAME = 65537;
    private static final int DIALOG_EDIT = 65538;
    private static final int DIALOG_CREATE_ITEM = 65539;
    // request code whose result is not handled
    private static final int DIALOG_NO_RESULT = 65540;
    @Override
    protected void onFragmentResult(Bundle result, int code) {
        if (result == null) { return; }
        switch (code) {
            case DIALOG_CLICK:
            case DIALOG_LONG_CLICK: {
                // The row is the one last clicked, and which indexes the array whose labels that
                // dialog showed.
                int pos = getSelectedPosition();
                int which = result.getInt("result", -1);
                if (which == -1) return;

                ElemDialog dialog;
                int dialogCode = DIALOG_NO_RESULT;
                // Maps the chosen index back to its string resource code, so the case labels below
                // must match the codes set in getItemCount.
                switch (code == DIALOG_CLICK ? clickCodes[which] : longClickCodes[which]) {
                    case R.string.delete:
                        try {
                            // The repository is changed first; if it throws, positions and the
                            // view are left as they were.
                            repository.remove(getContext(), positions.get(pos));
                            positions.remove(pos);
                            notifyItemRemoved(pos);
                        } catch (Throwable e) {
                            showError(e);
                        }
                        return;

                    case R.string.move_up:
                        if (pos > 0) {
                            try {
                                repository.moveUp(positions.get(pos));
                                // Swaps the id with its neighbour, e.g. positions [5, 2, 7] with
                                // pos 2 becomes [5, 7, 2].
                                positions.add(pos - 1, positions.remove(pos));
                                moveItem(pos, pos - 1);
                            } catch (Throwable e) {
                                showError(e);
                            }
                        }
                        return;

                    case R.string.move_down:
                        // The last group cannot move down; the add row is not part of positions.
                        if (pos < positions.size() - 1) {
                            try {
                                repository.moveDown(positions.get(pos));
                                positions.add(pos + 1, positions.remove(pos));
                                moveItem(pos, pos + 1);
                            } catch (Throwable e) {
                                showError(e);
                            }
                        }
                        return;

                    case android.R.string.copy:
                        // The action is kept in the activity's extras under "clipboard", so it
                        // outlives this fragment.
                        getBaseActivity().getExtras().putParcelable("clipboard", getActionAt(positions.get(pos)));
                        return;

                    case R.string.edit_action:
                        ActionGroup ag = repository.get(positions.get(pos));
                        Action[] actions = ag.actions;
                        // The editor works on a copy of the array, so the stored group stays as it
                        // was until DIALOG_EDIT writes the result back.
                        Action[] copied = new Action[actions.length];
                        System.arraycopy(actions, 0, copied, 0, copied.length);
                        pushFragmentForResult(createEditor(ag.name, copied, true), DIALOG_EDIT);
                        return;

                    case R.string.view:
                        ActionGroup group = repository.get(positions.get(pos));
                        // Viewing passes the stored array unchanged and asks for no usable result,
                        // as the editor is read-only.
                        pushFragmentForResult(createEditor(group.name, group.actions, false), DIALOG_NO_RESULT);
                        return;

                    case R.string.rename:
                        TextInputDialog input = new TextInputDialog();
                        dialog = input;
                        input.setup(getStringText(R.string.enter_name), null,
                                repository.get(positions.get(pos)).name, 3, 64);
                        dialogCode = DIALOG_RENAME;
                        break;

                    case R.string.perform:
                        ActivityPerformAction.perform(getContext(), getActionAt(positions.get(pos)));
                        return;

                    case R.string.action_info:
                        // dialogCode stays DIALOG_NO_RESULT, so the info dialog's answer is not
                        // acted on.
                        dialog = new ActionInfoDialog().create(getActionAt(positions.get(pos)));
                        break;

                    default:
                        return;
                }
                showDialogForResult(dialog, dialogCode);
                return;
            }

            case DIALOG_RENAME: {
                CharSequence name = result.getCharSequence("result");
                if (name == null) { return; }
                int pos = getSelectedPosition();
                int index = positions.get(pos);
                try {
                    // A new group with the same actions replaces the old one, and only the row
                    // text is updated instead of rebuilding the list.
                    repository.replace(getContext(), index, new ActionGroup(name.toString(), repository.get(index).actions));
                    ((ListItem) getItemView(pos)).setText(name);
                } catch (Throwable e) { showError(e); }
                break;
            }

            case DIALOG_EDIT: {
                Action[] actions = readActions(result);
                if (actions == null) { return; }
                int pos = getSelectedPosition();
                int index = positions.get(pos);
                try {
                    ActionGroup ag = repository.get(index);
                    repository.replace(getContext(), index, new ActionGroup(ag.name, actions));
                    // refreshItem redraws the row so its icon follows the new actions.
                    refreshItem(pos);
                } catch (Throwable e) { showError(e); }
                break;
            }

            case DIALOG_CREATE_ITEM: {
                Action[] actions = readActions(result);
                if (actions == null) { return; }
                try {
                    // The new group has no name, and the id returned by add is appended, so it
                    // goes last in positions.
                    int id = repository.add(getContext(), new ActionGroup(null, actions));
                    positions.add(id);
                    notifyItemInserted(getSelectedPosition());

                } catch (Throwable e) {
                    showError(e);
                }
            }
        }
    }
    public ActionGroupListFragment setSelectable(boolean selectable) {
        getArgs().putBoolean("selectable", selectable);
        return this;
    }

    @Override
    protected void onItemClick(int position) {
        if (position < positions.size()) {
            // In selectable mode a click returns the action for that id as "result" and closes,
            // instead of opening the click menu.
            if (getArgs().getBoolean("selectable", false)) {
                sendParcelableResult("result", getActionAt(positions.get(position)));
                closeSelf();
            } else {
                showDialogForResult(new ChoiceDialog().setItems(clickLabels), DIALOG_CLICK);
            }
        } else {
            onAddClick();
        }
    }
    @Override
    protected boolean onItemLongClick(int position) {
        if (position < positions.size()) {
            showDialogForResult(new ChoiceDialog().setItems(longClickLabels), DIALOG_LONG_CLICK);
            return true;
        } else {
            // The add row gets the base class's long-click handling.
            return super.onItemLongClick(position);
        }
    }
}
