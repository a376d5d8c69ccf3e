/*
 * Boots the app's stores when the process starts, tracks whether the hook-side companion has
 * answered, and relays settings events to registered listeners. onCreate first registers a
 * one-shot receiver for the volume-alias broadcast and then performs InternalCommandAction(17).
 * Next it runs initModules to migrate and load the stores, attaches the settings store with a
 * listener that relays to the listener list, and refreshes the launcher shortcuts. The static
 * flags connected and moduleActivated are shared across the process. The receiver sets both flags,
 * while settings callbacks and markModuleActive set only moduleActivated. isModuleActivated runs
 * the reflective probe lazily, at most once.
 */
package com.landetro.xedgepro;

import app.core.Action;
import app.core.Action.CustomIconAction;
import app.core.Action.CustomPanelAction;
import app.core.Action.GestureEnabledAction;
import app.core.Action.InternalCommandAction;
import app.core.Action.KeyEnabledAction;
import app.core.Action.SavedMultiAction;
import app.core.AppStateStore;
import app.core.CollectionStore;
import app.core.ColorUtils;
import app.core.ConfigSync;
import app.core.Schedule;
import app.core.UiSettings;
import app.core.SettingsStore;
import app.core.ThemeMetrics;
import app.core.Tiles;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import app.util.ActionHandler;
import app.util.AppUtils;
import app.util.Constants;
import app.util.Logger;
import app.util.VolumeStreams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationMain extends Application implements Constants {
    /**
     * Set only by the volume-alias receiver. Once it is true, ensureService stops performing the
     * service request.
     */
    private static boolean connected = false;
    /**
     * Once true, it is never reset in this class. The receiver, both settings callbacks,
     * markModuleActive and a successful probe all set it.
     */
    private static boolean moduleActivated = false;
    /**
     * Guards the reflective probe so that detectXposed runs at most once per process, even when it
     * returns false.
     */
    private static boolean moduleChecked = false;
    /**
     * Both strings stay null until the volume-alias broadcast delivers its "time" and "build_time"
     * extras.
     */
    private static String timeStamp;
    private static String buildTime;

    /**
     * Assigned in initModules. onCreate (settings.attach) and reloadSettings dereference it after
     * that call.
     */
    private SettingsStore settings = null;

    // Looks for hooks registered by this package among Xposed's hooked method callbacks.
    @SuppressWarnings("unchecked")
    private static boolean detectXposed() {
        if (Build.VERSION.SDK_INT >= 28) return false;
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            // The class is loaded without being initialised. If the framework class or field is
            // absent, an exception is thrown and the catch returns false.
            Class<?> xpBridge = Class.forName("de.robv.android.xposed.XposedBridge", false, cl);
            Field callbacksField = xpBridge.getDeclaredField("sHookedMethodCallbacks");
            callbacksField.setAccessible(true);
            // The field is static, hence get(null). Each value in this map is a set of callbacks
            // hooked onto one method.
            @SuppressWarnings("rawtypes") Map map = (Map) callbacksField.get(null);

            Class<?> sortedSet = Class.forName("de.robv.android.xposed.XposedBridge$CopyOnWriteSortedSet", false, cl);
            Field elementsField = sortedSet.getDeclaredField("elements");
            elementsField.setAccessible(true);

            // The trailing dot limits matches to this package and its subpackages. For example,
            // with a package "a.b", "a.b.Hook" matches but "a.bc.Hook" does not.
            String thisPkg = PACKAGE_NAME + ".";
            if (null != map) {
                // Holds the map's own monitor while walking its values.
                synchronized (map) {
                    for (Object set : map.values()) {
                        // Reads the set's internal element array. The first callback whose class
                        // lies in this package ends the search with true.
                        Object[] elements = (Object[]) elementsField.get(set);
                        for (Object e : elements) {
                            if (e.getClass().getName().startsWith(thisPkg)) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // Any reflection failure, such as a missing class, a missing field or denied access,
            // is logged and falls through to false.
            Logger.error(e);
        }

        return false;
    }

    private void updateShortcuts() {
        if (Build.VERSION.SDK_INT < 25) return;

        final ShortcutManager sm = (ShortcutManager)getSystemService(Context.SHORTCUT_SERVICE);
        if (sm == null) return;

        // Only the first dynamic shortcut is checked. When its id and short label match one of the
        // expected pairs, both shortcuts are left alone. Otherwise both are rebuilt, for example
        // after the title text changes.
        List<ShortcutInfo> ls = sm.getDynamicShortcuts();
        if (ls.size() > 0) {
            ShortcutInfo si = ls.get(0);
            String id = si.getId();
            CharSequence label = si.getShortLabel();

            // Because && binds tighter than ||, this reads as (gesture id with gesture title) or
            // (key id with key title).
            if ("gesture_control".equals(id)
                    && ((new GestureEnabledAction(0).getTitle(this).equals(label)))
                    || "key_control".equals(id)
                    && (new KeyEnabledAction(0).getTitle(this).equals(label))) {
                return;
            }
        }

        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        // The gesture shortcut gets rank 1 and the key shortcut rank 0. addDynamicShortcuts adds
        // or updates them by id.
        shortcuts.add(buildShortcut("gesture_control", new GestureEnabledAction(0), R.drawable.ic_shortcut_toggle_gesture, 1));
        shortcuts.add(buildShortcut("key_control", new KeyEnabledAction(0), R.drawable.ic_shortcut_toggle_key, 0));
        sm.addDynamicShortcuts(shortcuts);
    }

    private ShortcutInfo buildShortcut(String id, Action action, int icon, int rank) {
        // The intent comes from ActionHandler.createIntent, so launching the shortcut performs
        // that action. The long and short labels both use the action title.
        Intent i = ActionHandler.createIntent(action);
        CharSequence title = action.getTitle(this);

        return new ShortcutInfo.Builder(this, id)
                .setIntent(i)
                .setLongLabel(title)
                .setShortLabel(title)
                .setIcon(Icon.createWithResource(this, icon))
                .setRank(rank)
                .build();
    }

    private void initModules() {
        // Captured before migrate runs, so the flag reflects whether an upgrade was needed before
        // migration.
        final boolean upgrade = SettingsStore.needsUpgrade();
        SettingsStore.migrate();

        if (upgrade) {
            // Runs only when an upgrade was detected, and before any store is built.
            Action.perform(this, new InternalCommandAction(25, ""));
        }

        // The icon cache is loaded before the stores below are built and is cleared only after
        // they exist, so the cache is available while they are constructed.
        CustomIconAction.loadCache();

        settings = new SettingsStore();

        // These constructors and getInstance calls are made for their side effects; their return
        // values are discarded.
        new Schedule.ScheduleList();
        new AppStateStore();
        CustomPanelAction.store();
        SavedMultiAction.store();

        CollectionStore.getInstance();
        Tiles.getInstance();

        CustomIconAction.clearCache();
        // Colours are applied last, once the settings object exists.
        ColorUtils.applySettings(settings, this);
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Created on the first addListener. addListener ignores null and allows duplicates.
     * removeListener removes one occurrence and does nothing before the list exists.
     */
    private ArrayList<SettingsStore.Listener> listeners = null;

    public SettingsStore getSettings() {
        return settings;
    }

    public void addListener(SettingsStore.Listener listener) {
        if (listener == null) return;
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public void removeListener(SettingsStore.Listener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    public static boolean isModuleActivated() {
        // Probes only below API 26, and only if not yet active and not yet probed. On newer
        // releases the flag set by the other paths is returned as is.
        if (Build.VERSION.SDK_INT < 26 && !moduleActivated && !moduleChecked) {
            moduleChecked = true;
            moduleActivated = detectXposed();
        }
        return moduleActivated;
    }

    public static boolean isAnyHookActive() {
        // Also true when AppUtils.getXposedStatus reports any non-zero value.
        return isModuleActivated() || AppUtils.getXposedStatus() != 0;
    }

    public static void markModuleActive() {
        moduleActivated = true;
    }

    public static void ensureService(Context context) {
        // Repeats the request made in onCreate only until the receiver has fired. Failures are
        // logged rather than thrown to the caller.
        if (!connected) {
            try {
                Action.perform(context, new InternalCommandAction(17));
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any delivery marks both flags before the intent is inspected, even a null
                // intent.
                moduleActivated = connected = true;
                if (intent == null) return;
                try {
                    // The extras are read only when the action matches the filtered action.
                    if (InternalCommandAction.volumeAliasKey.equals(intent.getAction())) {
                        int[] alias = intent.getIntArrayExtra("alias");
                        if (alias != null) VolumeStreams.setStreamAliases(alias);
                        buildTime = intent.getStringExtra("build_time");
                        timeStamp = intent.getStringExtra("time");
                        if (intent.getBooleanExtra("send_files", false)) {
                            // When the sender sets send_files, the configuration is imported
                            // through ConfigSync.importOnce.
                            ConfigSync.importOnce(ApplicationMain.this);
                        }
                    }
                    // Unregisters after the first delivery, so the receiver handles one broadcast
                    // per process start.
                    unregisterReceiver(this);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }, new IntentFilter(InternalCommandAction.volumeAliasKey), InternalCommandAction.volumeAliasPermission, null);

        // Performed after the receiver is registered, so that the reply can be caught.
        Action.perform(this, new InternalCommandAction(17));
        // An init failure is logged so that startup continues.
        try { initModules(); } catch (Throwable e) { Logger.error(e); }

        // Each callback marks the module active and forwards the same argument to every registered
        // listener.
        settings.attach(this, new SettingsStore.Listener() {
            @Override
            public void onActivated(boolean success) {
                moduleActivated = true;
                if (listeners != null) for (SettingsStore.Listener l : listeners) l.onActivated(success);
            }

            @Override
            public void onUpdated(boolean broadcast) {
                moduleActivated = true;
                if (listeners != null) for (SettingsStore.Listener l : listeners) l.onUpdated(broadcast);
            }
        });

        try {
            // Shortcut errors are logged so that they cannot abort application startup.
            updateShortcuts();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static String getTimeStamp() {
        return timeStamp;
    }

    public static String getBuildTime() {
        return buildTime;
    }

    public void reloadSettings() {
        // Theme metrics are refreshed only on API 24 and later.
        if (Build.VERSION.SDK_INT >= 24) {
            ThemeMetrics.refresh();
        }
        // Clearing before loading leaves no stale keys from the previous load.
        settings.clear();
        settings.load();
        UiSettings.getInstance().apply();
        // The dependent stores and colours are reloaded after settings.load, so they read the new
        // values.
        CustomPanelAction.store().reload();
        SavedMultiAction.store().reload();
        CollectionStore.getInstance().reload();
        ColorUtils.applySettings(settings, this);
        Logger.log("Settings reloaded.");
    }

}
