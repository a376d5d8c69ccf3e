/*
 * Edits pie menu actions for each screen edge: four edge rows, each expanding into 12 items, six
 * on the first level and six on the second. Each item's action is read from settings by edge and
 * item. Choosing an item opens ActionListFragment, and onActionResult stores the result under
 * group 2 and refreshes that item. getItemCount sets pieLabels and settings, which the other
 * methods need.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.SettingsStore;

public class PieFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker {
    private SettingsStore settings;
    private CharSequence[] pieLabels = null;

    public String pieItemLabel(int column) {
        // Columns 0 to 5 are level 1 and 6 to 11 are level 2. For example, column 7 gives level 2,
        // item 2.
        return column < 6 ? getString(R.string.pie_level_1_item_index_f, column+1)
                          : getString(R.string.pie_level_2_item_index_f, column+1-6);
    }

    @Override
    protected ListItem createItemView(int position) {
        return new ListItem(pieLabels[position]);
    }

    @Override
    protected ListItem createSubItem(int column) {
        Context context = getContext();
        Action action = settings.getPieAction(getCurrentIndex(), column);
        return new IconItem(pieItemLabel(column), action.getTitle(context), getActionIcon(action));
    }

    @Override
    protected boolean isActionItem(int row) {
        return true;
    }

    @Override
    protected void onItemClick(int row) {
        // 12 covers both levels of six items.
        selectItemValue(row, 12);
    }

    @Override
    protected void selectSubOption(int column) {
        // No request key is given here; onActionResult does not check the key.
        pushFragment(new ActionListFragment().withFlagAndTriple(
                6,
                getStringText(R.string.pie), pieLabels[getCurrentIndex()], pieItemLabel(column)));
    }

    @Override
    protected boolean onSubItemLongClick(int column) {
        Action action = settings.getPieAction(getCurrentIndex(), column);
        // Key 1 for the action menu's result.
        showActionMenu(action, 1, 6);
        return true;
    }

    @Override
    protected int getItemCount() {
        // Built here, so createItemView depends on this having run. The order left, right, top, bottom
        // fixes each edge's row index.
        pieLabels = new CharSequence[] { getStringText(R.string.edge_left), getStringText(R.string.edge_right),
                getStringText(R.string.edge_top), getStringText(R.string.edge_bottom)};

        settings = getAppInstance().getSettings();
        return pieLabels.length;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.pie);
    }

    @Override
    protected void onActionResult(Bundle bundle, int key) {
        Context context = getContext();
        Action action = bundle.getParcelable("result");
        // A null result leaves the setting unchanged.
        if (action == null) return;

        int index = getSelectedPosition();
        int column = getSubItemIndex();
        // Pie actions are stored under group 2, addressed by edge and item, while the panel uses
        // group 3.
        settings.setAction(context, 2, index, column, action);

        IconItem view = (IconItem) getSubItemView(column);
        view.setSubText(action.getTitle(context));
        view.setImageDrawable(getActionIcon(action));
    }
}
