/*
 * Shows two settings groups, one built from the ignore label and flag arrays and one from the
 * intercept arrays, and each group expands into checkboxes. Every checkbox reads its starting
 * state from the settings store by flag and writes the new state back on each change. The store is
 * fetched in getItemCount, and sub-item creation depends on that having run first.
 */
package app.editor;

import android.view.View;
import android.widget.CompoundButton;

import app.core.Options.EdgeOptions;
import app.core.SettingsStore;
import app.ui.BaseListFragment;
import com.landetro.xedgepro.R;

public class GameModeFragment extends BaseListFragment implements EdgeOptions {

    private SettingsStore settingsStore;

    @Override
    protected boolean isActionItem(int position) {
        return true;
    }

    @Override
    protected View createItemView(int section) {
        return new ListItem(getStringText(section == 0 ? R.string.ignore_edges : R.string.intercept_keys));
    }

    @Override
    protected View createSubItem(int flatPosition) {
        // The open section picks which pair of parallel label and flag arrays is indexed, and
        // flatPosition must stay below the length that onItemClick passed as the count.
        final int section = getCurrentIndex();
        final int titleResId;
        final int flag;
        if (section == 0) {
            titleResId = ignoreLabelIds[flatPosition];
            flag = ignoreFlags[flatPosition];
        }
        else {
            titleResId = interceptLabelIds[flatPosition];
            flag = interceptFlags[flatPosition];
        }
        CheckBoxItem item = new CheckBoxItem(getStringText(titleResId), null, settingsStore.getBoolean(flag));
        // flag is a captured final local, so each listener writes only its own setting, never the
        // one of a row built later.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsStore.putBoolean(buttonView.getContext(), flag, isChecked);
            }
        });
        return item;
    }

    @Override
    protected void onItemClick(int section) {
        // Example: if the ignore arrays hold three entries, opening section 0 offers flat
        // positions 0 to 2.
        final int count = section == 0 ? ignoreLabelIds.length : interceptLabelIds.length;
        selectItemValue(section, count);
    }

    @Override
    protected void selectSubOption(int flatPosition) {
        ((CheckBoxItem) getSubItemView(flatPosition)).toggle();
    }

    @Override
    protected int getItemCount() {
        // Assigned here rather than at construction, because createSubItem reads it when it builds
        // each checkbox.
        settingsStore = getAppInstance().getSettings();
        return 2;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.action_game_mode);
    }
}
