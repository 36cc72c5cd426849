/*
 * Switches a device to the opposite of its current state after a broadcast arrives, then refreshes
 * the widgets and the tile. The broadcast's PendingResult is always finished when the work ends.
 */
package app.tile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import ch.itsmueller.tasmoshelf.TasmoShelfTileService;

public final class BroadcastTileUpdate implements Runnable {
    public final Context context;
    public final String deviceId;
    public final boolean on;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BroadcastTileUpdate(Context context, String deviceId, boolean on, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.deviceId = deviceId;
        this.on = on;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            // The new state is !on. The saved snapshot is changed only when the device accepts the
            // command; for example, a failed call with on=true leaves the stored state on.
            if (WidgetUtils.setDevicePower(context, this.deviceId, !this.on)) {
                WidgetUtils.saveSnapshotPower(context, this.deviceId, !this.on);
            }
            WidgetUtils.updateAllWidgets(context);
            try {
                TileService.requestListeningState(context, new ComponentName(context, TasmoShelfTileService.class));
            } catch (Exception e) {
            }
        } finally {
            // This runs in finally, so the broadcast is closed even if an update throws.
            pendingResult.finish();
        }
    }
}
