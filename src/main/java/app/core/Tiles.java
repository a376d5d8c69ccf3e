package app.core;

import app.core.Action.EditableAction;
import app.util.Constants;
import app.util.FileStore;

/**
 * The quick-settings tiles: one per tile service of the app, each with the action its tile
 * performs when clicked.
 */
public class Tiles {
    private static final String TILES_PATH = Constants.FILE_PREFIX + "tiles";
    private static final int TILE_COUNT = 5;

    private static TileStore instance = null;

    public static TileStore getInstance() {
        if (instance == null) {
            instance = new TileStore();
        }
        return instance;
    }

    /**
     * The tiles' actions, kept in the tiles file as one record per tile in tile order. A tile
     * without a stored action performs none.
     */
    public static class TileStore {
        private final EditableAction[] actions = new EditableAction[TILE_COUNT];

        private TileStore() {
            FileStore store = new FileStore(TILES_PATH);
            int count = 0;
            if (store.readFile()) {
                do {
                    Action action = store.readAction();
                    actions[count++] = action instanceof EditableAction ? (EditableAction) action : new EditableAction(action);
                } while (count < TILE_COUNT && store.next());
            }
            store.discard();
            while (count < TILE_COUNT) {
                actions[count++] = new EditableAction(Action.getNoneAction());
            }
        }

        public int size() {
            return TILE_COUNT;
        }

        /** The class name of tile i's service: ServiceTile$Tile1 for tile 0. */
        public String getServiceName(int i) {
            return Constants.PACKAGE_NAME + ".service.ServiceTile$Tile" + (i + 1);
        }

        public EditableAction getAction(int i) {
            return actions[i];
        }

        public void setAction(int i, EditableAction action) {
            actions[i] = action;
            save();
        }

        /** The tile of this service goes back to no action. */
        public void removeTile(String serviceName) {
            for (int i = 0; i < TILE_COUNT; i++) {
                if (getServiceName(i).equals(serviceName)) {
                    setAction(i, new EditableAction(Action.getNoneAction()));
                }
            }
        }

        private void save() {
            FileStore store = new FileStore(TILES_PATH).beginWrite();
            for (EditableAction action : actions) {
                store.writeAction(action).endEntry();
            }
            store.commit();
        }
    }
}
