package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.Logger;
import app.util.PackageUtils;

/**
 * Mirrors changes between instances of a store through broadcasts carrying one action. Changes are
 * made in the app and sent to package "android" (like Action.sendBroadcast), so only instances in
 * the system process register a receiver; they do so on construction through the process's
 * application, and instances made before one exists (in zygote) do not listen. A null action
 * neither sends nor receives.
 */
public abstract class IntentHandler {
    private final String action;

    protected IntentHandler(String action) {
        this.action = action;
        Context context = currentApplication();
        if (action != null && context != null && "android".equals(context.getPackageName())) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }
            };
            IntentFilter filter = new IntentFilter(action);
            // All users first, as PackageUtils does in the system process.
            if (!PackageUtils.registerReceiverCompat(context, receiver, filter, null))
                context.registerReceiver(receiver, filter);
        }
    }

    protected abstract void handleIntent(Intent intent);

    protected void sendIntent(Context context, Intent intent) {
        if (action == null)
            return;
        intent.setAction(action);
        intent.setPackage("android");
        context.sendBroadcast(intent);
    }

    /**
     * ActivityThread.currentApplication() (hidden, so by reflection), or null.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            Logger.error(t);
            return null;
        }
    }
}
