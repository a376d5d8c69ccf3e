/*
 * Service that owns one TorchSession and is driven by intents from createIntent. handleIntent
 * decodes a TorchAction and its flag ints, works out the target state and then starts or stops the
 * session. The service stops itself when the torch is turned off, when a start fails, or when the
 * session reports a stop.
 */
package com.landetro.xedgepro.service;

import app.core.Action;
import app.core.Action.TorchAction;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.landetro.xedgepro.R;

import app.util.Constants;
import app.util.HookHandler;
import app.util.IntentBuilder;
import app.util.TorchSession;

public class ServiceTorch extends BaseService {
    private TorchSession torchSession = null;

    public static Intent createIntent(TorchAction action, boolean showToast, boolean notification) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceTorch.class.getName()));
        // Encoded in order: the action, then showToast and notification as 0/1 ints. handleIntent
        // reads the flags in this same order.
        new IntentBuilder(i)
                .beginWrite()
                .writeAction(action)
                .writeInt(showToast ? 1 : 0)
                .writeInt(notification ? 1 : 0)
                .endWrite();
        return i;
    }

    private void stopTorch(boolean showToast) {
        // Stops and toasts only if a session is active. Either way the session is dropped and the
        // service stops.
        if (torchSession != null && torchSession.isActive()) {
            torchSession.stop();
            if (showToast)
                Toast.makeText(getApplicationContext(), new TorchAction(2).getTitle(this), Toast.LENGTH_SHORT).show();
        }
        torchSession = null;
        stopSelf();
    }

    private void startTorch(boolean showToast, boolean notification) {
        // One session is created lazily and reused across starts. Its onStop callback stops the
        // service.
        if (torchSession == null)
            torchSession = TorchSession.create(HookHandler.getHandler(), this, new TorchSession.Listener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {
                    stopSelf();
                }
            });

        // If the session fails to start, the service stops without a toast or notification.
        if (!torchSession.start()) {
            stopSelf();
            return;
        }

        if (showToast)
            Toast.makeText(getApplicationContext(), new TorchAction(1).getTitle(this), Toast.LENGTH_SHORT).show();

        // The notification is set up only when the caller asked for it.
        if (notification) setupNotification();
    }

    @Override
    protected void setupNotification() {
        setNotification(R.drawable.ic_torch, getText(R.string.action_torch));
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        IntentBuilder ib = new IntentBuilder(intent);

        if (ib.beginRead()) {
            Action requested = Action.readAction(ib);
            // Only actionId 32 is handled; any other action returns false.
            if (requested.actionId == 32) {
                TorchAction action = (TorchAction)requested;
                boolean started = torchSession != null && torchSession.isActive();
                // State 1 turns the torch on, 2 turns it off, anything else toggles it.
                boolean targetState = action.state == 1
                        || action.state != 2 && !started;
                // For example, state 0 with the torch off toggles on and starts it. State 1 while
                // it is already on changes nothing, and the flag ints are left unread.
                if (started != targetState) {
                    if (targetState) {
                        boolean showToast = ib.readInt() != 0;
                        boolean notification = ib.readInt() != 0;
                        startTorch(showToast, notification);
                    } else {
                        // The stop path reads only the first flag, showToast.
                        boolean showToast = ib.readInt() != 0;
                        stopTorch(showToast);
                    }
                }
                ib.endRead();
                return true;
            }
        }

        ib.endRead();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any remaining session when the service goes away.
        if (torchSession != null) torchSession.stop();
    }
}
