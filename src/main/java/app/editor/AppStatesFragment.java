/*
 * Lists apps from an AppList and, under the expanded app, shows one sub-row per app-state trigger
 * holding the action stored in an AppStateStore for that package and trigger. Sub-row i shows
 * label LABEL_IDS[i] and reads or writes trigger KEY_IDS[i]. Tapping a sub-row opens an
 * ActionListFragment with request code 1, and onActionResult stores the returned action and
 * updates both the app row highlight and the sub-row. The toolbar delete button asks for
 * confirmation with request code 2 and then resets the whole store and refreshes every visible
 * row.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.AppStateStore;
import app.ui.BaseListFragment;
import app.ui.BaseListFragment.EmptyState;
import app.ui.BaseListFragment.IconItem;
import app.ui.ConfirmDialog;
import app.util.PackageUtils;
import app.util.PackageUtils.AppList;
import editor.decor.UiUtils;

/* 按应用设置应用状态触发的动作 */
public
class AppStatesFragment extends AbstractActionFragment implements ActionListFragment.ActionListMarker, BaseListFragment.ItemNameProvider {
    /**
     * Parallel to KEY_IDS: sub-rows are counted with KEY_IDS.length but the reset loop walks
     * LABEL_IDS.length, so both arrays must keep equal lengths.
     */
    private static final int[] LABEL_IDS = AppStateStore.TRIGGER_STRING_IDS;
    private static final int[] KEY_IDS = AppStateStore.TRIGGER_IDS;
    /**
     * A new store is created on every getItemCount call.
     */
    private AppStateStore stateStore;
    private AppList appSource;

    /*************************************************************************
     * ************************** 重写方法 ***********************************
     ************************************************************************/
    @Override
    protected boolean isActionItem(int position) {
        return true;
    }

    @Override
    public String[] getLabels() {
        return appSource.getAppLabels();
    }

    @Override
    protected void setData(Object dataSource) {
        appSource = (AppList) dataSource;
    }

    @Override
    protected View createItemView(int position) {
        String packageName = appSource.getPackageName(position);
        IconItem item = new IconItem(appSource.getAppLabel(position), packageName, appSource.getAppIcon(position));
        if (!appSource.isEnabled(position)) {
            item.setDimmed(true);
            item.setImageColorFilter(UiUtils.grayscaleFilter);
        }
        // Highlighted when the store holds any state for this package.
        item.setHighLight(stateStore.hasApp(packageName));
        return item;
    }

    @Override
    protected View createSubItem(int keyIndex) {
        // getCurrentIndex gives the expanded app row, so the state is looked up for that package
        // and the trigger at keyIndex.
        Action action = stateStore.getState(appSource.getPackageName(getCurrentIndex()), KEY_IDS[keyIndex]);
        return new IconItem(getStringText(LABEL_IDS[keyIndex]), action.getTitle(getContext()), getActionIcon(action));
    }

    @Override
    protected void onItemClick(int position) {
        // Expands the tapped app into KEY_IDS.length sub-rows, one per trigger.
        selectItemValue(position, KEY_IDS.length);
    }

    @Override
    protected EmptyState createEmptyView() {
        // Assigns the cached list as a side effect; only a missing cache produces the default
        // empty state.
        return (appSource = PackageUtils.getCachedAppList()) != null ? null : new EmptyState.DefaultEmptyState();
    }

    @Override
    protected boolean onSubItemLongClick(int keyIndex) {
        String packageName = appSource.getPackageName(getCurrentIndex());
        showActionMenu(stateStore.getState(packageName, KEY_IDS[keyIndex]), 1, 6);
        return true;
    }

    @Override
    protected void selectSubOption(int keyIndex) {
        ActionListFragment f = new ActionListFragment().withFlagAndTriple(6,
                getStringText(R.string.app_state), appSource.getAppLabel(getCurrentIndex()),
                getStringText(LABEL_IDS[keyIndex]));
        // Request code 1 routes the chosen action back to case 1 of onActionResult.
        pushFragmentForResult(f, 1);
    }

    @Override
    protected int getItemCount() {
        // createItemView and createSubItem read stateStore, so it must exist by the time rows are
        // built.
        stateStore = new AppStateStore();
        if (appSource == null) {
            appSource = PackageUtils.getAppList(getAppContext());
        }

        return appSource.size();
    }

    /*************************************************************************
     * ************************ ElemFragment *********************************
     ************************************************************************/
    @Override
    protected void initToolbar() {
        super.initToolbar();

        setTitleRes(R.string.app_state);

        addActionButton(R.drawable.ic_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the store is empty there is nothing to clear, so no confirmation is shown.
                if (!stateStore.isEmpty()) {
                    showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_clear_all)), 2);
                }
            }
        });
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                Action action = result.getParcelable("result");
                // A missing action means the picker returned nothing, so the rows are left
                // unchanged.
                if (action == null) return;

                // These identify the app row and trigger row that opened the picker.
                int selected = getSelectedPosition();
                int subIndex = getSubItemIndex();
                try {
                    String packageName = appSource.getPackageName(selected);
                    stateStore.setState(getAppContext(), packageName, KEY_IDS[subIndex], action);
                    ((IconItem) getItemView(selected)).setHighLight(stateStore.hasApp(packageName));
                    IconItem item = (IconItem) getSubItemView(subIndex);
                    item.setImageDrawable(getActionIcon(action));
                    item.setSubText(action.getTitle(item.getContext()));
                } catch (Throwable e) {
                    showError(e);
                }
                break;

            case 2:
                if (result.getBoolean("result", false)) {
                    try {
                        Context context = getAppContext();
                        stateStore.reset(context);
                        // After a reset no app has state, so every highlight is cleared without
                        // querying the store.
                        for (int i = 0; i < appSource.size(); i++) ((IconItem) getItemView(i)).setHighLight(false);
                        selected = getCurrentIndex();
                        // Only sub-rows that currently exist are refreshed; null views are
                        // skipped. Each is re-read from the reset store, so whatever getState
                        // returns for a cleared trigger is shown.
                        for (int i = 0; i < LABEL_IDS.length; i++) {
                            IconItem item = (IconItem) getSubItemView(i);
                            if (item == null) continue;

                            action = stateStore.getState(appSource.getPackageName(selected), KEY_IDS[i]);
                            item.setSubText(action.getTitle(context));
                            item.setImageDrawable(getActionIcon(action));
                        }
                        updateSubItems();
                        showMessageRes(R.string.saved);
                    } catch (Throwable e) {
                        showError(e);
                    }
                }
        }
    }
}
