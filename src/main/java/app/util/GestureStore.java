package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The gesture records of a folder: an ordered map from a record's file name (the key) to its
 * display name, kept in the folder's index file as one record per entry (key, name). Every
 * change is saved at once. Names are stored as given; InjectGestureAction puts its 'l'/'p' flag
 * in the first character.
 */
public class GestureStore {
    private static final String INDEX = "index";

    private final String dir;
    private final FileStore index;
    private final LinkedHashMap<String, String> names = new LinkedHashMap<>();

    public GestureStore(String dir) {
        this.dir = dir;
        index = new FileStore(dir + INDEX);
        try {
            index.readRecords(in -> {
                String key = in.readString();
                names.put(key, in.readString());
            });
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * A copy, in list order.
     */
    public Set<String> keys() {
        return new LinkedHashSet<>(names.keySet());
    }

    /**
     * null for an unknown key.
     */
    public String get(String key) {
        return names.get(key);
    }

    /**
     * Appends an entry under a new key: "g" and the first number whose file name is neither a key
     * nor an existing file. The caller writes the record into that file.
     */
    public String add(String name) {
        int n = names.size();
        String key;
        do {
            key = "g" + (++n);
        } while (names.containsKey(key) || new File(dir + key).exists());
        names.put(key, name);
        save();
        return key;
    }

    public void set(String key, String name) {
        if (names.containsKey(key)) {
            names.put(key, name);
            save();
        }
    }

    /**
     * Drops the entry and deletes its record file.
     */
    public void remove(String key) {
        if (names.remove(key) != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(dir + key).delete();
            save();
        }
    }

    public void moveUp(String key) {
        List<String> keys = new ArrayList<>(names.keySet());
        int i = keys.indexOf(key);
        if (i > 0)
            reorder(keys, i, i - 1);
    }

    public void moveDown(String key) {
        List<String> keys = new ArrayList<>(names.keySet());
        int i = keys.indexOf(key);
        if (i >= 0 && i < keys.size() - 1)
            reorder(keys, i, i + 1);
    }

    public void save() {
        index.beginWrite();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            index.writeString(entry.getKey()).writeString(entry.getValue());
            index.endEntry();
        }
        index.commit();
    }

    private void reorder(List<String> keys, int from, int to) {
        keys.add(to, keys.remove(from));
        LinkedHashMap<String, String> old = new LinkedHashMap<>(names);
        names.clear();
        for (String key : keys)
            names.put(key, old.get(key));
        save();
    }
}
