package app.core;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import app.util.Constants;
import app.util.FileStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app widgets bound for floating widgets: each widget id with its provider's flattened
 * component name, in the order added. The file holds one record per widget (id, provider); every
 * change is written at once.
 */
public class WidgetIdRegistry {
    private static final String WIDGETS_PATH = Constants.FILE_PREFIX + "floating_widgets";
    private static WidgetIdRegistry instance = null;

    private final FileStore store = new FileStore(WIDGETS_PATH);
    private final LinkedHashMap<Integer, String> providers = new LinkedHashMap<>();

    private WidgetIdRegistry() {
        try {
            store.readRecords(in -> {
                int id = in.readInt();
                providers.put(id, in.readString());
            });
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    public static synchronized WidgetIdRegistry getInstance() {
        if (instance == null) instance = new WidgetIdRegistry();
        return instance;
    }

    /**
     * A copy, in the order added.
     */
    public ArrayList<Integer> getIds() {
        return new ArrayList<>(providers.keySet());
    }

    public void add(int id, AppWidgetProviderInfo info, Context context) {
        providers.put(id, info.provider.flattenToShortString());
        save();
    }

    public void remove(int id) {
        if (providers.remove(id) != null) save();
    }

    public void clear() {
        providers.clear();
        save();
    }

    /**
     * The widget bound to the provider (a flattened component name), or 0 when there is none.
     */
    public int getWidgetId(String provider) {
        for (Map.Entry<Integer, String> entry : providers.entrySet()) {
            if (entry.getValue().equals(provider)) return entry.getKey();
        }
        return 0;
    }

    private void save() {
        store.beginWrite();
        for (Map.Entry<Integer, String> entry : providers.entrySet()) {
            store.writeInt(entry.getKey()).writeString(entry.getValue());
            store.endEntry();
        }
        store.commit();
    }
}
