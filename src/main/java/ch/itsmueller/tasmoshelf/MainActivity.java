/*
 * On creation, registers one BridgeCallHandler per channel, told apart by kind 0 or 1. The
 * multicast handler keeps its lock in multicastLock, which is null after release.
 */
package ch.itsmueller.tasmoshelf;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import app.tile.BridgeCallHandler;

import handlers.BridgeChannels;

/** Hosts the app's UI and registers the bridge handlers on its platform channels. */
public class MainActivity extends Activity {
    public WifiManager.MulticastLock multicastLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeChannels.register("tasmoshelf/multicast", new BridgeCallHandler(this, 0));
        BridgeChannels.register("tasmoshelf/widget", new BridgeCallHandler(this, 1));
    }
}
