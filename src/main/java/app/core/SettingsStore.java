package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import app.core.Action.UnknownAction;

/**
 * The app's writable settings. Each change is written to the settings file at once and the
 * system side is told to reload it (command 25); the listener hears of changes and of the
 * hook's answer to the handshake.
 */
public class SettingsStore extends Settings3 {
    /** The format version written by migrate. */
    private static final int VERSION = 1;
    private static final int VERSION_KEY = -1;

    public interface Listener {
        void onActivated(boolean success);
        void onUpdated(boolean broadcast);
    }

    private Listener listener;

    public SettingsStore() {
        load();
    }

    /** True when the settings file was written by an older version, or never. */
    public static boolean needsUpgrade() {
        Settings3 settings = new Settings3();
        return !settings.load() || settings.getInt(VERSION_KEY, 0) < VERSION;
    }

    /** Brings the settings file to the current version, keeping its values. */
    public static void migrate() {
        if (!needsUpgrade()) return;
        SettingsStore settings = new SettingsStore();
        settings.ints.put(VERSION_KEY, VERSION);
        settings.save();
        invalidate();
    }

    /** Drops the cached copy that Settings3.isEnabled reads, e.g. after a restore. */
    public static void invalidateCache() {
        invalidate();
    }

    /** Hears the hook's handshake reply (onActivated) through the given context. */
    public void attach(Context context, Listener listener) {
        this.listener = listener;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (SettingsStore.this.listener != null) SettingsStore.this.listener.onActivated(true);
            }
        }, new IntentFilter(UnknownAction.volumeAliasKey));
    }

    public void clear() {
        booleans.clear();
        ints.clear();
        floats.clear();
        actions.clear();
        keyCodes.clear();
        keyEnabled.clear();
        colors = new int[0];
    }

    /** Saves, tells the system side to reload and the listener that settings changed. */
    protected void commit(Context context) {
        save();
        invalidate();
        new File(PREFS_PATH).setReadable(true, false);
        if (context != null) Action.perform(context, new UnknownAction(25));
        if (listener != null) listener.onUpdated(true);
    }

    public void putBoolean(Context context, int key, boolean value) {
        booleans.put(key, value);
        commit(context);
    }

    public void putInt(Context context, int key, int value) {
        ints.put(key, value);
        commit(context);
    }

    public void putFloat(Context context, int key, float value) {
        floats.put(key, Float.floatToIntBits(value));
        commit(context);
    }

    public void setTriggerAction(Context context, int trigger, Action action) {
        actions.put(slot(0, trigger, 0), action);
        commit(context);
    }
}
