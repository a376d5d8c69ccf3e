/*
 * Shows the app's main list: the activity's content is a MainScreen, whose rows are the entries of
 * TITLES in order. A click on a row builds the screen for that row's title in createScreen and
 * pushes it, so TITLES alone sets the order and count of rows, and the switch decides what each
 * one opens.
 */
package com.landetro.xedgepro.ui;

import android.view.View;

import com.landetro.xedgepro.R;

import app.editor.ActionCollectionFragment;
import app.editor.ActionPanelFragment;
import app.editor.AppStatesFragment;
import app.editor.BackupFragment;
import app.editor.CustomPanelListFragment;
import app.editor.FreezerFragment;
import app.editor.GestureRecordListFragment;
import app.editor.GestureSettingsFragment;
import app.editor.HelpFragment;
import app.editor.HiddenAppsFragment;
import app.editor.KeySequenceFragment;
import app.editor.LogsFragment;
import app.editor.PieFragment;
import app.editor.SavedActionListEditor;
import app.editor.ScheduleEditorFragment;
import app.editor.SettingsFragment;
import app.editor.SideBarFragment;
import app.editor.TileListFragment;
import app.editor.TriggerListEditor;
import app.ui.BaseListFragment;
import app.ui.ElemActivity;
import app.util.Logger;

/**
 * The launcher activity: its first screen lists the screens that no other screen opens.
 */
public class MainActivity extends ElemActivity {
    /**
     * A new MainScreen on each call.
     */
    @Override
    protected ElemFragment createContentFragment() {
        return new MainScreen();
    }

    /**
     * A row's position indexes TITLES; getItemCount, createItemView and createScreen all read the
     * same array.
     */
    public static class MainScreen extends BaseListFragment {
        /** Each row: the title of the screen it opens. */
        private static final int[] TITLES = { R.string.logs, R.string.gesture_records, R.string.backups,
                R.string.help_and_support, R.string.preferences,
                R.string.more_triggers, R.string.action_collection, R.string.custom_panels,
                R.string.saved_multi_actions, R.string.freezer, R.string.hidden_apps,
                R.string.gestures, R.string.keys, R.string.pie, R.string.shortcuts_panel, R.string.left_side_bar,
                R.string.right_side_bar, R.string.app_state, R.string.schedule, R.string.tiles };

        /**
         * Picks the screen by the title at position, not by the position itself, so moving a title
         * in TITLES moves its row without changing this switch; a title with no case here gives
         * null.
         */
        private ElemFragment createScreen(int position) {
            switch (TITLES[position]) {
                // The logs are fetched from Logger at click time and handed to the new screen.
                case R.string.logs: return new LogsFragment().setLogs(Logger.getLogs());
                case R.string.gesture_records: return new GestureRecordListFragment();
                case R.string.backups: return new BackupFragment();
                case R.string.help_and_support: return new HelpFragment();
                case R.string.preferences: return new SettingsFragment();
                case R.string.more_triggers: return new TriggerListEditor();
                case R.string.action_collection: return new ActionCollectionFragment().withSelectMode(false);
                case R.string.custom_panels: return new CustomPanelListFragment();
                case R.string.saved_multi_actions: return new SavedActionListEditor();
                case R.string.freezer: return new FreezerFragment();
                case R.string.hidden_apps: return new HiddenAppsFragment();
                case R.string.gestures: return new GestureSettingsFragment();
                case R.string.keys: return new KeySequenceFragment();
                case R.string.pie: return new PieFragment();
                case R.string.shortcuts_panel: return new ActionPanelFragment();
                // Both side bars use SideBarFragment over the app's settings; the second argument
                // of configure tells them apart, 0 for the left row and 1 for the right.
                case R.string.left_side_bar: return new SideBarFragment().configure(getAppInstance().getSettings(), 0);
                case R.string.right_side_bar: return new SideBarFragment().configure(getAppInstance().getSettings(), 1);
                case R.string.app_state: return new AppStatesFragment();
                case R.string.schedule: return new ScheduleEditorFragment();
                case R.string.tiles: return new TileListFragment();
            }
            return null;
        }

        @Override
        protected int getItemCount() {
            return TITLES.length;
        }

        @Override
        protected View createItemView(int position) {
            // The label is the string of the row's title, the same resource that selects its
            // screen.
            return new ListItem(getStringText(TITLES[position]));
        }

        @Override
        protected void onItemClick(int position) {
            // Each click builds a fresh fragment, so a screen opened twice does not share an
            // instance.
            pushFragment(createScreen(position));
        }

        @Override
        protected void initToolbar() {
            super.initToolbar();
            setTitleRes(R.string.app_name);
        }
    }
}
