package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The module's windows in the system process, one per id (20 clipboard, 3 and 4 gesture traces,
 * 5 the slide-adjust tip, 6 the gesture pointer).
 * Showing an id replaces its window. Calls come on the handler given to init.
 */
class OverlayManager {
    /** A window root that hears when its window is taken away. */
    interface Callback {
        void onDismissed();
    }

    static class OverlayFrame extends FrameLayout implements Callback {
        OverlayFrame(Context context) {
            super(context);
        }

        public void onDismissed() {
        }
    }

    private static OverlayManager instance;

    static synchronized OverlayManager getInstance() {
        if (instance == null) instance = new OverlayManager();
        return instance;
    }

    private final SparseArray<View> windows = new SparseArray<>();
    /** Option 35 (command 19): the panels' windows are added not focusable, so keys go past them. */
    boolean panelsNotFocusable;
    private WindowManager windowManager;
    private Handler handler;

    void init(Context context, Handler handler) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.handler = handler;
    }

    /** A touchable window with the size and gravity of params; it takes focus unless option 35 is on. */
    void show(View view, int id, FrameLayout.LayoutParams params) {
        add(view, id, params.width, params.height, params.gravity, panelsNotFocusable ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0);
    }

    /** A full-screen window that lets touches through. */
    void addOverlay(View view, int type) {
        add(view, type, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /** A full-screen window that takes the keyboard (the text editor). */
    void showFocusable(View view, int id) {
        add(view, id, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        windowManager.updateViewLayout(view, lp);
    }

    private void add(View view, int id, int width, int height, int gravity, int flags) {
        hide(id);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        windowManager.addView(view, lp);
        windows.put(id, view);
    }

    void hide(int id) {
        View view = windows.get(id);
        if (view == null) return;
        windows.remove(id);
        windowManager.removeView(view);
        if (view instanceof Callback) ((Callback) view).onDismissed();
    }

    void removeOverlay(int type) {
        hide(type);
    }

    void hideDelayed(int id, long delayMs) {
        handler.postDelayed(() -> hide(id), delayMs);
    }

    boolean isShowing(int id) {
        return windows.get(id) != null;
    }

    /** The touchable window under a screen point, or null. */
    View findWindowAt(float x, float y) {
        Rect bounds = new Rect();
        int[] location = new int[2];
        for (int i = 0; i < windows.size(); ++i) {
            View view = windows.valueAt(i);
            view.getLocationOnScreen(location);
            bounds.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && bounds.contains((int) x, (int) y)) return view;
        }
        return null;
    }
}
