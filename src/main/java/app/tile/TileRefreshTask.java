package app.tile;

import ch.itsmueller.tasmoshelf.TasmoShelfTileService;
import ch.itsmueller.tasmoshelf.TasmoShelfWidget;

import java.util.List;

/**
 * Sets the favourite's device power, then redraws the widgets and the tile.
 */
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
        // Touches the classes so they are initialised.
        final int marker = TasmoShelfTileService.initMarker;
        final TasmoShelfTileService tileService = this.tileService;
        // The snapshot is saved only when the power change reports success; widgets and the tile
        // are redrawn either way.
        if (WidgetUtils.setDevicePower(tileService, this.favourite.deviceId, this.on)) {
            WidgetUtils.saveSnapshotPower(tileService, this.favourite.deviceId, this.on);
        }
        final List entries = TasmoShelfWidget.entries;
        WidgetUtils.updateAllWidgets(tileService);
        tileService.refreshTile();
    }
}
