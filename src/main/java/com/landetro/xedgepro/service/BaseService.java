package com.landetro.xedgepro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.landetro.xedgepro.R;

import app.util.Logger;

/**
 * The app's started services: each start goes to handleIntent, and a start it does not take
 * stops the service. From Android O a service is started in the foreground, so every start
 * shows the service's notification.
 */
public abstract class BaseService extends Service {
    private static final String CHANNEL_ID = "services";

    /** Starts the service the intent names; false when it could not be started. */
    public static boolean launch(Context context, Intent intent) {
        try {
            return (Build.VERSION.SDK_INT >= 26 ? context.startForegroundService(intent)
                    : context.startService(intent)) != null;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /** True keeps the service running. */
    protected abstract boolean handleIntent(Intent intent);

    protected void setupNotification() {
        setNotification(R.drawable.ic_gesture, getText(R.string.app_name));
    }

    protected void setNotification(int iconRes, CharSequence text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setSmallIcon(iconRes).setContentTitle(text).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) setupNotification();
        if (intent == null || !handleIntent(intent)) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
