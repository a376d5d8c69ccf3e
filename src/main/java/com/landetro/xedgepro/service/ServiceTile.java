package com.landetro.xedgepro.service;

import android.service.quicksettings.TileService;

import app.core.Action;
import app.core.Tiles;

/**
 * A quick-settings tile: a click performs the action the tile list stored for this service. Each
 * nested class is one tile, under the name Tiles gives it.
 */
public abstract class ServiceTile extends TileService {
    @Override
    public void onClick() {
        Tiles.TileStore tiles = Tiles.getInstance();
        for (int i = 0; i < tiles.size(); i++) {
            if (getClass().getName().equals(tiles.getServiceName(i))) {
                Action.perform(this, Action.unwrap(tiles.getAction(i)));
            }
        }
    }

    public static class Tile1 extends ServiceTile {}

    public static class Tile2 extends ServiceTile {}

    public static class Tile3 extends ServiceTile {}

    public static class Tile4 extends ServiceTile {}

    public static class Tile5 extends ServiceTile {}
}
