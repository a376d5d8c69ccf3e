/*
 * Shows the installed apps from a PackageUtils.AppList and lets the user freeze (disable) or
 * unfreeze them, launch them, or open their store page or settings. Freezing and unfreezing are
 * sent as internal commands 1 and 2 and take effect outside this fragment. Each therefore
 * schedules a check 500 ms later that reads the app's enabled flag from PackageManager and, only
 * if the change took, dims or restores the row and moves it to the index the AppList reports.
 * Tapping a row shows a menu (request 0); freezing a system app needs confirmation (request 1),
 * and refusals are shown as request 2.
 */
package app.editor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.AppAction;
import app.core.Action.InternalCommandAction;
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
    /**
     * Loaded by createEmptyView from the cache, or by getItemCount when none was set; setData can
     * also replace it.
     */
    private PackageUtils.AppList freezerState;
    /**
     * Set in getItemCount; the delayed refresh methods rely on it.
     */
    private PackageManager packageManager = null;

    /**
     * Returns true when the action may go ahead: once the module check passes, unfreezing is
     * allowed, while freezing is refused for this app's own package, "android" and
     * "com.android.systemui". On refusal it shows the reason and returns false.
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
        showDialogForResult(new ConfirmDialog().setMessage(getStringText(message)), 2); return false;
    }

    private void freezeAppAndRefresh() {
        // Captured now because the selection may change before the delayed refresh runs.
        final int position = getSelectedPosition();
        Action.perform(getActivity(), new InternalCommandAction(1, freezerState.getPackageName(position)));
        View rootView = getView();
        if (rootView != null) {
            // Without a view no check is scheduled, so the row keeps its old look until the list
            // is reloaded.
            rootView.postDelayed(() -> refreshFrozenItem(position), 500);
        }
    }

    private void unfreezeAppAndRefresh() {
        final int position = getSelectedPosition();
        Action.perform(getActivity(), new InternalCommandAction(2, freezerState.getPackageName(position)));
        View rootView = getView();
        if (rootView != null) {
            rootView.postDelayed(() -> refreshUnfrozenItem(position), 500);
        }
    }

    private void refreshFrozenItem(int position) {
        try {
            // If the app is still enabled after the delay, nothing changes. Otherwise the row
            // moves to the index disableApp returns, and the PackageUtils caches are cleared so
            // later reads see the new state.
            if (!packageManager.getApplicationInfo(freezerState.getPackageName(position), 0).enabled) {
                IconItem item = (IconItem) getItemView(position);
                item.setDimmed(true); item.setImageColorFilter(UiUtils.grayscaleFilter);
                moveItem(position, freezerState.disableApp(position));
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
                item.setDimmed(false); item.setImageColorFilter(null);
                moveItem(position, freezerState.enableApp(position));
                PackageUtils.clearCaches();
            }
        } catch (PackageManager.NameNotFoundException error) {
            Logger.error(error);
        }
    }

    @Override protected void onFragmentResult(Bundle result, int id) {
        if (result == null) return;
        switch (id) {
            case 0: {
                int index = result.getInt("result");
                int position = getSelectedPosition();
                switch (index) {
                    case 0:
                        // Menu item 0 is freeze or unfreeze depending on the current state,
                        // matching the label chosen in onItemClick.
                        if (freezerState.isEnabled(position)) {
                            if (!canFreeze(position)) return;

                            // System apps go through a confirmation whose result arrives as
                            // request 1; other apps fall through to freezeAppAndRefresh below.
                            if (freezerState.isSystemApp(position)) {
                                showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.unsafe_to_freeze_system_app)), 1);
                                return;
                            }
                        } else {
                            if (ApplicationMain.isModuleActivated()) {
                                unfreezeAppAndRefresh();
                            } else {
                                showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.module_not_activated)), 2);
                            }

                            return;
                        }

                        freezeAppAndRefresh();
                        break;
                    case 1:
                        // With the module active the launch goes through an AppAction; otherwise
                        // only an enabled app can be started directly, and a frozen one gets a
                        // message.
                        if (ApplicationMain.isModuleActivated()) {
                            Action.perform(getContext(), new AppAction(freezerState.getPackageName(position)));
                        } else if (freezerState.isEnabled(position)) {
                            AppUtils.launchApp(getContext(), freezerState.getPackageName(position));
                        } else {
                            showMessageRes(R.string.module_not_activated);
                        }
                        break;
                    case 2:
                        AppUtils.openInStore(getActivity(), freezerState.getPackageName(position));
                        break;
                    case 3:
                        AppUtils.openAppSettings(getContext(), freezerState.getPackageName(position));
                        break;
                    default:
                        Logger.warn("Unknown index: " + index);
                }
                break;
            }
            case 1:
                // Confirmation for freezing a system app; canFreeze already passed before it was
                // shown.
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
                freezerState.getAppLabel(position),
                freezerState.getPackageName(position),
                freezerState.getAppIcon(position));
        // Frozen apps are dimmed and shown in grayscale, the same look refreshFrozenItem applies.
        if (!freezerState.isEnabled(position)) {
            item.setDimmed(true); item.setImageColorFilter(UiUtils.grayscaleFilter);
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
        menu.setItems(new CharSequence[]{getStringText(freezerState.isEnabled(position) ? R.string.freeze : R.string.unfreeze),
                getStringText(R.string.launch),
                getStringText(R.string.view_on_play_store),
                getStringText(R.string.app_info)});
        showDialogForResult(menu, 0);
    }

    @Override protected EmptyState createEmptyView() {
        freezerState = PackageUtils.getCachedAppList();
        // No empty view when the cache holds a list; otherwise the default empty state is shown.
        return freezerState != null ? null : new EmptyState.DefaultEmptyState();
    }

    @Override protected int getItemCount() {
        Context context = getContext();
        packageManager = context.getPackageManager();
        // Builds the list only when none was set already.
        if (freezerState == null) freezerState = PackageUtils.getAppList(context);
        return freezerState.size();
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.freezer);
    }
}
