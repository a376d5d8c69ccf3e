/*
 * Shows an app widget in a floating overlay window. showWidget looks up the widget's provider,
 * removes any window already shown and starts the host listening. It then wraps the widget's view
 * in a frame of the widget's minimum size, adds it as a non-focusable overlay and schedules this
 * object as its timed dismissal. run is the dismiss path for both the timer and a two-finger
 * touch. removeWindow cancels pending dismissals, removes the view, resets the id and stops
 * listening. destroy goes through removeWindow without calling the dismiss listener.
 */
package editor.decor;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.HookHandler;
import app.util.Logger;

/**
 * Shows one app widget (bound to widget host 1, as the widget picker binds them) in a floating
 * window over other apps. The window goes after the dismiss delay in milliseconds (never for 0)
 * or when two fingers touch it; the dismiss listener hears either.
 */
public class WidgetController implements Runnable {
    private final Context context;
    private final WindowManager windowManager;
    private final AppWidgetHost host;
    private View window = null;
    private int widgetId = 0;
    private Runnable onDismiss = null;

    public WidgetController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        host = new AppWidgetHost(context, 1);
    }

    /** The widget shown, 0 for none. */
    public int getWidgetId() {
        return widgetId;
    }

    public void setOnDismissListener(Runnable listener) {
        onDismiss = listener;
    }

    /** Replaces the widget shown; false when the widget is unknown or cannot be shown. */
    public boolean showWidget(int widgetId, int dismissDelay) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
        if (info == null) return false;
        // Clears the old window and any pending dismissal; listening stops here and is started
        // again just below.
        removeWindow();
        try {
            host.startListening();
            FrameLayout frame = new FrameLayout(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    // Single-finger events reach the widget. With two or more fingers the event is
                    // consumed and the dismissal is posted, so it runs on the handler after this
                    // dispatch.
                    if (event.getPointerCount() < 2) return super.dispatchTouchEvent(event);
                    HookHandler.getHandler().post(WidgetController.this);
                    return true;
                }
            };
            // The window wraps its content, so it takes the provider's minimum width and height.
            frame.addView(host.createView(context, widgetId, info), new FrameLayout.LayoutParams(info.minWidth, info.minHeight));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowManager.addView(frame, lp);
            // Set only once addView has succeeded, so a failure leaves no window and widget id 0.
            window = frame;
            this.widgetId = widgetId;
        } catch (Throwable e) {
            Logger.error(e);
            host.stopListening();
            return false;
        }
        // A delay of 0 or less keeps the widget until it is touched with two fingers, replaced or
        // destroyed.
        if (dismissDelay > 0) HookHandler.getHandler().postDelayed(this, dismissDelay);
        return true;
    }

    /** Dismisses the widget. */
    @Override
    public void run() {
        // Several two-finger events can each post a dismissal; only a shown window is dismissed,
        // so the listener hears each dismissal once.
        if (window == null) return;
        removeWindow();
        if (onDismiss != null) onDismiss.run();
    }

    public void destroy() {
        removeWindow();
    }

    private void removeWindow() {
        // Both the timed and the touch dismissal post this same Runnable, so this cancels either.
        HookHandler.getHandler().removeCallbacks(this);
        if (window == null) return;
        try {
            windowManager.removeView(window);
        } catch (Throwable e) {
            Logger.error(e);
        }
        window = null;
        widgetId = 0;
        host.stopListening();
    }
}
