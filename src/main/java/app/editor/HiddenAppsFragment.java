/*
 * Lists installed apps with a checkbox each so the user can mark apps as hidden; toggling a row
 * calls hide or unhide on a HiddenAppsList at once. The app list comes from setData, from the
 * cache via createEmptyView, or from PackageUtils.getAppList. getItemCount reads the hidden set
 * from the arguments bundle, and onSaveInstanceState writes it back there. A toolbar delete button
 * asks for confirmation, then shows all apps again and unchecks every row.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedgepro.R;

import app.core.HiddenAppsList;
import app.ui.BaseListFragment;
import app.ui.ConfirmDialog;
import app.util.PackageUtils;
import editor.decor.UiUtils;

public class HiddenAppsFragment extends BaseListFragment implements BaseListFragment.ItemNameProvider {
    private PackageUtils.AppList appList;
    private HiddenAppsList hiddenApps;

    @Override
    protected void onFragmentResult(Bundle result, int tag) {
        if (result == null) return;

        if (tag == 1) {
            // Tag 1 is the confirmation from the delete button; only a confirmed dialog clears
            // anything.
            if (result.getBoolean("result", false)) {
                try {
                    hiddenApps.showAll(getContext());
                    // After showAll, every row is unchecked one by one so the list matches without
                    // a reload.
                    for (int i = 0, count = getListCount(); i < count; ++i) {
                        CheckItem item = (CheckItem) getItemView(i);
                        item.setChecked(false);
                    }
                } catch (Throwable e) {
                    showError(e);
                }
            }
        }
    }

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
        String packageName = appList.getPackageName(index);

        // The initial check state comes from hiddenApps, which getItemCount must set before any
        // rows are built.
        CheckItem item = new CheckItem(appList.getAppLabel(index), packageName,
                appList.getAppIcon(index), hiddenApps.isHidden(packageName));
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = buttonView.getContext();
                try {
                    // Each toggle is written at once using the checkbox's context. A failure is
                    // shown as an error, and the checkbox is not switched back.
                    if (isChecked) hiddenApps.hide(context, packageName);
                    else hiddenApps.unhide(context, packageName);
                } catch (Throwable e) {showError(e);}
            }
        });

        // Disabled apps are dimmed, and their icons are drawn in grayscale.
        if (!appList.isEnabled(index)) {
            item.setDimmed(true);
            item.setImageColorFilter(UiUtils.grayscaleFilter);
        }

        return item;
    }

    @Override
    protected void onItemClick(int index) {
        CheckItem item = (CheckItem) getItemView(index);
        item.toggle();
    }

    @Override
    protected EmptyState createEmptyView() {
        return (appList = PackageUtils.getCachedAppList()) != null ?
                null : new EmptyState.DefaultEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Bundle args = getArgs();
        // Storing the set in the arguments lets getItemCount pick it up again after the fragment
        // is recreated.
        args.putParcelable("hidden_apps", hiddenApps);

        super.onSaveInstanceState(state);
    }

    @Override
    protected int getItemCount() {
        Context context = getContext();

        if (appList == null) appList = PackageUtils.getAppList(context);

        // Read from the arguments on every count; when nothing is stored, a new empty list is
        // used.
        if ((hiddenApps = getArgs().getParcelable("hidden_apps")) == null)
            hiddenApps = new HiddenAppsList();

        return appList.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.hidden_apps);

        addActionButton(R.drawable.ic_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When nothing is hidden, the button does nothing.
                if (!hiddenApps.isEmpty()) {
                    ConfirmDialog dlg = new ConfirmDialog();
                    showDialogForResult(dlg.setMessage(getStringText(R.string.check_clear_all)), 1);
                }
            }
        });
    }
}
