/*
 * Lists the tiles held by Tiles.TileStore, one check box row per tile service in this app's
 * package. The check box mirrors whether the service component is enabled in PackageManager, and
 * toggling it enables or disables that component; disabling also removes the tile from the store
 * and sends internal command 23. Tapping a row edits the tile's action in an ActionEditorFragment
 * (request 1), and a long press offers edit, add, remove and enable or disable (request 2).
 */
package app.editor;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.EditableAction;
import app.core.Action.InternalCommandAction;
import app.core.Tiles;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.util.Constants;
import app.util.Logger;

public class TileListFragment extends BaseListFragment {
    private Tiles.TileStore tileStore;
    private PackageManager packageManager;

    /**
     * MATCH_DISABLED_COMPONENTS lets the label be read even while the service is disabled; on any
     * failure the service name itself is shown.
     */
    private CharSequence getServiceLabel(String serviceName) {
        try {
            return packageManager.getServiceInfo(new ComponentName(Constants.APP_PACKAGE, serviceName), PackageManager.MATCH_DISABLED_COMPONENTS).
                                                                                            loadLabel(packageManager);
        } catch (Throwable error) {
            Logger.error(error); return serviceName;
        }
    }

    private boolean isTileEnabled(String serviceName) {
        try {
            int state = packageManager.getComponentEnabledSetting(new ComponentName(Constants.APP_PACKAGE, serviceName));
            // The default state is the manifest's, which disables the tiles. A failed lookup
            // reports enabled.
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Throwable error) {
            Logger.error(error); return true;
        }
    }

    /**
     * The button is unused; the new check state alone decides the component state.
     */
    private void onTileToggled(final String serviceName, CompoundButton buttonView, boolean isChecked) {
        setTileEnabled(serviceName, isChecked);
    }

    private void broadcastTileEdit(String serviceName) {
        Action.perform(getContext(), new InternalCommandAction(22, serviceName));
    }

    private void broadcastTileRemoval(String serviceName) {
        Action.perform(getContext(), new InternalCommandAction(23, serviceName));
    }

    private void setTileEnabled(String serviceName, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // When disabling, the tile leaves the store and its removal is sent before the
            // component is switched off; enabling only changes the component setting.
            if (!enabled) {
                tileStore.removeTile(serviceName);
                broadcastTileRemoval(serviceName);
            }
            // DONT_KILL_APP keeps the app's own process running while its component state changes.
            packageManager.setComponentEnabledSetting(new ComponentName(Constants.APP_PACKAGE, serviceName),
                    state, PackageManager.DONT_KILL_APP);
        } catch (Throwable error) {
            Logger.error(error);
        }
    }

    @Override protected void onFragmentResult(Bundle result, int id) {
        if (id == 1) {
            Action action = result.getParcelable("result");
            if (action == null) return;

            try {
                int position = getSelectedPosition();
                // The store holds EditableActions, so any other action is wrapped before saving.
                if (action instanceof EditableAction) {
                    tileStore.setAction(position, (EditableAction) action);
                } else {
                    tileStore.setAction(position, new EditableAction(action));
                }

                // One try covers both the store write and the row update, so a failure is logged
                // and the rest of the update is skipped.
                CheckItem item = (CheckItem) getItemView(position);
                item.setSubText(action.getTitle(getContext()));
                item.setImageDrawable(getActionIcon(action));
            } catch (Throwable error) {
                Logger.error(error);
            }
        } else if (id == 2) {
            int index = result.getInt("result", -1); if (index < 0) return;
            int position = getSelectedPosition();
            switch (index) {
                case 0:
                    // Edit takes the same path as a plain tap.
                    onItemClick(position);
                    break;
                case 1:
                    ((CheckItem) getItemView(position)).setChecked(true);
                    broadcastTileEdit(tileStore.getServiceName(position));
                    break;
                case 2:
                    // Remove disables the component, which also drops the tile from the store,
                    // then rebuilds the row so it shows the current state.
                    setTileEnabled(tileStore.getServiceName(position), false);
                    refreshItem(position);
                    break;
                case 3:
                    ((CheckItem) getItemView(position)).toggle();
                    break;
                default:
                    break;
            }
        }
    }

    @Override protected View createItemView(int position) {
        EditableAction action = tileStore.getAction(position);
        // final so that the listener below, which outlives this call, can use it.
        final String serviceName = tileStore.getServiceName(position);
        CheckBoxItem item = new CheckItem(
                getServiceLabel(serviceName),
                action.getTitle(getContext()),
                getActionIcon(action),
                isTileEnabled(serviceName));
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTileToggled(serviceName, buttonView, isChecked);
            }
        });
        return item;
    }

    @Override protected void onItemClick(int position) {
        ActionEditorFragment editor = new ActionEditorFragment();
        // The edited action comes back as request 1, handled in onFragmentResult.
        editor.withAction(tileStore.getAction(position), 6);
        pushFragmentForResult(editor, 1);
    }

    @Override protected boolean onItemLongClick(int position) {
        CheckBoxItem item = (CheckItem) getItemView(position);
        CharSequence[] items = {
                getStringText(R.string.edit_tile),
                getStringText(R.string.add_tile),
                getStringText(R.string.remove_tile),
                getStringText(item.isChecked() ? R.string.disable_tile : R.string.enable_tile)
        };
        showDialogForResult(new ChoiceDialog().setItems(items), 2);
        return true;
    }

    @Override protected int getItemCount() {
        tileStore = Tiles.getInstance();
        packageManager = getContext().getPackageManager();
        // Both fields are set here, so the other methods rely on getItemCount having run first.
        return tileStore.size();
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.tiles);
    }
}
