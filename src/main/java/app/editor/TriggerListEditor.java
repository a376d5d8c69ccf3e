/*
 * Shows one row per trigger listed in ModuleSettings.Triggers, each with the action the settings
 * store currently assigns to it. Tapping a row opens an action picker with request 1. The picked
 * action is written to the store for that trigger, and the row's title and icon are refreshed.
 * getItemCount loads the settings store, so the list must be counted before rows are built or any
 * click is handled.
 */
package app.editor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.core.Action;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.ui.BaseListFragment;

import com.landetro.xedgepro.R;

public class TriggerListEditor extends AbstractActionFragment implements ActionListFragment.ActionListMarker, BaseListFragment.ItemNameProvider {

    private static final int triggerCount = ModuleSettings.Triggers.count;

    private SettingsStore settingsStore;

    /**
     * entries is a flat array of pairs: an even index holds a trigger id and the next index holds
     * its title string. Position 3, for example, reads entries 6 and 7.
     */
    private int triggerIdAt(int position) {
        return ModuleSettings.Triggers.entries[position * 2];
    }

    private CharSequence triggerTitleAt(int position) {
        return getStringText(ModuleSettings.Triggers.entries[position * 2 + 1]);
    }

    @Override
    public String[] getLabels() {
        String[] list = new String[triggerCount];
        for (int i=0; i<triggerCount; ++i) {
            list[i] = triggerTitleAt(i).toString();
        }
        return list;
    }



    @Override
    protected View createItemView(int position) {
        int triggerId = triggerIdAt(position);
        Action action = settingsStore.getTriggerAction(triggerId);
        ListItem iAction = new IconItem(triggerTitleAt(position), action.getTitle(getContext()), getActionIcon(action));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && triggerId == 27) {
            iAction.setEnabled(false);
        }
        return iAction;
    }

    @Override
    protected void onItemClick(int position) {
        BaseListFragment triggerPicker = new ActionListFragment().withFlagAndHint(6, triggerTitleAt(position));
        pushFragmentForResult(triggerPicker, 1);
    }

    @Override
    protected boolean onItemLongClick(int position) {
        showActionMenu(settingsStore.getTriggerAction(triggerIdAt(position)), 1, 6);
        return true;
    }


    @Override
    protected int getItemCount() {
        // The store is fetched here because row building and the click handlers use the field, and
        // the rows are counted before any of them runs.
        this.settingsStore = getAppInstance().getSettings();
        return triggerCount;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.more_triggers);
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                final Action action = result.getParcelable("result");
                // A null result leaves the trigger's stored action and its row unchanged.
                if (action != null) {
                    int position = getSelectedPosition();
                    Context context = getContext();
                    settingsStore.setTriggerAction(context, triggerIdAt(position), action);
                    IconItem iAction = (IconItem) getItemView(position);
                    iAction.setSubText(action.getTitle(context));
                    iAction.setImageDrawable(getActionIcon(action));
                }
                break;
        }
    }
}
