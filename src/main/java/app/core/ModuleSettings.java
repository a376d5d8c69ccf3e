package app.core;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.Constants;
import app.util.FileStore;

import com.landetro.xedgepro.R;

/**
 * The settings the system side acts on, read from one file that the app's SettingsStore writes.
 * Booleans, ints and floats have their own int keys; actions are kept per slot (a kind and two
 * indexes: 0 trigger, 1 key, 2 pie, 3 shortcuts panel, 4 side bar).
 */
public class ModuleSettings implements Constants {
    public static final String PREFS_PATH = PREFS_DIR + "settings";

    protected static final int TYPE_BOOLEAN = 1, TYPE_INT = 2, TYPE_FLOAT = 3, TYPE_ACTION = 4, TYPE_KEY = 5, TYPE_COLORS = 6;
    /** Int keys of the values with their own getters. */
    protected static final int KEY_CLIP_HISTORY_SIZE = 18, KEY_SCREEN_FILTER_COLOR = 19, KEY_SCREEN_FILTER_MODE = 21;
    /** The action kind of the edge gestures (the others: 0 trigger, 1 key, 2 pie, 3 shortcuts panel, 4 side bar). */
    public static final int KIND_GESTURE = 5;

    /** The labels of int setting 34, the vibrate effect: 0 off, 1 the stored duration, 2 to 5 system effects. */
    public interface VibrateEffectIds {
        int[] ids = { R.string.never, R.string.vibrate_duration, R.string.key_click, R.string.key_double_click,
                R.string.vibrate_tick, R.string.key_long_press };
    }

    /** The labels of the bits of int setting 7: bit i notifies when an action of source i is performed. */
    public interface NotifyActionIds {
        int[] ids = { R.string.gestures, R.string.keys, R.string.schedule, R.string.app_state };
    }

    /**
     * The device-state triggers as (id, title) pairs: the ids are the states the module
     * dispatches (1 screen on ... 28 outgoing call ended; 19 to 21 are not dispatched).
     */
    public interface Triggers {
        int[] entries = {
                1, R.string.trigger_screen_on, 2, R.string.trigger_screen_off, 3, R.string.trigger_unlocked,
                4, R.string.trigger_battery_full, 5, R.string.trigger_battery_low, 6, R.string.trigger_battery_okay,
                7, R.string.trigger_power_connected, 8, R.string.trigger_power_disconnected,
                9, R.string.trigger_wifi_connected, 10, R.string.trigger_wifi_disconnected,
                11, R.string.trigger_network_connected, 12, R.string.trigger_network_disconnected,
                13, R.string.trigger_airplane_mode_on, 14, R.string.trigger_airplane_mode_off,
                15, R.string.trigger_headset_plugged, 16, R.string.trigger_headset_unplugged,
                17, R.string.trigger_usb_connected, 18, R.string.trigger_usb_disconnected,
                22, R.string.trigger_sms_received, 23, R.string.trigger_incoming_call_ringing,
                24, R.string.trigger_incoming_call_answered, 25, R.string.trigger_incoming_call_ended,
                26, R.string.trigger_outgoing_call_started, 27, R.string.trigger_outgoing_call_answered,
                28, R.string.trigger_outgoing_call_ended
        };
        int count = entries.length / 2;
    }

    /** Marks a class that keeps device states for the state triggers. */
    public interface StateProvider {
    }

    protected final SparseBooleanArray booleans = new SparseBooleanArray();
    protected final SparseIntArray ints = new SparseIntArray();
    protected final SparseIntArray floats = new SparseIntArray();
    protected final LongSparseArray<Action> actions = new LongSparseArray<>();
    /** Key codes with a mapping, in the order added; disabled ones are kept with the flag off. */
    protected final ArrayList<Integer> keyCodes = new ArrayList<>();
    protected final SparseBooleanArray keyEnabled = new SparseBooleanArray();
    protected int[] colors = new int[0];

    private static ModuleSettings cached;

    /** The app's boolean setting key, read from the settings file (cached until invalidated). */
    public static synchronized boolean isEnabled(Context context, int key) {
        if (cached == null) {
            cached = new ModuleSettings();
            cached.load();
        }
        return cached.getBoolean(key);
    }

    protected static synchronized void invalidate() {
        cached = null;
    }

    protected static long slot(int kind, int a, int b) {
        return ((long) kind << 48) | ((long) (a & 0xFFFFFF) << 24) | (b & 0xFFFFFF);
    }

    /** Reads the settings file; false when it is missing or empty. */
    public boolean load() {
        return new FileStore(PREFS_PATH).readRecords(this::readEntry);
    }

    /** Drops every value, e.g. before a load that replaces them. */
    public void clear() {
        booleans.clear();
        ints.clear();
        floats.clear();
        actions.clear();
        keyCodes.clear();
        keyEnabled.clear();
        colors = new int[0];
    }

