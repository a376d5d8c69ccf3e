/*
 * Edits the action list of the left or right side bar and saves it after every change. configure
 * stores the side and seeds the list. Each insert, move, remove or replace calls super and then
 * saves the whole list to settings as one MultiAction. Because edits are already saved, back
 * closes at once.
 */
package app.editor;

import java.util.ArrayList;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.ModuleSettings;
import app.core.SettingsStore;

public class SideBarFragment extends ActionListEditor {

    private void saveSideBarActions() {
        SettingsStore settings = getAppInstance().getSettings();
        if (settings != null) {
            ArrayList<Action> actions = loadActions();
            // Side 0 is the left bar and any other value is the right bar, matching the title
            // chosen in initToolbar.
            settings.saveSideBar(getActivity(), getArgs().getInt("side"), new Action.MultiAction(actions));
        }
    }

    @Override
    protected int getLeadingItemCount() {
        return 6;
    }

    @Override
    protected void insertAction(int index, Action action) {
        super.insertAction(index, action);
        saveSideBarActions();
    }

    @Override
    protected void moveAction(int index, boolean up) {
        super.moveAction(index, up);
        saveSideBarActions();
    }

    @Override
    protected void removeAction(int index) {
        super.removeAction(index);
        saveSideBarActions();
    }

    @Override
    protected void replaceAction(int index, Action action) {
        super.replaceAction(index, action);
        saveSideBarActions();
    }

    @Override
    protected void initToolbar() {
        // Side 0 shows the left title, and any other value the right title.
        setTitleRes(getArgs().getInt("side", 0)==0 ? R.string.left_side_bar : R.string.right_side_bar);
    }

    public SideBarFragment configure(ModuleSettings settings, int side) {
        getArgs().putInt("side", side);
        setActions(settings.getSideBar(side).actions, true);
        return this;
    }

    @Override
    protected void handleBack() {
        // No save prompt is needed, because each change was saved as it was made.
        closeSelf();
    }
}
