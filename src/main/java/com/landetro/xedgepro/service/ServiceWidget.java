/*
 * Shows one floating widget through WidgetController and stops the service when that widget is
 * dismissed. createIntent packs the widget id and dismiss delay as extras. handleIntent shows a
 * new widget only for the widget action with a non-zero id that differs from the one already
 * shown.
 */
package com.landetro.xedgepro.service;

import android.content.ComponentName;
import android.content.Intent;

import com.landetro.xedgepro.R;

import app.util.Constants;
import editor.decor.WidgetController;

public class ServiceWidget extends BaseService {
    /**
     * Prefixed action string that handleIntent requires before it reads any extras.
     */
    private static final String widgetAction = Constants.ACTION_PREFIX + "WIDGET";

    private WidgetController widgetController;

    public static Intent createIntent(int widgetId, int dismissDelay) {
        Intent i = new Intent(widgetAction);
        i.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceWidget.class.getName()));
        i.putExtra("widget_id", widgetId);
        i.putExtra("dismiss_delay", dismissDelay);
        return i;
    }

    @Override
    protected void setupNotification() {
        setNotification(R.drawable.ic_floating_widget, getText(R.string.action_floating_widget));
    }

    @Override
    public boolean handleIntent(Intent intent) {
        if (widgetAction.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra("widget_id", 0);
            // Id 0, or the id already shown, returns false. For example, with widget 7 showing, a
            // request for 7 is ignored, while 9 calls showWidget(9, delay).
            if (widgetId != 0 && widgetController.getWidgetId() != widgetId) {
                return widgetController.showWidget(widgetId, intent.getIntExtra("dismiss_delay", 0));
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The controller is created when the service is created. Its dismiss callback stops the
        // service.
        widgetController = new WidgetController(this);
        widgetController.setOnDismissListener(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (widgetController != null) {
            // Releases the controller and clears the reference, so a later onDestroy skips it.
            widgetController.destroy();
            widgetController = null;
        }
    }
}
