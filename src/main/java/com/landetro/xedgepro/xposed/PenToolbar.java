package com.landetro.xedgepro.xposed;

import app.core.Action;

/**
 * The pen overlay the pen action opens (window 22): draw over the screen with the pen colours from
 * the settings. Close takes it away; the screenshot items run the screenshot action (1 full
 * screen, 2 a region); with continuous on, the next pen action brings back the same drawing.
 */
class PenToolbar extends PainterToolbar {
    static final int OVERLAY_ID = 22;

    private final PhoneWindowHook host;
    boolean continuous;

    PenToolbar(PhoneWindowHook host) {
        super(host.getContext(), HookBase.getAppContext(host.getContext()).getResources(), host.getSettings().getColors(),
                0xff000000 | host.getSettings().getInt(25, -16764873), false);
        this.host = host;
    }

    @Override
    protected void onClose() {
        continuous = false;
        OverlayManager.getInstance().hide(OVERLAY_ID);
    }

    @Override
    protected void onAction(int action) {
        host.runAction(new Action.ScreenshotAction(action));
    }

    @Override
    protected void onContinuousChanged(boolean enabled) {
        continuous = enabled;
    }

    @Override
    public void onDismissed() {
        // Nothing to free: the drawing stays with the toolbar for a continuous pen.
    }
}
