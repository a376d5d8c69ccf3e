/*
 * Lets the user pick an installed app widget, grouped by provider package, and returns a bound
 * widget id to the caller. Picking a provider allocates a host id and binds it at once if allowed,
 * or else asks through the system bind screen (request 1). The provider's configure activity then
 * runs if it has one (request 2), and onActivityResult continues that chain. The allocated id is
 * kept in the arguments for results that come back without an intent. It is released when binding
 * or configuring is not confirmed or when binding throws.
 */
package app.editor;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.core.WidgetIdRegistry;
import app.ui.BaseListFragment;
import app.util.Logger;
import android.util.ArrayMap;
import com.landetro.xedgepro.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetPickerFragment extends BaseListFragment {

    private AppWidgetManager appWidgetManager;
    private AppWidgetHost appWidgetHost;
    private PackageManager packageManager;
    /**
     * Maps a package name to that package's providers, so section i is the package at keyAt(i) and
     * its sub-items index the list at valueAt(i).
     */
    private ArrayMap<String, ArrayList<AppWidgetProviderInfo>> providersByPackage;

    private void launchConfigure(int appWidgetId, ComponentName configure) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(configure);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 2 tells onActivityResult that the configure step has returned.
        startActivityForResult(intent, 2);
    }

    private void finishWithWidget(int appWidgetId, AppWidgetProviderInfo info) {
        // In the result paths info comes from getAppWidgetInfo, and when it is null no id is sent
        // back but the fragment still closes.
        if (info != null) {
            sendIntResult("result", appWidgetId);
        }

        closeSelf();
    }

    private void bindWidget(AppWidgetProviderInfo providerInfo) {
        // Providers without a configure activity may reuse an already known widget id
        if (providerInfo.configure == null) {
            int widgetId = WidgetIdRegistry.getInstance().getWidgetId(providerInfo.provider.flattenToShortString());
            // A registry value of 0 is taken as no stored id, so a new one is allocated below.
            if (widgetId != 0) {
                finishWithWidget(widgetId, providerInfo);
                return;
            }
        }

        int appWidgetId = appWidgetHost.allocateAppWidgetId();
        // Kept in the arguments so onActivityResult can recover the id when the returned intent is
        // null.
        getArgs().putInt("widget_id", appWidgetId);
        try {
            // Binding succeeds at once when the app already may bind widgets; otherwise the system
            // screen asks the user, and the answer arrives as request 1.
            if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, providerInfo.provider)) {
                configureOrFinish(appWidgetId, providerInfo);
            }
            else {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo.provider);
                startActivityForResult(intent, 1);
            }
        } catch (Throwable tr) {
            showError(tr);
            // The id was allocated but could not be bound, so it is given back to the host.
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        }
    }

    private void configureOrFinish(int appWidgetId, AppWidgetProviderInfo providerInfo) {
        // getAppWidgetInfo returns null for an id that is not bound, and then nothing further
        // happens and the fragment stays open.
        if (providerInfo != null) {
            ComponentName configure = providerInfo.configure;
            if (configure != null) {
                launchConfigure(appWidgetId, configure);
            }
            else {
                finishWithWidget(appWidgetId, providerInfo);
            }
        }
    }

    @Override
    protected boolean isActionItem(int position) {
        return true;
    }

    @Override
    protected View createItemView(int section) {
        String pkgName = providersByPackage.keyAt(section);
        CharSequence pkgLabel = null;
        Drawable pkgIcon = null;
        // A package that cannot be resolved still gets a row, with a null label and icon, and the
        // error is only logged.
        try {
            ApplicationInfo app = packageManager.getApplicationInfo(pkgName, 0);
            pkgIcon = app.loadIcon(packageManager);
            pkgLabel = app.loadLabel(packageManager);
        } catch (Throwable tr) {
            Logger.error(tr);
        }

        return new IconItem(pkgLabel, null, pkgIcon);
    }

    @Override
    protected View createSubItem(int flatPosition) {
        ArrayList<AppWidgetProviderInfo> appWidgets = providersByPackage.valueAt(getCurrentIndex());
        return createWidgetView(appWidgets.get(flatPosition));
    }

    @Override
    protected void onItemClick(int section) {
        ArrayList<AppWidgetProviderInfo> items = providersByPackage.valueAt(section);
        // The count is the package's number of providers, which bounds the flatPosition later
        // passed to createSubItem and selectSubOption.
        selectItemValue(section, items.size());
    }

    @Override
    protected void selectSubOption(int flatPosition) {
        AppWidgetProviderInfo providerInfo = providersByPackage.valueAt(getCurrentIndex()).get(flatPosition);
        bindWidget(providerInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : getArgs().getInt("widget_id");
            // Both requests carry the widget id in the returned intent; a cancelled one may bring
            // none, and then it is the id allocated last. Without one, there is nothing to continue.
            if (appWidgetId == 0) {
                return;
            }

            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        // Once the user allows binding, the flow goes on just as after a direct
                        // bind: configure if needed, otherwise return the id.
                        configureOrFinish(appWidgetId, appWidgetManager.getAppWidgetInfo(appWidgetId));
                    }
                    else {
                        appWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                    break;
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        finishWithWidget(appWidgetId, appWidgetManager.getAppWidgetInfo(appWidgetId));
                    }
                    else {
                        // Configuring was cancelled, so the allocated id is released.
                        appWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                    break;
            }
        } catch (Throwable tr) {
            showError(tr);
        }
    }

    @Override
    protected int getItemCount() {
        Context context = getContext();
        // The manager, host and package manager are created here, and the binding and row methods
        // use them, so the count has to be requested first.
        appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetHost = new AppWidgetHost(context, 1);
        packageManager = context.getPackageManager();

        List<AppWidgetProviderInfo> appWidgets = appWidgetManager.getInstalledProviders();
        providersByPackage = new ArrayMap<>();
        // Example: providers from packages A, B and A give two sections, A holding two providers
        // and B holding one.
        for (AppWidgetProviderInfo item : appWidgets) {
            String pkgName = item.provider.getPackageName();

            ArrayList<AppWidgetProviderInfo> items = providersByPackage.get(pkgName);
            if (items == null) {
                items = new ArrayList<>();
                providersByPackage.put(pkgName, items);
            }
            items.add(item);
        }

        return providersByPackage.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.widgets);
    }
}
