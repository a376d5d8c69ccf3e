/*
 * Shows installed apps as an icon list, with disabled ones dimmed and grayed, and returns the
 * package name of the tapped app as "result" before closing. The list comes from setData, from the
 * cache read in createEmptyView, or from a load in getItemCount when both leave it null.
 */
package app.editor;

import android.os.Bundle;

import app.ui.BaseListFragment;
import app.util.PackageUtils;
import editor.decor.UiUtils;

import com.landetro.xedgepro.R;

public class AppPickerFragment extends BaseListFragment implements BaseListFragment.ItemNameProvider {
    private PackageUtils.AppList appList;

    /**
     * Labels of every app, for the base class's name lookup.
     */
    @Override
    public String[] getLabels() { return appList.getAppLabels(); }
    @Override
    protected void setData(Object source) {
        this.appList = (PackageUtils.AppList) source;
    }
    @Override
    protected ListItem createItemView(int position) {
        IconItem item = new IconItem(appList.getAppLabel(position), appList.getPackageName(position),
                appList.getAppIcon(position));
        // Disabled apps stay listed and can still be picked; they are only drawn dimmed and in
        // grayscale.
        if (!appList.isEnabled(position)) {
            item.setDimmed(true);
            item.setImageColorFilter(UiUtils.grayscaleFilter);
        }
        return item;
    }
    @Override
    protected void onItemClick(int position) {
        Bundle result = new Bundle(1);
        result.putString("result", appList.getPackageName(position));
        sendResult(result);
        closeSelf();
    }
    @Override
    protected EmptyState createEmptyView() {
        appList = PackageUtils.getCachedAppList();
        // With a cached list no empty view is returned; without one the default empty state is
        // used.
        return appList != null ? null : new EmptyState.DefaultEmptyState();
    }
    @Override
    protected int getItemCount() {
        if (appList == null) {
            // Loaded here only if neither setData nor the cache supplied a list.
            appList = PackageUtils.getAppList(getContext());
        }
        return appList.size();
    }
    @Override
    protected void initToolbar() {
        super.initToolbar();
        CharSequence title = getArgs().getCharSequence("title");
        if (title != null) {
            setTitleText(title);
        } else {
            setTitleRes(R.string.select_app);
        }
    }
    public AppPickerFragment withTitle(CharSequence title) {
        // A title given here replaces the default "select app" title in initToolbar.
        getArgs().putCharSequence("title", title);
        return this;
    }
}
