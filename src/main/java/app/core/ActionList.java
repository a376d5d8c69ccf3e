package app.core;

import android.content.Context;
import android.content.Intent;

import app.util.FileStore;
import app.util.Logger;
import app.util.ParcelStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An ordered list of items under ids that stay the same across reloads. The file holds one record
 * with the next free id, then one record per item: its id, then what save writes. Every change is
 * written at once; add, insert, remove and replace also tell the other instances (IntentHandler),
 * which reload the file. Ids are not reused, so a removed id never names a later item.
 */
public abstract class ActionList<T> extends IntentHandler {
    private final FileStore store;
    private ArrayList<Integer> ids = new ArrayList<>();
    private HashMap<Integer, T> items = new HashMap<>();
    private int nextId = 0;

    protected ActionList(String action, String filePath) {
        super(action);
        store = new FileStore(filePath);
        reload();
    }

    protected abstract T load(ParcelStream in);

    protected abstract void save(ParcelStream out, T item);

    public int add(Context context, T item) {
        return insert(context, ids.size(), item);
    }

    public int insert(Context context, int index, T item) {
        int id = nextId++;
        ids.add(index, id);
        items.put(id, item);
        changed(context);
        return id;
    }

    public void moveUp(int id) {
        int index = ids.indexOf(id);
        if (index > 0) {
            ids.add(index - 1, ids.remove(index));
            saveAll();
        }
    }

    public void moveDown(int id) {
        int index = ids.indexOf(id);
        if (index >= 0 && index < ids.size() - 1) {
            ids.add(index + 1, ids.remove(index));
            saveAll();
        }
    }

    public void remove(Context context, int id) {
        if (ids.remove(Integer.valueOf(id))) {
            items.remove(id);
            changed(context);
        }
    }

    public void replace(Context context, int id, T item) {
        if (items.containsKey(id)) {
            items.put(id, item);
            changed(context);
        }
    }

    /**
     * A copy, in list order.
     */
    public ArrayList<Integer> listIds() {
        return new ArrayList<>(ids);
    }

    /**
     * null for an id not in the list.
     */
    public T get(int id) {
        return items.get(id);
    }

    /**
     * Reads the file into new lists and then swaps them in, so readers on other threads see either
     * the old or the new list. A failed read keeps what was read before the failure.
     */
    public void reload() {
        ArrayList<Integer> newIds = new ArrayList<>();
        HashMap<Integer, T> newItems = new HashMap<>();
        int newNextId = 0;
        try {
            if (store.readFile()) {
                newNextId = store.readInt();
                while (store.next()) {
                    int id = store.readInt();
                    newIds.add(id);
                    newItems.put(id, load(store));
                    newNextId = Math.max(newNextId, id + 1);
                }
            }
            store.discard();
        } catch (Throwable t) {
            Logger.error(t);
        }
        items = newItems;
        ids = newIds;
        nextId = newNextId;
    }

    @Override
    protected void handleIntent(Intent intent) {
        reload();
    }

    private void changed(Context context) {
        saveAll();
        sendIntent(context, new Intent());
    }

    private void saveAll() {
        store.beginWrite();
        store.writeInt(nextId);
        store.endEntry();
        for (int id : ids) {
            store.writeInt(id);
            save(store, items.get(id));
            store.endEntry();
        }
        store.commit();
    }
}
