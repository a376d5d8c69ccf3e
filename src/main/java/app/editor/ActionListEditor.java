/*
 * Edits an ordered list of actions and returns it as a single multi-action. The list is loaded
 * from the fragment arguments when the rows are first counted, and later edits assume it is
 * non-null. Taps and long-presses open menus or pickers whose results come back through
 * onActionResult, keyed by request code. Each edit changes the list, updates the matching row and
 * sets "changed" in the arguments. The OK button, or a confirmed save when going back, sends the
 * list as a MultiAction and closes the editor.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.core.Action;
import app.ui.ChoiceDialog;
import app.ui.ConfirmDialog;

import com.landetro.xedgepro.R;

import java.util.ArrayList;
import java.util.Collections;

public class ActionListEditor extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    /**
     * The choice dialog shows these labels in this order and returns an index into this array.
     * onActionResult switches on the label id found at that index, so each operation stays tied to
     * its label even if the order changes.
     */
    private static final int[] menuLabelIds = new int[] {
            R.string.insert, R.string.move_up, R.string.move_down, R.string.delete
    };

    /**
     * Null until setActions or getItemCount runs. setActions and onSaveInstanceState store this
     * same list object under "actions" in the arguments.
     */
    private ArrayList<Action> actions;

    /**
     * Looks in three places in turn: the current list, then the list saved in the arguments, then
     * a new empty list. The empty list is not put into the arguments until onSaveInstanceState
     * runs.
     */
    protected final ArrayList<Action> loadActions() {
        if (this.actions != null) return this.actions;
        ArrayList<Action> actions = getArgs().getParcelableArrayList("actions");
        return actions != null ? actions : new ArrayList<Action>();
    }

    protected int getLeadingItemCount() {
        return 4;
    }

    protected void insertAction(int position, Action action) {
        this.actions.add(position, action);
        notifyItemInserted(position);
        // "changed" makes handleBack ask before leaving.
        getArgs().putBoolean("changed", true);
    }

    @Override
    protected ListItem createItemView(int position) {
        Context context = getContext();
        // Any position past the last action shows the add row, which exists only when the list is
        // editable.
        if (position < actions.size()) {
            Action action = actions.get(position);
            return new IconItem(action.getTitle(context), null, getActionIcon(action));
        }else {
            return createAddItem();
        }
    }

    protected void moveAction(int position, boolean up) {
        Action action = this.actions.remove(position);
        // The caller keeps the target index in range. For example, moving index 2 up removes the
        // action and re-adds it at index 1, then moves row 2 to row 1.
        int insertIndex = up ? (position - 1) : (position + 1);
        this.actions.add(insertIndex, action);
        moveItem(position, insertIndex);
        getArgs().putBoolean("changed", true);
    }

    protected void removeAction(int position) {
        this.actions.remove(position);
        notifyItemRemoved(position);
        getArgs().putBoolean("changed", true);
    }

    protected void replaceAction(int position, Action action) {
        this.actions.set(position, action);
        IconItem iAction = (IconItem) getItemView(position);
        iAction.setImageDrawable(getActionIcon(action));
        iAction.setText(action.getTitle(getContext()));
        getArgs().putBoolean("changed", true);
    }

    protected void initTitleBar() {
        setTitleRes(R.string.action_multi_action);
        addActionButton(R.drawable.ic_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list can still be null here if the rows were never counted, and then nothing
                // is sent.
                if (actions != null) sendParcelableResult("result", new Action.MultiAction(actions));
                closeSelf();
            }
        });
    }

    public ActionListEditor setActions(Action[] actions, boolean editable) {
        // Copies the array into a new list, which is also stored under "actions" so that
        // loadActions and the saved state return this same list.
        this.actions = new ArrayList<>(actions.length);
        Collections.addAll(this.actions, actions);

        Bundle args = getArgs();
        args.putParcelableArrayList("actions", this.actions);
        args.putBoolean("editable", editable);
        return this;
    }

    @Override
    protected void onItemClick(int position) {
        // In an editable list the row at index size is the add row, and its picker result comes
        // back as request 2, which appends. In a read-only list, taps on actions do nothing.
        if (position == this.actions.size()) {
            pushTitledList(getLeadingItemCount(), 2);
        } else if (getArgs().getBoolean("editable")) {
            CharSequence[] menuLabels = new CharSequence[menuLabelIds.length];
            for (int i=0; i<menuLabels.length; ++i) {
                menuLabels[i] = getStringText(menuLabelIds[i]);
            }
            ChoiceDialog dialog = new ChoiceDialog().setItems(menuLabels);
            // The chosen menu index comes back as request 1, which reads the tapped row again
            // through getSelectedPosition.
            showDialogForResult(dialog, 1);
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        if (position < this.actions.size()) {
            // The menu uses request 4, and onActionResult handles that code by replacing the
            // action at the selected position. Long-presses on the add row go to the superclass.
            showActionMenuWithFlags(this.actions.get(position), 4, getLeadingItemCount(),
                    getArgs().getBoolean("editable"));
            return true;
        }
        return super.onItemLongClick(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current list back so that a recreated fragment reloads the edited list, not
        // the list it was opened with.
        getArgs().putParcelableArrayList("actions", this.actions);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleBack() {
        // "changed" defaults to false, so leaving an untouched list asks nothing.
        if (getArgs().getBoolean("changed", false)) {
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), 5);
        }else {
            super.handleBack();
        }
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        initTitleBar();
    }

    @Override
    protected int getItemCount() {
        this.actions = loadActions();
        // An editable list gets one extra row for adding; for example, 3 actions give 4 rows.
        return getArgs().getBoolean("editable") ? this.actions.size() + 1 : this.actions.size();
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                final int position = getSelectedPosition();
                int index = result.getInt("result", -1);
                if (index >= 0) {
                    switch (menuLabelIds[index]) {
                        case R.string.delete:
                            removeAction(position);
                            break;
                        case R.string.move_up:
                            // The first action cannot move up and the last cannot move down, so
                            // moveAction never gets an index outside the list.
                            if (position > 0) moveAction(position, true);
                            break;
                        case R.string.move_down:
                            if (position < this.actions.size() - 1) moveAction(position, false);
                            break;
                        case R.string.insert:
                            // Request 3 inserts the picked action at the selected position, which
                            // pushes the current action there down one place.
                            pushTitledList(getLeadingItemCount(), 3);
                            break;
                    }
                }
                break;
            case 2:
                final Action action = result.getParcelable("result");
                // Request 2 comes from the add row and appends at the end.
                if (action != null) insertAction(this.actions.size(), action);
                break;
            case 3:
                final Action inserted = result.getParcelable("result");
                if (inserted != null) insertAction(getSelectedPosition(), inserted);
                break;
            case 4:
                Action replacement = result.getParcelable("result");
                if (replacement != null) replaceAction(getSelectedPosition(), replacement);
                break;
            case 5:
                // Only a confirmed save sends the list. The editor closes either way, so declining
                // throws the edits away.
                if (result.getBoolean("result", false)) {
                    sendParcelableResult("result", new Action.MultiAction(this.actions));
                }
                closeSelf();
                break;
        }
    }
}