    private void readEntry(FileStore in) {
        int type = in.readInt();
        switch (type) {
            case TYPE_BOOLEAN: {
                int key = in.readInt();
                booleans.put(key, in.readInt() != 0);
                break;
            }
            case TYPE_INT: {
                int key = in.readInt();
                ints.put(key, in.readInt());
                break;
            }
            case TYPE_FLOAT: {
                int key = in.readInt();
                floats.put(key, in.readInt());
                break;
            }
            case TYPE_ACTION: {
                int kind = in.readInt(), a = in.readInt(), b = in.readInt();
                actions.put(slot(kind, a, b), in.readAction());
                break;
            }
            case TYPE_KEY: {
                int keyCode = in.readInt();
                keyCodes.add(keyCode);
                keyEnabled.put(keyCode, in.readInt() != 0);
                break;
            }
            case TYPE_COLORS: {
                int[] list = new int[in.readInt()];
                for (int i = 0; i < list.length; ++i) list[i] = in.readInt();
                colors = list;
                break;
            }
        }
    }

    /** Writes every value, one record each. */
    protected void save() {
        FileStore store = new FileStore(PREFS_PATH).beginWrite();
        for (int i = 0; i < booleans.size(); ++i)
            store.writeInt(TYPE_BOOLEAN).writeInt(booleans.keyAt(i)).writeInt(booleans.valueAt(i) ? 1 : 0).endEntry();
        for (int i = 0; i < ints.size(); ++i)
            store.writeInt(TYPE_INT).writeInt(ints.keyAt(i)).writeInt(ints.valueAt(i)).endEntry();
        for (int i = 0; i < floats.size(); ++i)
            store.writeInt(TYPE_FLOAT).writeInt(floats.keyAt(i)).writeInt(floats.valueAt(i)).endEntry();
        for (int i = 0; i < actions.size(); ++i) {
            long s = actions.keyAt(i);
            store.writeInt(TYPE_ACTION).writeInt((int) (s >>> 48)).writeInt((int) ((s >>> 24) & 0xFFFFFF))
                    .writeInt((int) (s & 0xFFFFFF)).writeAction(actions.valueAt(i)).endEntry();
        }
        for (int keyCode : keyCodes)
            store.writeInt(TYPE_KEY).writeInt(keyCode).writeInt(keyEnabled.get(keyCode) ? 1 : 0).endEntry();
        store.writeInt(TYPE_COLORS).writeInt(colors.length);
        for (int color : colors) store.writeInt(color);
        store.endEntry();
        store.commit();
    }

    public boolean getBoolean(int key) {
        return booleans.get(key);
    }

    public int getInt(int key, int def) {
        return ints.get(key, def);
    }

    public float getFloat(int key, float def) {
        int i = floats.indexOfKey(key);
        return i < 0 ? def : Float.intBitsToFloat(floats.valueAt(i));
    }

    protected Action getAction(int kind, int a, int b) {
        Action action = actions.get(slot(kind, a, b));
        return action != null ? action : Action.getNoneAction();
    }

    public Action getTriggerAction(int trigger) {
        return getAction(0, trigger, 0);
    }

    /** The action of a key for a click kind (0 click, 1 double click, 2 long press). */
    public Action getKeyAction(int keyCode, int click) {
        return getAction(1, keyCode, click);
    }

    /** True for a key that was added and is enabled. */
    public boolean hasKeyMapping(int keyCode) {
        return keyCodes.contains(keyCode) && keyEnabled.get(keyCode);
    }

    /** True for a key game mode intercepts: back, home, recent apps, menu, volume up and down, each with its flag. */
    public boolean isGameKey(int keyCode) {
        int i = AppUtils.indexOfInt(GAME_KEYS, keyCode);
        return i >= 0 && getBoolean(Options.EdgeOptions.interceptFlags[i]);
    }

    /** The keys of Options.EdgeOptions.interceptFlags, in their order. */
    private static final int[] GAME_KEYS = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN };

    public int[] getColors() {
        return colors;
    }

    /** The action of an edge gesture type for a sub-gesture (0 tap ... 6 swipe down). */
    public Action getGestureAction(int type, int which) {
        return getAction(KIND_GESTURE, type, which);
    }

    public Action getPieAction(int edge, int item) {
        return getAction(2, edge, item);
    }

    public Action getPanelAction(int row, int column) {
        return getAction(3, row, column);
    }

    /** The actions of side bar 0 (left) or 1 (right). */
    public Action.MultiAction getSideBar(int side) {
        Action action = actions.get(slot(4, side, 0));
        return action instanceof Action.MultiAction ? (Action.MultiAction) action : new Action.MultiAction(new Action[0]);
    }

    /** A copy of the added key codes, in the order added. */
    public ArrayList<Integer> getKeyCodes() {
        return new ArrayList<>(keyCodes);
    }

    public boolean isKeyEnabled(int keyCode) {
        return keyEnabled.get(keyCode);
    }

    public int getClipHistorySize() {
        return getInt(KEY_CLIP_HISTORY_SIZE, 20);
    }

    public int getScreenFilterColor() {
        return getInt(KEY_SCREEN_FILTER_COLOR, 0x55222200);
    }

    public int getScreenFilterMode() {
        return getInt(KEY_SCREEN_FILTER_MODE, 0);
    }
}
