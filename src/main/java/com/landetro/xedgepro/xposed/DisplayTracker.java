/*
 * Tracks the ids of attached displays so the host can tell whether more than one display exists.
 * On API 29 and later, registerListener subscribes to display add, change and remove events on the
 * host handler, and each event rebuilds the id array. Until the first event, the array holds only
 * the default display.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

class DisplayTracker {

    static final boolean isApi29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    private static final int[] DEFAULT_DISPLAY_IDS = {Display.DEFAULT_DISPLAY}; // 0

    private final PhoneWindowHook host;
    private final List<Integer> displayIdList = new ArrayList<>();
    private DisplayManager displayManager = null;
    private DisplayManager.DisplayListener displayListener = null;

    /**
     * Uses the shared DEFAULT_DISPLAY_IDS array for the single-default case, which
     * refreshDisplayIds checks by identity.
     */
    private int[] displayIds = DEFAULT_DISPLAY_IDS;

    DisplayTracker(PhoneWindowHook host) {
        this.host = host;
    }

    /**
     * Gathers display 0 plus every valid non-default display into the reused list, then copies
     * them to a new array. An empty list, or one holding only 0, maps to the shared default array,
     * while ids [0, 2] give a new array of length 2. The list is cleared each pass, and on error
     * the previous array stays.
     */
    private void refreshDisplayIds() {
        try {
            Display[] displays = getDisplayManager().getDisplays();
            List<Integer> ids = displayIdList;
            for (Display display : displays) {
                if (display.getDisplayId() != Display.DEFAULT_DISPLAY && !display.isValid()) continue;
                ids.add(display.getDisplayId());
            }
            int size = ids.size();
            int[] result = size == 0 || (size == 1 && ids.get(0) == Display.DEFAULT_DISPLAY) ? DEFAULT_DISPLAY_IDS : new int[size];
            if (result != DEFAULT_DISPLAY_IDS) {
                for (int i = 0; i < size; i++) result[i] = ids.get(i);
            }
            ids.clear();
            displayIds = result;
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    int getDisplayCount() {
        return displayIds.length;
    }

    DisplayManager getDisplayManager() {
        if (displayManager == null) displayManager = (DisplayManager)host.getContext().getSystemService(Context.DISPLAY_SERVICE);
        return displayManager;
    }

    boolean hasMultipleDisplays() {
        return getDisplayCount() > 1;
    }

    void registerListener() {
        if (!isApi29) return;

        // displayListener is set only after registration succeeds, so it registers at most once
        // and a failed attempt can be retried.
        if (displayListener == null) {
            DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) { refreshDisplayIds(); }
                @Override
                public void onDisplayChanged(int displayId) { refreshDisplayIds(); }
                @Override
                public void onDisplayRemoved(int displayId) { refreshDisplayIds(); }
            };
            try {
                getDisplayManager().registerDisplayListener(listener, host.getHandler());
                displayListener = listener;
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }
}
