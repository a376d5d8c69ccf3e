/*
 * Lists app entries from an ActivityList and returns an AppAction for the tapped package to the
 * action picker. If createEmptyView finds a cached list, it stores it in the field and shows no
 * empty state. Otherwise getItemCount loads the hidden-activity list on demand. All item callbacks
 * then read labels, icons and package names by position from that same field.
 */
package app.editor;

import android.os.Bundle;

import com.landetro.xedgepro.R;

import app.core.Action.AppAction;
import app.ui.BaseListFragment;
import app.ui.BaseListFragment.EmptyState;
import app.ui.BaseListFragment.IconItem;
import app.ui.BaseListFragment.ListItem;
import app.util.PackageUtils;
import app.util.PackageUtils.ActivityList;
import editor.decor.UiUtils;

public class AppSelectFragment extends ActionPickerFragment implements BaseListFragment.ItemNameProvider {
    /**
     * Holds the list that every callback indexes by position; it is set by setData,
     * createEmptyView or getItemCount.
     */
    private ActivityList activityList;

    @Override
    protected ListItem createItemView(int position) {
        IconItem item = new IconItem(activityList.getItemLabel(position), null,
                activityList.getItemIcon(position));
        // Disabled entries stay selectable, but their icon is drawn through a grayscale filter.
        if (!activityList.isEnabled(position)) {
            item.setImageColorFilter(UiUtils.grayscaleFilter);
        }
        return item;
    }

    @Override
    public String[] getLabels() {
        return activityList.getItemLabels();
    }

    @Override
    protected void setData(Object o) {
        this.activityList = (ActivityList) o;
    }

    @Override
    protected void onItemClick(int position) {
        returnResult(new AppAction(activityList.getPackageName(position)));
    }

    @Override
    protected boolean onItemLongClick(int position) {
        // Positions at or past the list size are not app rows, so they fall back to the base
        // long-click handling.
        if (position < activityList.size()) {
            showActionMenu(new AppAction(activityList.getPackageName(position)));
            return true;
        } else {
            return super.onItemLongClick(position);
        }
    }

    @Override
    protected void onPickerResult(Bundle attachments, int requestCode) {}

    @Override
    protected EmptyState createEmptyView() {
        // Assigns the cached list as a side effect; a non-null cache means no empty view is
        // needed.
        return (activityList = PackageUtils.getCachedActivityList()) != null ? null : new EmptyState.SimpleEmptyState();
    }

    @Override
    protected int getItemCount() {
        if (activityList == null) {
            // Loads the list synchronously when neither setData nor the cache supplied one.
            activityList = PackageUtils.getHiddenActivityList(getAppContext());
        }

        return activityList.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        setTitleRes(R.string.select_app);
    }
}
