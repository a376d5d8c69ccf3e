package app.core;

import android.content.Context;
import android.content.Intent;

import app.util.ClipEntry;
import app.util.Constants;
import app.util.FileStore;
import app.util.Logger;
import app.util.Expression;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the hook side looks up by name while it performs actions.
 */
public class ResourceBundleHolder {
    public final Variables variables = new Variables();

    /**
     * The user's variables: their names, in the order added, kept in a file of one line each, and
     * their int values, which live only in memory and start at 0. The app adds and removes names;
     * the instance in the system process reloads the file on each change and keeps the values of
     * the names still there.
     */
    public static class Variables extends IntentHandler implements Expression.VariableContext {
        private static final String VARIABLES_PATH = Constants.FILE_PREFIX + "variables";

        private final FileStore store = new FileStore(VARIABLES_PATH);
        private ArrayList<String> names = new ArrayList<>();
        private HashMap<String, ClipEntry> values = new HashMap<>();

        public Variables() {
            super(Constants.ACTION_PREFIX + "VARIABLES");
            reload();
        }

        public int size() {
            return names.size();
        }

        public String getName(int index) {
            return names.get(index);
        }

        /**
         * Refuses (false) an empty name and one already taken.
         */
        public boolean add(Context context, String name) {
            if (name.isEmpty() || values.containsKey(name)) return false;
            names.add(name);
            values.put(name, new ClipEntry(0));
            changed(context);
            return true;
        }

        public void remove(Context context, String name) {
            if (names.remove(name)) {
                values.remove(name);
                changed(context);
            }
        }

        @Override
        public ClipEntry find(String name) {
            return values.get(name);
        }

        @Override
        protected void handleIntent(Intent intent) {
            reload();
        }

        /**
         * Builds new lists and swaps them in; a name already known keeps its value.
         */
        private void reload() {
            ArrayList<String> newNames = new ArrayList<>();
            HashMap<String, ClipEntry> newValues = new HashMap<>();
            try {
                if (store.readFile()) {
                    for (String name; (name = store.readLine()) != null; ) {
                        ClipEntry value = values.get(name);
                        newNames.add(name);
                        newValues.put(name, value != null ? value : new ClipEntry(0));
                    }
                }
                store.discard();
            } catch (Throwable t) {
                Logger.error(t);
            }
            values = newValues;
            names = newNames;
        }

        private void changed(Context context) {
            store.beginWrite();
            for (String name : names) store.writeLine(name);
            store.commit();
            sendIntent(context, new Intent());
        }
    }
}
