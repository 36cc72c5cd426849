/*
 * Robolectric tests that drive the app the way its UI side and Android would. Bridge calls go
 * through BridgeChannels, and widget broadcasts go through deliver, which waits for each goAsync
 * result. TasmotaDevice plugs answer the HTTP commands. Each test starts MainActivity first, which
 * registers the handlers the bridge calls need, and stops every plug it made afterwards. The
 * helpers build device and favourite JSON strings, whose extra fields come in as a fragment
 * starting with a comma.
 */
package ch.itsmueller.tasmoshelf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import app.tile.Device;
import app.tile.Favourite;
import app.tile.NotTasmotaException;
import app.tile.NsdCompat;
import app.tile.WidgetUtils;

import handlers.BridgeChannels;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import results.BridgeResult;
import tasmota.TasmotaDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasmoShelfTest {
    /**
     * Widget id bound to TasmoShelfWidget in the shadow AppWidgetManager; the tests read the drawn
     * view back by this id.
     */
    static final int WIDGET = 1;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every plug made through plug is stopped after the test, even when an assertion failed.
     */
    final List<TasmotaDevice> plugs = new ArrayList<>();
    MainActivity activity;

    @Before
    public void startApp() {
        // Setup runs onCreate, which registers both bridge handlers. Without it,
        // BridgeChannels.deliver finds no handler and throws NullPointerException.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopPlugs() {
        for (TasmotaDevice plug : plugs) plug.stop();
    }

    TasmotaDevice plug(int relays, double wattsPerRelay) throws Exception {
        TasmotaDevice plug = new TasmotaDevice(relays, wattsPerRelay);
        plugs.add(plug);
        return plug;
    }

    /** A saved device as the app's device list holds it. */
    static String device(String id, String host, String more) {
        // Example: device("desk", "desk.local", "") gives {"id":"desk","name":"desk
        // plug","host":"desk.local"}. The more argument must be empty or begin with a comma.
        return String.format("{\"id\":\"%s\",\"name\":\"%s plug\",\"host\":\"%s\"%s}", id, id, host, more);
    }

    /** A favourite as the app's snapshot holds it. */
    static String favourite(String id, String more) {
        // Example: favourite("a", ",\"on\":true") gives {"deviceId":"a","name":"a
        // plug","on":true}.
        return String.format("{\"deviceId\":\"%s\",\"name\":\"%s plug\"%s}", id, id, more);
    }

    /** The app's UI side hands devices and snapshot to the bridge. */
    static BridgeResult update(List<String> devices, List<String> favourites) {
        Map<String, Object> arguments = new HashMap<>();
        // List.toString joins the JSON strings as [x, y], which is a valid JSON array; an empty
        // list gives [].
        arguments.put("devices", devices.toString());
        arguments.put("snapshot", "{\"favourites\":" + favourites + "}");
        return BridgeChannels.deliver("tasmoshelf/widget", "update", arguments);
    }

    /** Delivers a broadcast to the widget as Android does, and waits until it is finished. */
    static void deliver(Context context, Intent intent) throws Exception {
        TasmoShelfWidget widget = new TasmoShelfWidget();
        // A PendingResult is set on the receiver by hand so that goAsync in onReceive has one to
        // hand back and later finish.
        BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        widget.setPendingResult(pending);
        widget.onReceive(context, intent);
        ((ShadowBroadcastPendingResult) Shadow.extract(pending)).getFuture().get(30, TimeUnit.SECONDS);
    }

    static View addWidget(Context context) throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        // Binding first makes the id belong to TasmoShelfWidget, so onUpdate redraws it and
        // getViewFor has a view to return.
        manager.bindAppWidgetId(WIDGET, new ComponentName(context, TasmoShelfWidget.class));
        deliver(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        // Returned after the background refresh finished. The same View is asserted again after
        // later broadcasts, so it is expected to follow later redraws.
        return manager.getViewFor(WIDGET);
    }

    void toggle(String deviceId) throws Exception {
        // An explicit intent to the widget class, carrying the toggle action and the device id.
        deliver(context, new Intent(context, TasmoShelfWidget.class)
                .setAction("com.example.tasmoshelf.TOGGLE").putExtra("deviceId", deviceId));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String lastError() {
        // Null once the error is cleared, as a successful toggle does.
        return WidgetUtils.getPreferences(context).getString("widget.lastError", null);
    }

    @Test
    public void bridgeUpdateStoresDevicesAndSnapshotAndRedrawsTheWidget() {
        // The widget is bound before update because update redraws bound widgets at once, so the
        // new names show without any broadcast.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(WIDGET, new ComponentName(context, TasmoShelfWidget.class));
        BridgeResult result = update(List.of(device("desk", "desk.local", "")), List.of(favourite("desk", ",\"on\":true")));
        assertEquals(true, result.value);
        assertEquals("desk", ((Device) WidgetUtils.loadDevices(context).get(0)).id);
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(WIDGET);
        assertEquals("desk plug", text(widget, R.id.name0));
        assertEquals("On", text(widget, R.id.state0));
        // A method the widget handler does not know is answered as not implemented rather than
        // failing.
        assertTrue(BridgeChannels.deliver("tasmoshelf/widget", "refresh", null).notImplemented);
    }

    @Test
    public void multicastLockIsHeldFromAcquireUntilRelease() {
        assertEquals(true, BridgeChannels.deliver("tasmoshelf/multicast", "acquire", null).value);
        // The lock is captured first because release sets multicastLock to null.
        WifiManager.MulticastLock lock = activity.multicastLock;
        assertTrue(lock.isHeld());
        assertEquals(true, BridgeChannels.deliver("tasmoshelf/multicast", "release", null).value);
        assertFalse(lock.isHeld());
        assertNull(activity.multicastLock);
        assertTrue(BridgeChannels.deliver("tasmoshelf/multicast", "scan", null).notImplemented);
    }

    @Test
    public void widgetShowsFavouritesTheEmptyTextAndTheLastError() throws Exception {
        // Five favourites for four rows, so e gets no row. The device list is empty, so the
        // snapshot states stay as given. State text: watts win over on, so a shows 12.5 W; on true
        // shows On, false shows Off, and no on shows an em dash.
        update(List.of(), List.of(favourite("a", ",\"on\":true,\"watts\":12.5"), favourite("b", ",\"on\":true"),
                favourite("c", ",\"on\":false"), favourite("d", ""), favourite("e", ",\"on\":true")));
        View widget = addWidget(context);
        assertEquals(Arrays.asList("12.5 W", "On", "Off", "\u2014"), Arrays.asList(text(widget, R.id.state0),
                text(widget, R.id.state1), text(widget, R.id.state2), text(widget, R.id.state3)));
        assertEquals("d plug", text(widget, R.id.name3));
        assertFalse(shown(widget, R.id.empty));
        assertFalse(shown(widget, R.id.error));
        // Clicking the header starts MainActivity, read back as the next started activity.
        widget.findViewById(R.id.header).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        update(List.of(), List.of(favourite("a", "")));
        // The error is stored before the widget is redrawn, so the next update shows it.
        WidgetUtils.setLastError(context, "a plug: no answer");
        widget = addWidget(context);
        assertTrue(shown(widget, R.id.row0));
        assertFalse(shown(widget, R.id.row1));
        assertEquals("a plug: no answer", text(widget, R.id.error));
        assertTrue(shown(widget, R.id.error));

        // An empty favourites list hides all rows and shows the empty text instead.
        update(List.of(), List.of());
        widget = addWidget(context);
        assertTrue(shown(widget, R.id.empty));
        assertFalse(shown(widget, R.id.row0));
    }

    @Test
    public void widgetUpdateAsksEachDeviceForPowerAndWatts() throws Exception {
        TasmotaDevice heater = plug(2, 20.5);
        // Both relays are switched on directly at the plug while the snapshot says off, so the
        // asserts below pass only if the update asked the plug.
        WidgetUtils.sendHttpCommand(heater.host(), "Power0 1");
        update(List.of(device("heater", heater.host(), ",\"capabilities\":{\"relayCount\":2,\"hasEnergy\":true}")),
                List.of(favourite("heater", ",\"on\":false")));
        View widget = addWidget(context);
        Favourite favourite = (Favourite) WidgetUtils.loadSnapshot(context).get(0);
        assertEquals(Boolean.TRUE, favourite.on);
        // 41.0 is 2 relays × 20.5 W, and outputs 2 follows the relay count.
        assertEquals(41.0, favourite.watts, 0.0);
        assertEquals(2, favourite.outputs);
        assertEquals("41.0 W", text(widget, R.id.state0));
    }

    @Test
    public void widgetToggleSwitchesTheDeviceOrShowsWhyNot() throws Exception {
        TasmotaDevice lamp = plug(1, 0);
        TasmotaDevice other = plug(1, 0);
        // This plug answers without Tasmota's Server header.
        other.tasmotaHeader = false;
        TasmotaDevice gone = plug(1, 0);
        // Stopped before use, so its host gives no answer.
        gone.stop();
        // locked points at lamp's host but is marked as having a password.
        update(List.of(device("lamp", lamp.host(), ""), device("locked", lamp.host(), ",\"hasPassword\":true"),
                        device("other", other.host(), ""), device("gone", gone.host(), "")),
                List.of(favourite("lamp", ",\"on\":false")));
        View widget = addWidget(context);
        // This error is set beforehand so the successful toggle below has one to clear.
        WidgetUtils.setLastError(context, "lamp plug: no answer");

        // deliver waits for the pending result, so the command, snapshot, error and widget are all
        // settled when the asserts run.
        toggle("lamp");
        assertTrue(lamp.isOn());
        assertEquals(Boolean.TRUE, ((Favourite) WidgetUtils.loadSnapshot(context).get(0)).on);
        assertNull(lastError());
        assertEquals("On", text(widget, R.id.state0));

        // Each failure writes one message, led by the device name such as "x plug", to both the
        // error preference and the widget. A deviceId missing from the device list asks the user
        // to open the app once.
        String[][] failures = {{"unknown", "Open TasmoShelf once"}, {"locked", "locked plug: open the app"},
                {"other", "other plug: not a Tasmota device"}, {"gone", "gone plug: no answer"}};
        for (String[] failure : failures) {
            toggle(failure[0]);
            assertEquals(failure[1], lastError());
            assertEquals(failure[1], text(widget, R.id.error));
        }
        // None of the failed toggles switched the lamp back off.
        assertTrue(lamp.isOn());
    }

    @Test
    public void tileShowsTheFirstFavouriteAndAClickSwitchesIt() throws Exception {
        TasmoShelfTileService service = Robolectric.setupService(TasmoShelfTileService.class);
        service.onStartListening();
        // With no snapshot yet, the tile shows the app name, TasmoShelf, as unavailable.
        assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
        assertEquals("TasmoShelf", service.getQsTile().getLabel());

        TasmotaDevice lamp = plug(1, 0);
        update(List.of(device("lamp", lamp.host(), "")), List.of(favourite("lamp", ",\"on\":false")));
        service.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
        assertEquals("lamp plug", service.getQsTile().getLabel());

        service.onClick();
        // onClick works on its own thread, so the test polls up to 500 × 20 ms, that is 10
        // seconds, for the tile to turn active.
        for (int i = 0; i < 500 && service.getQsTile().getState() != Tile.STATE_ACTIVE; i++) Thread.sleep(20);
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertTrue(lamp.isOn());
    }

    @Test
    public void nsdCompatIsAPlainCast() {
        // A dynamic proxy implements ServiceInfoCallback, answering every call with null.
        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NsdManager.ServiceInfoCallback.class}, (proxy, method, arguments) -> null);
        assertSame(callback, NsdCompat.asServiceInfoCallback(callback));
        // A String is not a ServiceInfoCallback, so the cast throws.
        assertThrows(ClassCastException.class, () -> NsdCompat.asServiceInfoCallback("callback"));
    }

    @Test
    public void powerReplyDeviceListSnapshotAndAddressFallbackRules() throws Exception {
        // acceptsPowerReply: every POWER key, in any case, must report the target state.
        Device plain = new Device("p", "h", null, "p", 2, false, false, "ON", "OFF");
        Device german = new Device("g", "h", null, "g", 1, false, false, "AN", "AUS");
        // Keys match in any case, as power2 shows, and values are compared to the device's on text
        // ignoring case.
        assertTrue(WidgetUtils.acceptsPowerReply(new JSONObject("{\"POWER1\":\"ON\",\"power2\":\"on\"}"), plain, true));
        assertFalse(WidgetUtils.acceptsPowerReply(new JSONObject("{\"POWER1\":\"ON\",\"POWER2\":\"OFF\"}"), plain, true));
        // A reply without POWER keys, such as the answer to an unknown command, is refused.
        assertFalse(WidgetUtils.acceptsPowerReply(new JSONObject("{\"Command\":\"Unknown\"}"), plain, false));
        // The device's own texts count: aus matches its off text AUS for target false.
        assertTrue(WidgetUtils.acceptsPowerReply(new JSONObject("{\"POWER\":\"aus\"}"), german, false));

        // loadDevices: entries without id or host are skipped; name, remoteHost and power texts fall back.
        update(List.of("{\"host\":\"x\"}", "{\"id\":\"x\"}", "7", "{\"id\":\"n\",\"host\":\"h\",\"hostname\":\"hn\",\"remoteHost\":\"\"}",
                "{\"id\":\"m\",\"host\":\"h2\",\"powerTexts\":{\"on\":\"\"}}"), List.of());
        assertEquals(Arrays.asList(new Device("n", "h", null, "hn", 0, false, false, "ON", "OFF"),
                new Device("m", "h2", null, "h2", 0, false, false, "ON", "OFF")), WidgetUtils.loadDevices(context));
        Map<String, Object> broken = new HashMap<>();
        broken.put("devices", "not json");
        // Devices that are not JSON leave the stored list empty rather than keeping the previous
        // one.
        BridgeChannels.deliver("tasmoshelf/widget", "update", broken);
        assertTrue(WidgetUtils.loadDevices(context).isEmpty());

        // A snapshot without a "favourites" list is one favourite.
        Map<String, Object> single = new HashMap<>();
        // Without a favourites list, the snapshot object itself is the one favourite. The expected
        // Favourite repeats s where no name was given, and watts stay null.
        single.put("snapshot", "{\"deviceId\":\"s\",\"watts\":null,\"on\":false}");
        BridgeChannels.deliver("tasmoshelf/widget", "update", single);
        assertEquals(List.of(new Favourite("s", "s", null, false, 0)), WidgetUtils.loadSnapshot(context));

        // sendCommand falls back to remoteHost, but not past a device that is not Tasmota.
        TasmotaDevice remote = plug(1, 0);
        TasmotaDevice stranger = plug(1, 0);
        stranger.tasmotaHeader = false;
        TasmotaDevice gone = plug(1, 0);
        gone.stop();
        Device roaming = new Device("r", gone.host(), remote.host(), "r", 1, false, false, "ON", "OFF");
        // The host is down, so the command goes to remoteHost, whose answer comes back unchanged.
        assertEquals("{\"POWER\":\"ON\"}", WidgetUtils.sendCommand(roaming, "Power0 1"));
        Device hidden = new Device("h", stranger.host(), remote.host(), "h", 1, false, false, "ON", "OFF");
        // The stranger answers, but not as Tasmota, so the exception is thrown without trying
        // remoteHost; that is why remote stays on below.
        assertThrows(NotTasmotaException.class, () -> WidgetUtils.sendCommand(hidden, "Power0 0"));
        assertTrue(remote.isOn());
    }
}
