/*
 * Builds MainActivity first so its bridge handlers exist, then starts two TasmotaDevice plugs and
 * switches the heater's relays on. It hands devices and favourites to the widget channel and adds
 * a widget, whose update broadcast refreshes the snapshot from the plugs before the rows are
 * printed. Only visible rows are printed. The tile's state prints as Tile's int constant.
 */
package ch.itsmueller.tasmoshelf;

import android.content.Context;
import android.view.View;

import app.tile.WidgetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasmota.TasmotaDevice;

import java.util.List;

/**
 * Starts the app in its host, Robolectric, with two stand-in devices, and prints what the widget
 * and the tile show. Left out of the plain test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        TasmotaDevice lamp = new TasmotaDevice(1, 0);
        TasmotaDevice heater = new TasmotaDevice(2, 750);
        // Both heater relays are switched on directly, so the refresh finds the heater on. By the
        // rule TasmoShelfTest checks (2 × 20.5 gives "41.0 W"), 2 relays at 750 read as 1500.0 W.
        WidgetUtils.sendHttpCommand(heater.host(), "Power0 1");
        TasmoShelfTest.update(List.of(TasmoShelfTest.device("lamp", lamp.host(), ""),
                        TasmoShelfTest.device("heater", heater.host(), ",\"capabilities\":{\"relayCount\":2,\"hasEnergy\":true}")),
                List.of(TasmoShelfTest.favourite("lamp", ""), TasmoShelfTest.favourite("heater", "")));
        View widget = TasmoShelfTest.addWidget(context);
        for (int row = 0; row < 4; row++) {
            if (TasmoShelfTest.shown(widget, TasmoShelfWidget.ROW_IDS.get(row))) {
                System.out.println("widget row " + row + ": " + TasmoShelfTest.text(widget, TasmoShelfWidget.NAME_IDS.get(row))
                        + " | " + TasmoShelfTest.text(widget, TasmoShelfWidget.STATE_IDS.get(row)));
            }
        }
        TasmoShelfTileService tile = Robolectric.setupService(TasmoShelfTileService.class);
        tile.onStartListening();
        System.out.println("tile: " + tile.getQsTile().getLabel() + " | state " + tile.getQsTile().getState());
        lamp.stop();
        heater.stop();
    }
}
