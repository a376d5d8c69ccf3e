/*
 * Keeps, for each app package name, up to four actions, one per app trigger (started, stopped, got
 * focus, lost focus). The actions live in a map from package name to a four-slot array indexed by
 * trigger id minus one. The map is filled from a FileStore when the object is built. setState and
 * reset change the map, save it in full, then broadcast the change through sendIntent.
 * handleIntent applies broadcasts of the same two kinds (one slot changed, everything cleared) to
 * this object's map without saving.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import app.util.Constants;
import app.util.FileStore;
import app.util.IntentBuilder;
import app.util.Logger;

import com.landetro.xedgepro.R;

import java.util.HashMap;
import java.util.Map;

public class AppStateStore extends IntentHandler {

    private static final String TRIGGERS_KEY = Constants.FILE_PREFIX + "app_triggers";

    /**
     * Trigger ids run from 1 to 4, so trigger id n uses array slot n-1; TRIGGER_STRING_IDS lists
     * the labels in the same order.
     */
    public static final int[] TRIGGER_IDS = {1, 2, 3, 4};

    public static final int[] TRIGGER_STRING_IDS = {
            R.string.app_started,
            R.string.app_stopped,
            R.string.app_got_focus,
            R.string.app_lost_focus
    };

    private final FileStore store = new FileStore(TRIGGERS_KEY);
    /**
     * Each value is an array of length 4; putState drops a key once all its slots are null.
     */
    private Map<String, Action[]> states;

    public AppStateStore() {
        super(Constants.ACTION_PREFIX + "APP_STATES");
        states = new HashMap<>();
        loadStates();
    }

    private void putState(String key, int trigId, Action action) {
        // Actions with id 1 or 0 are not stored
        action = (action.actionId == 1 || action.actionId == 0) ? null : action;
        Action[] actions = states.get(key);
        if (actions == null) {
            if (action != null) {
                // An array is created only when there is something to store: putState("pkg", 2, a)
                // on a new key gives [null, a, null, null].
                actions = new Action[4];
                actions[trigId - 1] = action;
                states.put(key, actions);
            }
        } else {
            actions[trigId - 1] = action;
            // If any slot is still set, the key stays; clearing the last slot removes the key, so
            // hasApp turns false.
            for (Action a : actions)
                if (a != null) return;
            states.remove(key);
        }
    }

    private void loadStates() {
        try {
            // The first record is read before the loop and each later one after next() succeeds,
            // so reading stops as soon as next() reports no more records.
            if (store.readFile()) {
                int trigId = store.readInt();
                String packageName = store.readString();
                Action action = store.readAction();
                do {
                    putState(packageName, trigId, action);
                    if (!store.next()) break;
                    trigId = store.readInt();
                    packageName = store.readString();
                    action = store.readAction();
                } while (true);
            }
            // Reached whether or not readFile found data, so the store is discarded after every
            // load attempt.
            store.discard();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    private void saveStates() {
        store.beginWrite();
        for (Map.Entry<String, Action[]> entry : states.entrySet()) {
            String key = entry.getKey();
            Action[] actions = entry.getValue();
            // Writes one record per filled slot as (trigger id, package, action), the same field
            // order loadStates reads back; empty slots are not written.
            for (int i = 0; i < 4; ++i) {
                Action action = actions[i];
                if (action != null) {
                    store.writeInt(i + 1).writeString(key).writeAction(action).endEntry();
                }
            }
        }
        store.commit();
    }

    @Override
    protected void handleIntent(Intent intent) {
        IntentBuilder builder = new IntentBuilder(intent);
        if (builder.beginRead()) {
            int dataType = builder.readInt();
            // Type 1 carries key, trigger id and action in the order setState writes them; type 2
            // carries nothing more and matches reset.
            if (dataType == 1) { // single entry changed
                String key = builder.readString();
                int trigId = builder.readInt();
                Action action = builder.readAction();

                Action[] actions = states.get(key);
                if (actions != null) {
                    // The received action is written as is, without the id 0/1 filtering or the
                    // removal of emptied keys that putState does.
                    actions[trigId - 1] = action;
                } else {
                    if (action != null) {
                        actions = new Action[4];
                        actions[trigId - 1] = action;
                        // A new key goes into a copy of the map and the field is then swapped, so
                        // code still holding the old map keeps seeing it unchanged.
                        Map<String, Action[]> newStates = new HashMap<>(states);
                        newStates.put(key, actions);
                        states = newStates;
                    }
                }
            } else if (dataType == 2) { // all entries cleared
                states = new HashMap<>();
            }
        }
        // endRead runs even when beginRead returned false.
        builder.endRead();
    }

    public void reset(Context ctx) {
        // The empty state is saved before the clear broadcast is sent.
        states.clear();
        saveStates();

        // Broadcast clear
        Intent intent = new Intent();
        new IntentBuilder(intent).beginWrite().writeInt(2).endWrite();
        sendIntent(ctx, intent);
    }

    /**
     * trigId must be 1 to 4; a missing key or an empty slot gives the none action instead of null.
     */
    public Action getState(String key, int trigId) {
        Action action;
        Action[] actions = states.get(key);
        if (actions != null && (action = actions[trigId - 1]) != null) return action;
        return Action.getNoneAction();
    }

    public boolean hasApp(String packageName) {
        Action[] actions = states.get(packageName);
        return actions != null;
    }

    public boolean isEmpty() {
        return states.isEmpty();
    }

    /**
     * Updates memory, then persists, then broadcasts; the broadcast carries the action as passed,
     * even one that putState stored as an empty slot.
     */
    public void setState(Context ctx, String key, int trigId, Action action) {
        putState(key, trigId, action);
        saveStates();

        // Broadcast put
        Intent intent = new Intent();
        new IntentBuilder(intent).beginWrite()
                .writeInt(1).writeString(key).writeInt(trigId).writeAction(action)
                .endWrite();
        sendIntent(ctx, intent);
    }

    public void reload() {
        // A fresh map is used so loadStates starts from nothing and entries removed from the file
        // do not linger.
        states = new HashMap<>();
        loadStates();
    }
}
