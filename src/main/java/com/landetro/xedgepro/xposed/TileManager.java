/*
 * Drives the status bar object passed in by calling its methods through ObjectReflector. It adds
 * or removes quick settings tiles for components of this package and expands the notification or
 * settings panel. Tile changes do nothing below Android N and are confirmed with a toast through
 * PhoneWindowHook, while panel expansion reports success as a boolean.
 */
package com.landetro.xedgepro.xposed;

import android.content.ComponentName;
import android.os.Build;

import com.landetro.xedgepro.R;

import app.util.Constants;
import app.util.Logger;

/**
 * Manager to add or remove tile.
 */
class TileManager extends ObjectReflector {

    private final PhoneWindowHook host;

    /**
     * Construct a tile manager.
     *
     * @param statusBar instance of the status bar.
     */
    TileManager(Object statusBar, PhoneWindowHook host) {
        super(statusBar.getClass(), statusBar);
        this.host = host;
    }

    void addTile(ComponentName app) {
        // Below N nothing happens and no toast is shown; from N on, a failing call propagates to
        // the caller and the toast is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        callMethod("addTile", app);
        host.showToast(R.string.tile_added);
    }

    void addTile(String className) {
        addTile(new ComponentName(Constants.PACKAGE_NAME, className));
    }

    boolean expandNotificationsPanel() {
        try {
            callMethod("expandNotificationsPanel");
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    boolean expandSettingsPanel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // On N and later, the one-argument variant is tried first with a null
                    // argument; if it throws, the no-argument variant below is used.
                    callMethod("expandSettingsPanel", (Object) null);
                    return true;
                } catch (Throwable ignored) {}
            }
            callMethod("expandSettingsPanel");
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    void removeTile(ComponentName app) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        callMethod("remTile", app);
        host.showToast(R.string.tile_removed);
    }

    void removeTile(String className) {
        removeTile(new ComponentName(Constants.PACKAGE_NAME, className));
    }
}
