package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import app.core.Action.InternalCommandAction;

import com.landetro.xedgepro.R;

/**
 * The app's writable settings. Each change is written to the settings file at once and the
 * system side is told to reload it (command 25); the listener hears of changes and of the
 * hook's answer to the handshake.
 */
public class SettingsStore extends ModuleSettings {
    /** The format version written by migrate. */
    private static final int VERSION = 1;
    private static final int VERSION_KEY = -1;

    public interface Listener {
        void onActivated(boolean success);
        void onUpdated(boolean broadcast);
    }

    /**
     * The edge gesture types of the gestures screen (left, right, top and bottom edge), with the
     * boolean key that enables each, its title and icon.
     */
    public interface EdgeGestureTypes {
        int[] GESTURE_TYPES = { 0, 1, 2, 3 };
        int[] GESTURE_KEYS = { 0, 1, 2, 3 };
        int[] GESTURE_TITLES = { R.string.edge_left, R.string.edge_right, R.string.edge_top, R.string.edge_bottom };
        int[] GESTURE_ICONS = { R.drawable.ic_gesture, R.drawable.ic_gesture, R.drawable.ic_gesture, R.drawable.ic_gesture };
        /** Swallows the touches of a row that must not react. */
        View.OnTouchListener DRAG_LISTENER = (view, event) -> true;
    }

    private Listener listener;

    public SettingsStore() {
        load();
    }

    /** True when the settings file was written by an older version, or never. */
    public static boolean needsUpgrade() {
        ModuleSettings settings = new ModuleSettings();
        return !settings.load() || settings.getInt(VERSION_KEY, 0) < VERSION;
    }

    /** Brings the settings file to the current version, keeping its values. */
    public static void migrate() {
        // The same test as needsUpgrade, on the one load: a missing or unreadable file has no version.
        SettingsStore settings = new SettingsStore();
        if (settings.getInt(VERSION_KEY, 0) >= VERSION) return;
        settings.ints.put(VERSION_KEY, VERSION);
        settings.save();
        invalidate();
    }

    /** Drops the cached copy that ModuleSettings.isEnabled reads, e.g. after a restore. */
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
        }, new IntentFilter(InternalCommandAction.volumeAliasKey), InternalCommandAction.volumeAliasPermission, null);
    }

    /**
     * True for the sub-gesture that cannot start on the edge of the gesture type: a swipe toward
     * it (3 swipe left on the left edge, 4 right, 5 up, 6 down); it keeps the default action.
     */
    public static boolean isGestureFixed(int type, int which) {
        return which == type + 3;
    }

    /** Saves, tells the system side to reload and the listener that settings changed. */
    protected void commit(Context context) {
        save();
        invalidate();
        if (context != null) Action.perform(context, new InternalCommandAction(25));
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

    /** Sets the action of a slot: kind 1 key (key code, click kind), 2 pie, 3 shortcuts panel, KIND_GESTURE. */
    public void setAction(Context context, int kind, int a, int b, Action action) {
        actions.put(slot(kind, a, b), action);
        commit(context);
    }

    public void saveSideBar(Context context, int side, Action.MultiAction sideBar) {
        setAction(context, 4, side, 0, sideBar);
    }

    /** Adds a key, enabled and with no actions. */
    public void addKey(Context context, int keyCode) {
        if (!keyCodes.contains(keyCode)) keyCodes.add(keyCode);
        keyEnabled.put(keyCode, true);
        commit(context);
    }

    /** Removes a key and its actions. */
    public void deleteKey(Context context, int keyCode) {
        keyCodes.remove(Integer.valueOf(keyCode));
        keyEnabled.delete(keyCode);
        for (int click = 0; click < 3; ++click) actions.remove(slot(1, keyCode, click));
        commit(context);
    }

    public void setKeyEnabled(Context context, int keyCode, boolean enabled) {
        keyEnabled.put(keyCode, enabled);
        commit(context);
    }

    public boolean savePenColors(Context context, int[] colors) {
        this.colors = colors;
        commit(context);
        return true;
    }

    public void setClipHistorySize(Context context, int size) {
        putInt(context, KEY_CLIP_HISTORY_SIZE, size);
    }

    public void setScreenFilterColor(Context context, int color) {
        putInt(context, KEY_SCREEN_FILTER_COLOR, color);
    }
}
