package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.PackageUtils;

/**
 * Mirrors changes between instances of a store through broadcasts carrying one action. Changes are
 * made in the app and sent to package "android" (like Action.sendBroadcast), so only instances in
 * the system process listen: the system side calls listen once it has its context (the stores are
 * made earlier, in zygote or before the system services run, when no receiver can be registered).
 * A null action neither sends nor receives.
 */
public abstract class IntentHandler {
    private final String action;

    protected IntentHandler(String action) {
        this.action = action;
    }

    /** Takes the changes the app sends from now on, through a receiver on the given context. */
    public void listen(Context context) {
        if (action == null) return;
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

    protected abstract void handleIntent(Intent intent);

    protected void sendIntent(Context context, Intent intent) {
        if (action == null)
            return;
        intent.setAction(action);
        intent.setPackage("android");
        context.sendBroadcast(intent);
    }
}
