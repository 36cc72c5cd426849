/*
 * Sets a favourite's device to the requested state, saves that state only if the command succeeds,
 * then redraws the widgets and the tile. Unlike the broadcast handler, it applies on directly
 * instead of inverting it.
 */
package app.tile;

import ch.itsmueller.tasmoshelf.TasmoShelfTileService;

public final class TileRefreshTask implements Runnable {
    public final TasmoShelfTileService tileService;
    public final Favourite favourite;
    public final boolean on;

    public TileRefreshTask(TasmoShelfTileService tileService, Favourite favourite, boolean on) {
        this.tileService = tileService;
        this.favourite = favourite;
        this.on = on;
    }

    @Override
    public final void run() {
        if (WidgetUtils.setDevicePower(tileService, this.favourite.deviceId, this.on)) {
            WidgetUtils.saveSnapshotPower(tileService, this.favourite.deviceId, this.on);
        }
        WidgetUtils.updateAllWidgets(tileService);
        tileService.refreshTile();
    }
}
