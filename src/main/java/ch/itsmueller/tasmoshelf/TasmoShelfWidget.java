/*
 * Draws the home-screen widget and handles its toggle taps. An update first redraws every widget
 * at once from the stored snapshot, then asks the devices on a background thread and redraws
 * again. A broadcast with the toggle action reads the device's current state from the snapshot and
 * hands it, with the broadcast's PendingResult, to a BroadcastTileUpdate thread. Any other
 * broadcast goes to AppWidgetProvider, which routes update broadcasts to onUpdate.
 */
package ch.itsmueller.tasmoshelf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import app.tile.BroadcastTileUpdate;
import app.tile.Favourite;
import app.tile.WidgetUtils;

import java.util.Arrays;
import java.util.List;

/** The home-screen widget: up to four favourites, each with a toggle. */
public class TasmoShelfWidget extends AppWidgetProvider {
    /**
     * The four lists are indexed by row: row i uses element i of each, so at most four favourites
     * get a row.
     */
    public static final List<Integer> ROW_IDS = Arrays.asList(R.id.row0, R.id.row1, R.id.row2, R.id.row3);
    public static final List<Integer> NAME_IDS = Arrays.asList(R.id.name0, R.id.name1, R.id.name2, R.id.name3);
    public static final List<Integer> STATE_IDS = Arrays.asList(R.id.state0, R.id.state1, R.id.state2, R.id.state3);
    public static final List<Integer> TOGGLE_IDS = Arrays.asList(R.id.toggle0, R.id.toggle1, R.id.toggle2, R.id.toggle3);

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            WidgetUtils.updateWidget(context, manager, widgetId);
        }
        // The devices are asked off the main thread; the broadcast stays pending until then.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                WidgetUtils.refreshSnapshot(context);
                WidgetUtils.updateAllWidgets(context);
            } finally {
                // Finishing in finally ends the broadcast even if refreshing throws; the tests
                // wait for exactly this finish.
                pendingResult.finish();
            }
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.example.tasmoshelf.TOGGLE".equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        String deviceId = intent.getStringExtra("deviceId");
        // An unknown state counts as off, so the tap switches it on.
        boolean on = false;
        for (Object favourite : WidgetUtils.loadSnapshot(context)) {
            // There is no break, so with duplicate deviceIds the last match decides. A deviceId
            // not in the snapshot leaves on false.
            if (((Favourite) favourite).deviceId.equals(deviceId)) {
                on = Boolean.TRUE.equals(((Favourite) favourite).on);
            }
        }
        // The current state is passed, not its opposite. The task also gets the PendingResult, and
        // the tests wait for it to be finished.
        new Thread(new BroadcastTileUpdate(context, deviceId, on, goAsync())).start();
    }
}
