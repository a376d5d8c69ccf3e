/*
 * Edits the shortcut panel as four rows, each expanding into four column slots, and each slot
 * holds an action read from settings. Choosing a slot opens ActionListFragment with key 1.
 * onActionResult stores the result under settings group 3, at the selected row and column, and
 * updates that slot's view. getItemCount loads settings, so the builders that read it depend on it
 * having run first.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.SettingsStore;
import app.util.Logger;

public class ActionPanelFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    private SettingsStore settings;

    protected String columnLabel(int column) {
        // Labels are 1-based: column 0 shows as column 1.
        return getString(R.string.column_index_f, column+1);
    }

    protected String rowLabel(int row) {
        return getString(R.string.row_index_f, row+1);
    }

    @Override
    protected ListItem createItemView(int position) {
        return new ListItem(rowLabel(position));
    }

    @Override
    protected boolean isActionItem(int row) {
        return true;
    }

    @Override
    protected ListItem createSubItem(int column) {
        Context context = getContext();
        Action action = settings.getPanelAction(getCurrentIndex(), column);
        return new IconItem(columnLabel(column), action.getTitle(context), getActionIcon(action));
    }

    protected void showPanelTitle() {
        setTitleRes(R.string.shortcuts_panel);
    }

    @Override
    protected void onItemClick(int row) {
        // Each row expands into four column sub-items.
        selectItemValue(row, 4);
    }

    @Override
    protected void selectSubOption(int column) {
        // Flag 6 and the panel, row and column labels go to the list as its hint; key 1 is the
        // only key onActionResult accepts.
        pushFragmentForResult(
                new ActionListFragment().withFlagAndTriple(
                        6,
                        getStringText(R.string.shortcuts_panel), rowLabel(getCurrentIndex()), columnLabel(column)),
                1);
    }

    @Override
    protected boolean onSubItemLongClick(int column) {
        Action action = settings.getPanelAction(getCurrentIndex(), column);
        // Uses key 1 so that a menu result takes the same path as a list result.
        showActionMenu(action, 1, 6);
        return true;
    }

    @Override
    protected int getItemCount() {
        settings = getAppInstance().getSettings();
        return 4;
    }

    @Override
    protected final void initToolbar() {
        super.initToolbar();
        showPanelTitle();
    }

    @Override
    protected void onActionResult(Bundle bundle, int key) {
        // Any other key is logged and ignored.
        if (key != 1) {
            Logger.warn("Unknown code: " + key);
            return;
        }

        Context context = getContext();
        Action action = bundle.getParcelable("result");
        if (action == null) return;

        int index = getSelectedPosition();
        int column = getSubItemIndex();
        // The expanded row and the chosen column address the slot in group 3.
        settings.setAction(context, 3, index, column, action);

        IconItem view = (IconItem) getSubItemView(column);
        view.setSubText(action.getTitle(context));
        view.setImageDrawable(getActionIcon(action));
    }
}
