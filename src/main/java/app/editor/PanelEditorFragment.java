/*
 * Edits a square grid of actions kept as a flat array of 4, 9 or 16 slots; each list row is a grid
 * row that expands to one sub item per column. getItemCount loads the array from args and derives
 * columns, which toIndex and the click handlers rely on. A pick from ActionListFragment replaces
 * one cell and sets the "changed" flag. The OK button or a confirmed back press sends the whole
 * array back as "result".
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import app.core.Action;
import app.ui.ConfirmDialog;
import app.util.Logger;

import com.landetro.xedgepro.R;

import java.util.Arrays;

public class PanelEditorFragment extends ActionPanelFragment {
    private int columns;
    /**
     * Loaded from args by getItemCount and written back by onSaveInstanceState, so edits survive
     * recreation.
     */
    private Action[] actions;

    private int toIndex(int row, int column) {
        // Row-major order: in a 3 × 3 grid, row 1, column 2 is slot 1 * 3 + 2 = 5.
        return row * columns + column;
    }
    @Override
    protected ListItem createSubItem(int position) {
        Context context = getContext();
        // The row comes from the expanded item and the column from the sub item's position.
        Action action = actions[toIndex(getCurrentIndex(), position)];
        return new IconItem(columnLabel(position), action.getTitle(context), getActionIcon(action));
    }
    @Override
    protected void showPanelTitle() {
        setTitleRes(R.string.action_custom_panel);
        Bundle args = getArgs();
        // Read-only panels get no OK button, and an unchanged panel closes without sending a
        // result.
        if (args.getBoolean("editable", false)) {
            addActionButton(R.drawable.ic_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getArgs().getBoolean("changed", false)) {
                        saveActions();
                    }
                    closeSelf();
                }
            });
        }
    }
    /**
     * The array is put into args as given. getItemCount later replaces its null slots with
     * the none action.
     */
    public PanelEditorFragment withArguments(CharSequence alias, Action[] actions, boolean editable) {
        Bundle args = getArgs();
        args.putCharSequence("alias", alias);
        args.putParcelableArray("actions", actions);
        args.putBoolean("editable", editable);
        return this;
    }
    /**
     * Expanding a row shows one sub item per column.
     */
    @Override
    protected void onItemClick(int position) { selectItemValue(position, columns); }
    @Override
    protected void selectSubOption(int position) {
        Bundle args = getArgs();
        CharSequence title = args.getCharSequence("alias");
        // An unnamed panel, such as one being created, uses the generic panel title.
        if (title == null) { title = getStringText(R.string.action_custom_panel); }
        pushFragmentForResult(new ActionListFragment().withFlagAndTriple(6, title,
                rowLabel(getCurrentIndex()), columnLabel(position)), DIALOG_ACTION_MENU);
    }
    @Override
    protected boolean onSubItemLongClick(int position) {
        Action action = actions[toIndex(getCurrentIndex(), position)];
        // The last argument tells the action menu whether the panel may be edited.
        showActionMenuWithFlags(action, DIALOG_ACTION_MENU, 6, getArgs().getBoolean("editable"));
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        getArgs().putParcelableArray("actions", actions);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void handleBack() {
        if (getArgs().getBoolean("changed", false)) {
            showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_save_message)), DIALOG_SAVE);
        } else {
            super.handleBack();
        }
    }

    @Override
    protected int getItemCount() {
        // With no array in args, 4 slots (2 × 2) are used. Null slots become the none action so
        // that getTitle can be called on every cell.
        Parcelable[] stored = getArgs().getParcelableArray("actions");
        // Copied into an Action array: a bundle read back from a parcel holds a Parcelable array.
        actions = (stored == null) ? new Action[4] : Arrays.copyOf(stored, stored.length, Action[].class);
        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == null) { actions[i] = Action.getNoneAction(); }
        }
        int length = actions.length;
        if (length == 9) {
            columns = 3;
        } else if (length == 16) {
            columns = 4;
        } else {
            columns = 2;
        }
        // Also the row count, since the grid is square: 9 slots give 3 rows of 3.
        return columns;
    }
    private static final int DIALOG_ACTION_MENU = 1;
    private static final int DIALOG_SAVE = 2;
    @Override
    protected void onActionResult(Bundle result, int code) {
        switch (code) {
            case DIALOG_ACTION_MENU: // action picked
                Context context = getContext();
                Action action = result.getParcelable("result");
                if (action == null) { return; }

                // The cell is the one at the expanded row and the sub item last chosen.
                int row = getSelectedPosition();
                int column = getSubItemIndex();
                actions[toIndex(row, column)] = action;
                // Setting the flag makes the OK button and the back press offer to save.
                getArgs().putBoolean("changed", true);

                // Only the edited sub item is updated, instead of rebuilding the row.
                IconItem v = (IconItem) getSubItemView(column);
                v.setSubText(action.getTitle(context));
                v.setImageDrawable(getActionIcon(action));
                break;

            case DIALOG_SAVE:
                if (result.getBoolean("result", false)) {
                    saveActions();
                }
                // Closes whether or not the user chose to save.
                closeSelf();
                break;

            default: Logger.warn("Unknown code: " + code); break;
        }
    }
    /**
     * Sends the array as it stands, so slots never picked hold the none action.
     */
    private void saveActions() {
        Bundle result = new Bundle(1);
        result.putParcelableArray("result", actions);
        sendResult(result);
    }
}
