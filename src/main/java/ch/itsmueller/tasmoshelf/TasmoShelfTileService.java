/*
 * Draws the quick-settings tile from the stored favourites snapshot each time it starts listening.
 * A click hands the first favourite and its target state to a TileRefreshTask on a new thread,
 * keeping the device call off the main thread. The tile test polls for the tile to turn active
 * afterwards.
 */
package ch.itsmueller.tasmoshelf;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.tile.Favourite;
import app.tile.TileRefreshTask;
import app.tile.WidgetUtils;

import java.util.List;

/** The quick-settings tile: shows the first favourite, and a click switches it. */
public class TasmoShelfTileService extends TileService {
    public void refreshTile() {
        Tile tile = getQsTile();
        List favourites = WidgetUtils.loadSnapshot(this);
        if (favourites.isEmpty()) {
            tile.setLabel(getString(R.string.app_name));
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else {
            Favourite first = (Favourite) favourites.get(0);
            tile.setLabel(first.name);
            // An on value of null, meaning unknown, shows as inactive.
            tile.setState(Boolean.TRUE.equals(first.on) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public void onStartListening() {
        refreshTile();
    }

    @Override
    public void onClick() {
        List favourites = WidgetUtils.loadSnapshot(this);
        if (favourites.isEmpty()) return;
        Favourite first = (Favourite) favourites.get(0);
        // The target is the opposite of the stored state; unknown counts as off, so the click
        // switches the device on.
        new Thread(new TileRefreshTask(this, first, !Boolean.TRUE.equals(first.on))).start();
    }
}
