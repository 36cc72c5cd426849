/*
 * Answers calls that arrive through a bridge channel from the activity, choosing the channel by
 * kind. Kind 0 acquires or releases a Wi-Fi multicast lock stored on MainActivity. Every other
 * kind handles "update", which saves widget data to shared preferences and then redraws the
 * widgets and the Quick Settings tile. Any method name a channel does not know is answered with
 * notImplemented.
 */
package app.tile;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.service.quicksettings.TileService;

import ch.itsmueller.tasmoshelf.MainActivity;
import ch.itsmueller.tasmoshelf.TasmoShelfTileService;

import results.BridgeResult;

import handlers.BridgeHandler;

import calls.BridgeCall;

public final class BridgeCallHandler implements BridgeHandler {
    /**
     * Chooses the channel: 0 means the multicast-lock calls, and any other value means the
     * widget-update calls.
     */
    public final int kind;

    public final MainActivity activity;

    public BridgeCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }


    @Override
    public final void handle(BridgeCall call, BridgeResult result) {
        switch (kind) {
            case 0: {
                // Multicast lock.
                switch (call.method) {
                    case "acquire": {
                        WifiManager.MulticastLock multicastLock = this.activity.multicastLock;
                        // A new lock is made only when none is held, so repeated "acquire" calls
                        // do not create extra locks.
                        if (multicastLock == null || !multicastLock.isHeld()) {
                            final Object systemService = this.activity.getApplicationContext().getSystemService("wifi");
                            final WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
                            // If the system returns no WifiManager, no lock is taken, but the call
                            // still reports success.
                            if (wifiManager != null) {
                                final WifiManager.MulticastLock createMulticastLock = wifiManager.createMulticastLock("tasmoshelf-mdns");
                                // Without reference counting, one release frees the lock however
                                // many times acquire ran, which matches the single release below.
                                createMulticastLock.setReferenceCounted(false);
                                createMulticastLock.acquire();
                                this.activity.multicastLock = createMulticastLock;
                            }
                        }
                        result.success(true);
                        break;
                    }
                    case "release": {
                        final WifiManager.MulticastLock multicastLock = this.activity.multicastLock;
                        if (multicastLock != null && multicastLock.isHeld()) {
                            multicastLock.release();
                        }
                        // The field is cleared even when the lock was not held, so the next
                        // "acquire" always creates a new lock.
                        this.activity.multicastLock = null;
                        result.success(true);
                        break;
                    }
                    default: {
                        result.notImplemented();
                        break;
                    }
                }
                break;
            }
            default: {
                switch (call.method) {
                    case "update": {
                        final Object snapshot = call.argument("snapshot");
                        final String s = (String) call.argument("devices");

                        final SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("tasmoshelf.widget", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        // Each key is written only when its argument is present, so a missing
                        // argument keeps the value already stored.
                        if (snapshot != null) {
                            editor.putString("widget.snapshot", (String) snapshot);
                        }
                        if (s != null) {
                            editor.putString("devices.v1", s);
                        }
                        // apply updates the in-memory preferences at once, so the widget redraw
                        // below already sees the new values.
                        editor.apply();

                        WidgetUtils.updateAllWidgets(activity);
                        try {
                            // This asks the system to bind the tile so that it can redraw. Any
                            // exception from the request is ignored, so the caller still gets
                            // success.
                            TileService.requestListeningState(activity, new ComponentName(activity, TasmoShelfTileService.class));
                        } catch (Exception e) {
                        }
                        result.success(true);
                        break;
                    }
                    default: {
                        result.notImplemented();
                        break;
                    }
                }
                break;
            }
        }
    }
}
