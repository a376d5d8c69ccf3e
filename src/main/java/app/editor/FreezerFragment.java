package app.editor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.AppAction;
import app.core.Action.UnknownAction;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ConfirmDialog;
import app.util.AppUtils;
import app.util.Constants;
import app.util.Logger;
import app.util.PackageUtils;

import editor.decor.UiUtils;

/** 应用列表 */
public class FreezerFragment extends BaseListFragment implements BaseListFragment.ItemNameProvider {
    private PackageUtils.AppList freezerState;
    private PackageManager packageManager = null;

    /**
     * Returns false and shows dialog 2 when the module isn't active, or for this app, "android" or
     * system UI. An app that is already disabled always passes.
     */
    private boolean canFreeze(int position) {
        int message;
        if (!ApplicationMain.isModuleActivated()) {
            message = R.string.module_not_activated;
        } else if (freezerState.isEnabled(position)) {
            String packageName = freezerState.getPackageName(position);
            if (Constants.APP_PACKAGE.equals(packageName) ||
                "android".equals(packageName) ||
                "com.android.systemui".equals(packageName)) {
                message = R.string.unable_to_freeze_this_app;
            } else {
                return true;
            }
        } else {
            return true;
        }
        showDialog(new ConfirmDialog().setMessage(getTextRes(message)), 2); return false;
    }

    private void freezeAppAndRefresh() {
        final int position = selectedPosition();
        // The state is re-read after 500 ms instead of being assumed. The position is captured
        // now, and if there is no view nothing is refreshed.
        Action.perform(getActivity(), new UnknownAction(1, freezerState.getPackageName(position)));
        View rootView = getView();
        if (rootView != null) {
            rootView.postDelayed(() -> refreshFrozenItem(position), 500);
        }
    }

    private void unfreezeAppAndRefresh() {
        final int position = selectedPosition();
        Action.perform(getActivity(), new UnknownAction(2, freezerState.getPackageName(position)));
        View rootView = getView();
        if (rootView != null) {
            rootView.postDelayed(() -> refreshUnfrozenItem(position), 500);
        }
    }

    private void refreshFrozenItem(int position) {
        try {
            // The row is only marked frozen once the package manager reports the app disabled.
            // disableApp's return value is used as the row's new position.
            if (!packageManager.getApplicationInfo(freezerState.getPackageName(position), 0).enabled) {
                IconItem item = (IconItem) getItemView(position);
                item.markFrozen(); item.setImageColorFilter(UiUtils.grayscaleFilter);
                updateItem(position, freezerState.disableApp(position));
                PackageUtils.clearCaches();
            }
        } catch (PackageManager.NameNotFoundException error) {
            Logger.error(error);
        }
    }

    private void refreshUnfrozenItem(int position) {
        try {
            if (packageManager.getApplicationInfo(freezerState.getPackageName(position), 0).enabled) {
                IconItem item = (IconItem) getItemView(position);
                item.markUnfrozen(); item.setImageColorFilter(null);
                updateItem(position, freezerState.enableApp(position));
                PackageUtils.clearCaches();
            }
        } catch (PackageManager.NameNotFoundException error) {
            Logger.error(error);
        }
    }

    @Override protected void onDialogResult(Bundle result, int id) {
        if (result == null) return;
        switch (id) {
            case 0: {
                int index = result.getInt("result");
                int position = selectedPosition();
                switch (index) {
                    case 0:
                        if (freezerState.isEnabled(position)) {
                            // Freezing is blocked by canFreeze, and system apps first need a yes
                            // in dialog 1.
                            if (!canFreeze(position)) return;

                            if (freezerState.isSystemApp(position)) {
                                showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.unsafe_to_freeze_system_app)), 1);
                                return;
                            }
                        } else {
                            // Unfreezing needs the module; without it the explanatory dialog is
                            // shown.
                            if (ApplicationMain.isModuleActivated()) {
                                unfreezeAppAndRefresh();
                            } else {
                                showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.module_not_activated)), 2);
                            }

                            return;
                        }

                        freezeAppAndRefresh();
                        break;
                    case 1:
                        // With the module the launch goes through AppAction. Without it, only
                        // enabled apps are launched directly.
                        if (ApplicationMain.isModuleActivated()) {
                            Action.perform(context(), new AppAction(freezerState.getPackageName(position)));
                        } else if (freezerState.isEnabled(position)) {
                            AppUtils.launchApp(context(), freezerState.getPackageName(position));
                        } else {
                            showToast(R.string.module_not_activated);
                        }
                        break;
                    case 2:
                        AppUtils.openInStore(getActivity(), freezerState.getPackageName(position));
                        break;
                    case 3:
                        AppUtils.openAppSettings(context(), freezerState.getPackageName(position));
                        break;
                    default:
                        Logger.warn("Unknown index: " + index);
                }
                break;
            }
            // Dialog 1 is the system-app confirmation; only yes freezes.
            case 1:
                if (result.getBoolean("result", false)) {
                    freezeAppAndRefresh();
                }
                break;
            default:
                break;
        }
    }

    @Override protected ListItem createItemView(int position) {
        IconItem item = new IconItem(
                freezerState.getAppIcon(position),
                freezerState.getAppLabel(position),
                freezerState.getPackageName(position));
        // Frozen apps are shown grayed.
        if (!freezerState.isEnabled(position)) {
            item.markFrozen(); item.setImageColorFilter(UiUtils.grayscaleFilter);
        }
        return item;
    }

    @Override public String[] getLabels() {
        return freezerState.getAppLabels();
    }

    @Override protected void setData(Object data) {
        freezerState = (PackageUtils.AppList) data;
    }

    @Override protected void onItemClick(final int position) {
        ChoiceDialog menu = new ChoiceDialog();
        menu.setItems(new CharSequence[]{getTextRes(freezerState.isEnabled(position) ? R.string.freeze : R.string.unfreeze),
                getTextRes(R.string.launch),
                getTextRes(R.string.view_on_play_store),
                getTextRes(R.string.app_info)});
        showDialog(menu, 0);
    }

    /**
     * A cached list skips the empty state. With no cache, getItemCount loads the list itself.
     */
    @Override protected EmptyState createEmptyState() {
        freezerState = PackageUtils.getCachedAppList();
        return freezerState != null ? null : new EmptyState.DefaultEmptyState();
    }

    @Override protected int getItemCount() {
        Context context = context();
        packageManager = context.getPackageManager();
        // The list is loaded only when no cached list or data was supplied.
        if (freezerState == null) freezerState = PackageUtils.getAppList(context);
        return freezerState.size();
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.freezer);
    }
}
