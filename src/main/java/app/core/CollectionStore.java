/*
 * Provides one shared ActionList of Action, created lazily and stored under the collection file
 * prefix; its load and save hooks read or write each element as a single Action through
 * ParcelStream.
 */
package app.core;

import app.util.Constants;
import app.util.ParcelStream;

public class CollectionStore extends ActionList<Action> {

    private static final String COLLECTION_PREFIX = Constants.FILE_PREFIX + "collection";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CollectionStore instance = null;

    private CollectionStore() {
        super(null, COLLECTION_PREFIX);
    }

    public static CollectionStore getInstance() {
        if (instance == null) {
            synchronized (CollectionStore.class) {
                if (instance == null) {
                    instance = new CollectionStore();
                }
            }
        }
        return instance;
    }

    @Override
    protected Action load(ParcelStream loader) {
        return loader.readAction();
    }

    @Override
    protected void save(ParcelStream saver, Action action) {
        saver.writeAction(action);
    }
}
