/*
 * Lists installed packages as expandable groups whose sub-items are their activities. Picking an
 * activity returns an ActivityAction; a long press on one opens the action menu. The package list
 * comes from PackageUtils: createEmptyView takes the cached copy or shows an empty state, and
 * getItemCount loads the list if it is still null. UiSettings key 3 is passed to both loaders as a
 * boolean. The toolbar's visibility button sets that key to 0 (exported activities only) or 1 (all
 * activities) and reloads the list.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.UiSettings;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.util.PackageUtils;

/**
 * Packages are groups and their activities are sub-items. Choosing an activity returns an
 * ActivityAction for it.
 */
public class ActivityListFragment extends ActionPickerFragment implements BaseListFragment.ItemNameProvider {
    /**
     * Set by setData, createEmptyView or getItemCount; every item callback reads it.
     */
    private PackageUtils.PackageList packageList = null;

    @Override
    protected boolean isActionItem(int index) {
        // Every package row can expand.
        return true;
    }

    @Override
    protected ListItem createItemView(int index) {
        ListItem item = new IconItem(packageList.getLabel(index), packageList.getPackageName(index),
                packageList.getPackageIcon(index));
        // Disabled packages stay in the list but are dimmed.
        if (!packageList.isEnabled(index)) item.setDimmed(true);

        return item;
    }

    @Override
    protected ListItem createSubItem(int index) {
        int group = getCurrentIndex();
        ListItem item = new IconItem(packageList.getActivityLabel(group, index), packageList.getActivityShortName(group, index),
                packageList.getActivityIcon(group, index));
        // Activities that are not exported are dimmed but can still be chosen.
        if (!packageList.isActivityExported(group, index)) item.setDimmed(true);

        return item;
    }

    @Override
    public String[] getLabels() {
        return packageList.getLabels();
    }

    @Override
    protected void setData(Object data) {
        packageList = (PackageUtils.PackageList) data;
    }

    @Override
    protected void onItemClick(int index) {
        // The value passed is getActivityCount for that package.
        selectItemValue(index, packageList.getActivityCount(index));
    }

    @Override
    protected EmptyState createEmptyView() {
        // The assignment sits inside the condition. A cached list both fills packageList and
        // removes the empty view; a null cache shows ActivityEmptyState.
        return (packageList = PackageUtils.getCachedPackageList(UiSettings.getInstance().get(3) == 1)) != null ?
                null : new EmptyState.ActivityEmptyState();
    }

    @Override
    protected void onItemValueChanged(int index, int newValue) {
        // Only in-range indexes whose getActivityCount still equals the new value are forwarded;
        // other changes are dropped.
        if (index >= 0 && index < packageList.size() && packageList.getActivityCount(index) == newValue)
            super.onItemValueChanged(index, newValue);
    }

    @Override
    protected void selectSubOption(int subIndex) {
        int group = getCurrentIndex();
        // The group is the expanded package, and subIndex picks one of its activities.
        Action action = new Action.ActivityAction(packageList.getPackageNameCopy(group), packageList.getActivityName(group, subIndex));
        returnResult(action);
    }

    @Override
    protected boolean onSubItemLongClick(int subIndex) {
        int group = getCurrentIndex();
        Action action = new Action.ActivityAction(packageList.getPackageNameCopy(group), packageList.getActivityName(group, subIndex));
        showActionMenu(action);

        return true;
    }

    @Override
    protected int getItemCount() {
        // Loads the list here only when neither setData nor the cache provided one.
        if (packageList == null)
            packageList = PackageUtils.getPackageList(getContext(), UiSettings.getInstance().get(3) == 1);

        return packageList.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_activity);

        addActionButton(R.drawable.ic_visibility, view -> showVisibilityMenu(view));
    }

    @Override
    protected void onPickerResult(Bundle result, int tag) {
        if (tag == 1) {
            int option = result.getInt("result", 0);
            // Only the two menu positions are accepted; any other value leaves the setting
            // unchanged.
            if (option != 0 && option != 1) return;
            try {
                UiSettings.getInstance().set(3, option);
                // Reloads so the list is rebuilt with the new visibility; any error is shown to
                // the user.
                reloadItems();
            } catch (Throwable e) {showError(e);}
        }
    }

    private void showVisibilityMenu(View anchor) {
        // Preselects position 1 when the setting is 1 and position 0 otherwise, so the dialog
        // shows the current choice. The result comes back with tag 1.
        showDialogForResult(new ChoiceDialog().setChoices(
                new CharSequence[] {getStringText(R.string.show_activities_exported_only),
                getStringText(R.string.show_all_activities)}, UiSettings.getInstance().get(3) == 1 ? 1 : 0), 1);
    }
}
