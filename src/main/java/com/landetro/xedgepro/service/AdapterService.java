/*
 * Short-lived service that handles commit intents through BinderService and stops itself 5 seconds
 * after the last commit. A single pending run callback on the HookHandler handler acts as the stop
 * timer.
 */
package com.landetro.xedgepro.service;

import android.content.Intent;
import android.os.Handler;

import app.util.HookHandler;

public class AdapterService extends BaseService implements Runnable {
    private boolean scheduled = false;

    @Override
    protected boolean handleIntent(Intent intent) {
        // Each handled commit restarts the timer. For example, commits at 0 s and 3 s stop the
        // service at 8 s.
        if (BinderService.handleCommitIntent(this, intent)) {
            final Handler handler = HookHandler.getHandler();
            if (scheduled) handler.removeCallbacks(this);

            scheduled = true;
            handler.postDelayed(this, 5000);
        }
        // Reports true once a stop is scheduled. Non-commit intents return whatever state the
        // earlier commits left.
        return scheduled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending stop so that run does not fire after the service is destroyed.
        if (scheduled) {
            scheduled = false;
            HookHandler.getHandler().removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        scheduled = false;
        stopSelf();
    }
}
