package com.landetro.xedgepro.ui;

import android.view.View;

import com.landetro.xedgepro.R;

import app.editor.ActionCollectionFragment;
import app.editor.BackupFragment;
import app.editor.CustomPanelListFragment;
import app.editor.FloatingWidgetFragment;
import app.editor.FreezerFragment;
import app.editor.GestureRecordListFragment;
import app.editor.HelpFragment;
import app.editor.HiddenAppsFragment;
import app.editor.LogsFragment;
import app.editor.SavedActionListEditor;
import app.editor.SettingsFragment;
import app.editor.VariableListFragment;
import app.editor.TriggerListEditor;
import app.ui.BaseListFragment;
import app.ui.ElemActivity;
import app.util.Logger;

/**
 * The launcher activity: its first screen lists the screens that no other screen opens.
 */
public class MainActivity extends ElemActivity {
    @Override
    protected ElemFragment createContentFragment() {
        return new MainScreen();
    }

    public static class MainScreen extends BaseListFragment {
        /** Each row: the title of the screen it opens. */
        private static final int[] TITLES = { R.string.logs, R.string.gesture_records, R.string.backups,
                R.string.help_and_support, R.string.preferences, R.string.select_floating_widget, R.string.variables,
                R.string.more_triggers, R.string.action_collection, R.string.custom_panels,
                R.string.saved_multi_actions, R.string.freezer, R.string.hidden_apps };

        private ElemFragment createScreen(int position) {
            switch (TITLES[position]) {
                case R.string.logs: return new LogsFragment().setLogs(Logger.getLogs());
                case R.string.gesture_records: return new GestureRecordListFragment();
                case R.string.backups: return new BackupFragment();
                case R.string.help_and_support: return new HelpFragment();
                case R.string.preferences: return new SettingsFragment();
                case R.string.select_floating_widget: return new FloatingWidgetFragment();
                case R.string.variables: return new VariableListFragment();
                case R.string.more_triggers: return new TriggerListEditor();
                case R.string.action_collection: return new ActionCollectionFragment().withSelectMode(false);
                case R.string.custom_panels: return new CustomPanelListFragment();
                case R.string.saved_multi_actions: return new SavedActionListEditor();
                case R.string.freezer: return new FreezerFragment();
                case R.string.hidden_apps: return new HiddenAppsFragment();
            }
            return null;
        }

        @Override
        protected int getItemCount() {
            return TITLES.length;
        }

        @Override
        protected View createItemView(int position) {
            return new ListItem(getStringText(TITLES[position]));
        }

        @Override
        protected void onItemClick(int position) {
            pushFragment(createScreen(position));
        }

        @Override
        protected void initToolbar() {
            super.initToolbar();
            setTitleRes(R.string.app_name);
        }
    }
}
