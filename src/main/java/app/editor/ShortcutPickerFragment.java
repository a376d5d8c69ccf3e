/*
 * Lists the activities that answer ACTION_CREATE_SHORTCUT, starts the tapped one for a result, and
 * turns the returned shortcut intent into an Action sent back as "result".
 */
package app.editor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.core.Action;
import app.ui.BaseListFragment;
import app.util.ActionHandler;
import app.util.Logger;

import com.landetro.xedgepro.R;

import java.util.List;

public class ShortcutPickerFragment extends BaseListFragment {
    private PackageManager packageManager = null;
    private List<ResolveInfo> resolveInfos = null;

    @Override
    protected int getItemCount() {
        Activity activity = getActivity();
        packageManager = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The query runs on each call, so the list reflects the packages present at the last
        // refresh.
        resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        return resolveInfos.size();
    }
    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_shortcut);
    }
    @Override
    protected ListItem createItemView(int position) {
        ResolveInfo resolveInfo = resolveInfos.get(position);
        return new IconItem(resolveInfo.loadLabel(packageManager), null, resolveInfo.loadIcon(packageManager));
    }
    @Override
    protected void onItemClick(int position) {
        ActivityInfo activityInfo = resolveInfos.get(position).activityInfo;
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The explicit component makes the intent start exactly the listed activity.
        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        // The request code is not checked in onActivityResult, which treats every result as a
        // shortcut.
        startActivityForResult(intent, 0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Action shortcut = ActionHandler.fromShortcutIntent(data, getContext());
                // If no action is built, or the conversion throws, the picker stays open; errors
                // are only logged.
                if (shortcut != null) {
                    sendParcelableResult("result", shortcut);
                    closeSelf();
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }
}
