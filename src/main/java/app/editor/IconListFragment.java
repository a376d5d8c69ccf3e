/*
 * Lets the user pick an installed app by its icon and returns that app's package name under
 * "result", then closes. The apps come from setData, from the cached list via createEmptyView, or
 * from PackageUtils.getAppList in getItemCount.
 */
package app.editor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.ui.BaseListFragment;
import app.util.PackageUtils;

public class IconListFragment extends BaseListFragment implements BaseListFragment.ItemNameProvider {
    private PackageUtils.AppList appList;

    @Override
    public String[] getLabels() {
        return appList.getAppLabels();
    }

    @Override
    protected void setData(Object data) {
        appList = (PackageUtils.AppList) data;
    }

    @Override
    protected View createItemView(int index) {
        Drawable icon = appList.getAppIcon(index);
        // Removes any color filter left on the drawable so the icon shows in its own colors; a
        // null icon is passed on unchanged.
        if (icon != null) icon.clearColorFilter();

        return new IconItem(appList.getAppLabel(index), null, icon);
    }

    @Override
    protected void onItemClick(int index) {
        // The bundle is sized for its single entry.
        Bundle data = new Bundle(1);
        data.putString("result", appList.getPackageName(index));
        sendResult(data);
        closeSelf();
    }

    @Override
    protected EmptyState createEmptyView() {
        return (appList = PackageUtils.getCachedAppList()) != null ?
                null : new EmptyState.DefaultEmptyState();
    }

    @Override
    protected int getItemCount() {
        if (appList == null) appList = PackageUtils.getAppList(getContext());
        return appList.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_icon);
    }
}
