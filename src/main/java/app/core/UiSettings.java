package app.core;

import android.util.SparseIntArray;

import app.util.Constants;
import app.util.FileStore;

/**
 * The app's own display settings, which the system side never reads: 1 theme, 3 show all
 * activities, 4 icon style. Each set is written to the file at once.
 */
public class UiSettings implements Constants {
    private static final String FILE_PATH = PREFS_DIR + "ui";
    private static UiSettings instance;

    private final SparseIntArray values = new SparseIntArray();

    public static synchronized UiSettings getInstance() {
        if (instance == null) {
            instance = new UiSettings();
            instance.apply();
        }
        return instance;
    }

    public int get(int key) {
        return values.get(key, 0);
    }

    public void set(int key, int value) {
        values.put(key, value);
        FileStore store = new FileStore(FILE_PATH).beginWrite();
        for (int i = 0; i < values.size(); ++i) {
            store.writeInt(values.keyAt(i)).writeInt(values.valueAt(i)).endEntry();
        }
        store.commit();
    }

    /** Reads the values back from the file, e.g. after a restore. */
    public void apply() {
        values.clear();
        new FileStore(FILE_PATH).readRecords(in -> {
            int key = in.readInt();
            values.put(key, in.readInt());
        });
    }
}
