/*
 * Keeps one private preference file holding the saved device list, a snapshot of favourite
 * devices' power state and draw, and the widget's error text, and draws the home-screen widget
 * from that snapshot. Device commands are plain HTTP GETs, sent first to a device's local address
 * and then to its remote one. setDevicePower switches a device and records the outcome as the
 * error text. refreshSnapshot and saveSnapshotPower both rewrite the snapshot under LOCK, so their
 * read-modify-write passes never interleave. updateWidget and updateAllWidgets only read stored
 * data, so they show whatever the last write left.
 */
package app.tile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ch.itsmueller.tasmoshelf.R;
import ch.itsmueller.tasmoshelf.TasmoShelfWidget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saved devices and the widget snapshot on disk, the HTTP calls to the devices,
    and drawing of the home-screen widget. */
public abstract class WidgetUtils {

    /**
     * Preference key of the snapshot JSON: an object whose "favourites" array holds one row per
     * favourite, plus an "at" time in seconds and copies of the first row's fields.
     */
    private static final String PREFS = "widget.snapshot";
    /**
     * Key of the widget's error text in the same preference file; when the key is absent, no error
     * is shown.
     */
    static final String LAST_ERROR = "widget.lastError";

    /**
     * Guards the snapshot rewrite in saveSnapshotPower and refreshSnapshot; readers such as
     * updateWidget do not take it.
     */
    public static final Object LOCK = new Object();

    /**
     * Stores a new power state for one favourite in the snapshot.  The other
     * favourites keep what the snapshot already held about them.
     */
    public static void saveSnapshotPower(Context context, String deviceId, boolean on) {
        // Rebuilds every row from the parsed snapshot rather than editing the stored JSON, so only
        // the fields loadSnapshot reads survive. An unknown deviceId changes no row, but the
        // snapshot is still rewritten with a new time. An empty or unreadable snapshot writes
        // nothing.
        try {
            synchronized (LOCK) {
                JSONArray favourites = new JSONArray();
                for (Favourite favourite : (List<Favourite>) loadSnapshot(context)) {
                    JSONObject row = new JSONObject()
                            .put("deviceId", favourite.deviceId)
                            .put("name", favourite.name)
                            .put("outputs", favourite.outputs);
                    // Example: with on false, the matching row gets on=false and watts=0.0
                    // whatever was cached; with on true, it gets on=true and keeps any cached
                    // watts.
                    if (favourite.deviceId.equals(deviceId)) {
                        row.put("on", on);
                        // switched off draws nothing; switched on keeps the cached watts
                        if (!on) row.put("watts", 0.0);
                        else if (favourite.watts != null) row.put("watts", (double) favourite.watts);
                    }
                    else {
                        if (favourite.on != null) row.put("on", (boolean) favourite.on);
                        if (favourite.watts != null) row.put("watts", (double) favourite.watts);
                    }
                    favourites.put(row);
                }
                // The top-level object starts as a copy of the first row, so a reader that finds
                // no "favourites" array still sees one favourite, as loadSnapshot allows; "at" and
                // "favourites" are then added over it.
                JSONObject first = favourites.optJSONObject(0);
                if (first == null) return;
                JSONObject snapshot = new JSONObject(first.toString())
                        .put("at", System.currentTimeMillis() / 1000.0)
                        .put("favourites", favourites);
                getPreferences(context).edit().putString(PREFS, snapshot.toString()).apply();
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked instead of being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * True when the reply names at least one POWER key and every such key reports
     * the requested state.
     */
    public static boolean acceptsPowerReply(JSONObject reply, Device device, boolean targetOn) {
        // seen records that a POWER key exists; foreign records that some key disagrees with the
        // requested state.
        boolean seen = false;
        boolean foreign = false;
        Iterator<String> keys = reply.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys match POWER ignoring case, so "Power1" counts too.
            if (!StringsKt.startsWith(key, "POWER", true))
                continue;
            seen = true;
            String state = reply.optString(key);
            // A state is off when it equals the device's own off word or "OFF", ignoring case; any
            // other text counts as on. Example: with targetOn true, {"POWER1":"ON","POWER2":"OFF"}
            // flags POWER2 and returns false, while {"POWER":"ON"} returns true.
            boolean isOff = StringsKt.equals(state, device.offWord, true) || StringsKt.equals(state, "OFF", true);
            if (isOff == targetOn) foreign = true;
        }
        // An empty reply, or one with no POWER key, is refused.
        return seen && !foreign;
    }

    public static SharedPreferences getPreferences(Context context) {
        // Goes through the application context, so the same private file opens whichever context
        // is passed.
        return context.getApplicationContext().getSharedPreferences("tasmoshelf.widget", Context.MODE_PRIVATE);
    }

    /** Stores the error shown on the widget, or clears it when {@code error} is null. */
    public static void setLastError(Context context, String error) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        if (error == null) editor.remove(LAST_ERROR).apply();
        else editor.putString(LAST_ERROR, error).apply();
    }

    public static List loadDevices(Context context) {
        // Returns Device objects. A missing list gives an empty list, and any parse failure below
        // also gives an empty list, so one bad stored value hides every device.
        String raw = getPreferences(context).getString("devices.v1", null);
        if (raw == null) return CollectionsKt.emptyList();
        try {
            JSONArray json = new JSONArray(raw);
            List<Device> devices = new ArrayList<>();
            for (IntIterator i = RangesKt.until(0, json.length()).iterator(); i.hasNext(); ) {
                JSONObject entry = json.optJSONObject(i.nextInt());
                if (entry == null) continue;
                String id = entry.optString("id");
                // Entries without an id or a host are skipped rather than failing the whole list.
                if (id.isEmpty()) continue;
                String host = entry.optString("host");
                if (host.isEmpty()) continue;
                // display name: name, else hostname, else the address
                String name = entry.optString("name");
                if (name.isEmpty()) name = entry.optString("hostname");
                // Example: name "" and hostname "plug" give "plug"; if both are empty, the host
                // address is shown.
                if (name.isEmpty()) name = host;
                JSONObject powerTexts = entry.optJSONObject("powerTexts");
                String remoteHost = entry.optString("remoteHost");
                // An empty remote address becomes null so that sendCommand skips it.
                if (remoteHost.isEmpty()) remoteHost = null;
                JSONObject capabilities = entry.optJSONObject("capabilities");
                // Without a capabilities object, the relay count is 0 and energy is off.
                int relayCount = capabilities != null ? capabilities.optInt("relayCount", 0) : 0;
                boolean hasPassword = entry.optBoolean("hasPassword", false);
                boolean hasEnergy = capabilities != null && capabilities.optBoolean("hasEnergy", false);
                String onWord = powerTexts != null ? powerTexts.optString("on") : null;
                // Missing or empty power texts fall back to "ON" and "OFF".
                if (onWord == null || onWord.isEmpty()) onWord = "ON";
                String offWord = powerTexts != null ? powerTexts.optString("off") : null;
                if (offWord == null || offWord.isEmpty()) offWord = "OFF";
                devices.add(new Device(id, host, remoteHost, name, relayCount, hasPassword, hasEnergy, onWord, offWord));
            }
            return devices;
        } catch (Exception e) {
            Log.w("TasmoShelf", "device list unreadable", e);
            return CollectionsKt.emptyList();
        }
    }

    public static List loadSnapshot(Context context) {
        // Returns Favourite objects. A missing snapshot or any parse failure gives an empty list,
        // which saveSnapshotPower and refreshSnapshot take as nothing to do.
        String raw = getPreferences(context).getString(PREFS, null);
        if (raw == null) return CollectionsKt.emptyList();
        try {
            JSONObject json = new JSONObject(raw);
            JSONArray array = json.optJSONArray("favourites");
            if (array == null) array = new JSONArray().put(json); // a snapshot without a list is one favourite
            List<Favourite> list = new ArrayList<>();
            for (IntIterator i = RangesKt.until(0, array.length()).iterator(); i.hasNext(); ) {
                JSONObject entry = array.optJSONObject(i.nextInt());
                if (entry == null) continue;
                String deviceId = entry.optString("deviceId");
                if (deviceId.isEmpty()) continue;
                // The name defaults to the deviceId. watts and on stay null when they are absent
                // or JSON null, meaning unknown. outputs defaults to 0.
                list.add(new Favourite(deviceId, entry.optString("name", deviceId),
                        entry.has("watts") && !entry.isNull("watts") ? Double.valueOf(entry.optDouble("watts")) : null,
                        entry.has("on") && !entry.isNull("on") ? Boolean.valueOf(entry.optBoolean("on")) : null,
                        entry.optInt("outputs", 0)));
            }
            return list;
        }
        catch (Exception e) {
            Log.w("TasmoShelf", "snapshot unreadable", e);
            return CollectionsKt.emptyList();
        }
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        // Draws only from stored data and sends no requests; row i uses the i-th entry of each of
        // the widget's id lists.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tasmoshelf_widget);
        List<Favourite> favourites = loadSnapshot(context);
        // At most four favourites are shown.
        List<Favourite> shown = 4 < favourites.size() ? new ArrayList<>(favourites.subList(0, 4)) : CollectionsKt.toList(favourites);
        boolean any = !shown.isEmpty();
        // The empty placeholder shows only when no favourite is stored.
        views.setViewVisibility(R.id.empty, any ? View.GONE : View.VISIBLE);

        // The last error stored by setLastError, if there is one.
        String error = getPreferences(context).getString(LAST_ERROR, null);
        views.setViewVisibility(R.id.error, error == null ? View.GONE : View.VISIBLE);
        if (error != null) views.setTextViewText(R.id.error, error);

        // Rows without a favourite are hidden.
        for (int i = 0; i < TasmoShelfWidget.ROW_IDS.size(); i++) {
            // Example: with two favourites, every slot from index 2 on is hidden, including slots
            // that an earlier draw had shown.
            Favourite favourite = i < shown.size() ? shown.get(i) : null;
            if (favourite == null) {
                views.setViewVisibility(TasmoShelfWidget.ROW_IDS.get(i), View.GONE);
                continue;
            }
            String deviceId = favourite.deviceId;
            String name = favourite.name;
            Boolean on = favourite.on;

            views.setViewVisibility(TasmoShelfWidget.ROW_IDS.get(i), View.VISIBLE);
            views.setTextViewText(TasmoShelfWidget.NAME_IDS.get(i), name);

            // Watts when known, else the on/off state, else a dash.
            views.setTextViewText(TasmoShelfWidget.STATE_IDS.get(i),
                    favourite.watts != null ? String.format("%.1f W", (double) favourite.watts)
                            : Objects.equals(on, true) ? context.getString(R.string.widget_on)
                            : Objects.equals(on, false) ? context.getString(R.string.widget_off) : "\u2014");

            // The icon shows on only when the state is known to be on; an unknown state draws the
            // off icon.
            views.setImageViewResource(TasmoShelfWidget.TOGGLE_IDS.get(i),
                    Objects.equals(on, true) ? R.drawable.ic_power_on : R.drawable.ic_power_off);

            // The icon carries no text, so it gets a description for accessibility.
            views.setContentDescription(TasmoShelfWidget.TOGGLE_IDS.get(i),
                    context.getString(R.string.widget_toggle_label, name, context.getString(Objects.equals(on, true) ? R.string.widget_on : R.string.widget_off)));

            // The data URI makes each row's pending intent distinct.
            Intent intent = new Intent(context, TasmoShelfWidget.class)
                    .setAction("com.example.tasmoshelf.TOGGLE")
                    .putExtra("deviceId", deviceId)
                    .setData(Uri.parse("tasmoshelf://toggle/" + i + "/" + deviceId));
            // Request code i and the per-row data URI keep each row's broadcast separate.
            // FLAG_UPDATE_CURRENT replaces the deviceId extra of a matching intent, and
            // FLAG_IMMUTABLE stops the holder from filling it in.
            views.setOnClickPendingIntent(TasmoShelfWidget.TOGGLE_IDS.get(i),
                PendingIntent.getBroadcast(
                    context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Tapping the header opens the app's launch activity when the package has one; otherwise
        // the header gets no click action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            views.setOnClickPendingIntent(R.id.header, PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Replaces the widget's whole view set with the one built here.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Sends a command to one device, trying its local address first and its remote
     * address second.  An answer from something that is not Tasmota is not retried.
     */
    public static String sendCommand(Device device, String command) throws Exception {
        // Example: if the local address times out and remoteHost is null, that timeout is thrown;
        // if both addresses fail, the remote address's error is thrown.
        Exception error = null;
        for (String address : new String[]{device.host, device.remoteHost}) {
            if (address == null) continue;
            // A failed server-header check ends the call at once, without trying the remote
            // address.
            try { return sendHttpCommand(address, command); }
            catch (NotTasmotaException e) { throw e; }
            catch (Exception e) { error = e; }
        }
        if (error != null) throw error;
        // Reached only when both addresses are null.
        throw new IllegalStateException("no address");
    }

    /** Runs one command through the device's /cm endpoint.  Spaces in the command are
     *  sent as "%20" instead of the "+" that URLEncoder writes. */
    public static String sendHttpCommand(String host, String command) throws Exception {
        // Example: "Power0 1" encodes to "Power0+1" and is sent as "Power0%201".
        String encoded = URLEncoder.encode(command, "UTF-8").replace("+", "%20");
        URL url = new URL("http://" + host + "/cm?cmnd=" + encoded);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("GET");
        // Connect and read each allow 4000 ms, so a single address can take several seconds before
        // it fails.
        http.setConnectTimeout(4000);
        http.setReadTimeout(4000);
        http.setRequestProperty("Referer", "http://" + host + "/");
        http.setRequestProperty("Accept", "application/json");
        try {
            int status = http.getResponseCode();
            // A non-200 status throws an ordinary exception, so sendCommand moves on to the next
            // address.
            if (status != 200) throw new IllegalStateException("HTTP " + status);
            String server = http.getHeaderField("Server");
            // A missing Server header counts as empty and fails the check.
            if (!StringsKt.startsWith(server != null ? server : "", "Tasmota/", true)) {
                throw new NotTasmotaException("not a Tasmota device");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), Charsets.UTF_8))) {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                // read returns -1 at end of stream; the body is copied in 8192-char chunks and
                // decoded as UTF-8.
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                return writer.toString();
            }
        } finally {
            // The connection is released on every path, including the throws above.
            http.disconnect();
        }
    }

    /**
     * Switches a saved device on or off from the home screen and records the outcome
     * as the widget's last error.
     */
    public static boolean setDevicePower(Context context, String deviceId, boolean on) {

        // The first saved device with a matching id wins.
        Device device = null;
        for (Object candidate : loadDevices(context)) {
            if (((Device) candidate).id.equals(deviceId)) {
                device = (Device) candidate;
                break;
            }
        }
        if (device == null) {
            // Covers an unknown id and an empty or unreadable device list alike.
            setLastError(context, "Open TasmoShelf once");
            return false;
        }
        String name = device.name;

        // Password-protected devices are not switched from the widget.
        if (device.hasPassword) {

            setLastError(context, name + ": open the app");
            return false;
        }

        try {

            // Sends "Power0 1" to switch on or "Power0 0" to switch off.
            String reply = sendCommand(device, "Power0 " + (on ? 1 : 0));
            // A reply that is not a JSON object throws here and lands in the generic catch below
            // as "no answer".
            if (!acceptsPowerReply(new JSONObject(reply), device, on)) {
                // the reply did not confirm the requested state
                setLastError(context, name + ": refused the command");
                return false;
            }
            // Success clears the error text; the snapshot is not touched here.
            setLastError(context, null);
            return true;
        }
        catch (NotTasmotaException e) {
            setLastError(context, name + ": not a Tasmota device");
            return false;
        }
        catch (Exception e) {
            // Every other failure maps here, including timeouts, non-200 status and unreadable
            // replies.
            setLastError(context, name + ": no answer");
            return false;
        }
    }

    /**
     * Asks the device behind every favourite for its power state, and for its power
     * draw where it measures energy, and rewrites the snapshot.  Devices are only asked
     * within a time budget; favourites not reached keep their cached values.
     */
    public static void refreshSnapshot(Context context) {
        try {
            // The whole pass holds LOCK, network calls included, so a concurrent saveSnapshotPower
            // waits until it ends.
            synchronized (LOCK) {
                List<Device> devices = loadDevices(context);
                // Sizes the map for the device count (10 when the size is unknown), with a floor
                // of 16.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(devices, 10));
                Map<String, Device> byId = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                // With duplicate ids, the later device replaces the earlier one.
                for (Device device : devices) byId.put(device.id, device);
                List<Favourite> previous = loadSnapshot(context);
                // With no favourites, no request is sent and nothing is written.
                if (previous.isEmpty()) return;

                // The deadline is checked before each device and before its energy request, so a
                // call that is already running can pass it.
                long deadline = System.currentTimeMillis() + 7000L;

                JSONArray favourites = new JSONArray();
                for (Favourite favourite : previous) {
                    Device device = byId.get(favourite.deviceId);
                    // The name is refreshed from the device list when the device is known. outputs
                    // keeps a positive stored count, else takes the device's relay count, else 0.
                    JSONObject row = new JSONObject()
                            .put("deviceId", favourite.deviceId)
                            .put("name", device != null ? device.name : favourite.name)
                            .put("outputs", favourite.outputs > 0 ? favourite.outputs
                                    : device != null ? device.relayCount : 0);
                    // Rows start from the cached values, so a device that is skipped or fails
                    // keeps them.
                    if (favourite.on != null) row.put("on", (boolean) favourite.on);
                    if (favourite.watts != null) row.put("watts", (double) favourite.watts);

                    // devices are only asked while the budget lasts
                    boolean inBudget = System.currentTimeMillis() < deadline;
                    // Unknown and password-protected devices are kept without a request; only
                    // devices skipped for lack of time are logged.
                    if (device == null || !inBudget || device.hasPassword) {

                        if (device != null && !inBudget) {
                            Log.i("TasmoShelf", "refresh budget spent, " + device.name + " left stale");
                        }
                        favourites.put(row);
                        continue;
                    }

                    try {
                        // Without a StatusSTS object, the cached power state stays.
                        JSONObject status = new JSONObject(sendCommand(device, "Status 11")).optJSONObject("StatusSTS");

                        if (status != null) {
                            // on when any POWER key is not off
                            boolean seen = false;
                            boolean anyOn = false;
                            for (Iterator<String> i = status.keys(); i.hasNext(); ) {
                                String key = i.next();
                                // Unlike acceptsPowerReply, this key match is case-sensitive.
                                if (!StringsKt.startsWith(key, "POWER", false)) continue;
                                seen = true;
                                String state = status.optString(key);
                                // Example: {"POWER1":"OFF","POWER2":"ON"} sets on to true; only
                                // when every key reads off does it become false.
                                if (!StringsKt.equals(state, device.offWord, true) && !StringsKt.equals(state, "OFF", true)) anyOn = true;
                            }
                            // A reply with no POWER key leaves the cached state in place.
                            if (seen) {
                                row.put("on", anyOn);
                            }
                        }

                        // energy only for devices that measure it, and only within the budget
                        if (device.hasEnergy && System.currentTimeMillis() < deadline) {
                            JSONObject status8 = new JSONObject(
                                    WidgetUtils.sendCommand(device, "Status 8")
                            ).optJSONObject("StatusSNS");
                            JSONObject energy = status8 != null ? status8.optJSONObject("ENERGY") : null;

                            // An energy block without Power drops the cached watts, so the widget
                            // falls back to its on/off text.
                            if (energy != null && energy.has("Power")) {

                                row.put("watts", energy.optDouble("Power"));
                            }
                            else {
                                row.remove("watts");
                            }
                        }
                    }
                    catch (Exception e) {
                        // The row is kept as built so far: if only the energy request failed, the
                        // new power state still stands.
                        Log.d("TasmoShelf", "no answer from " + device.host);
                    }
                    favourites.put(row);
                }

                JSONObject first = favourites.optJSONObject(0);
                if (first == null) return;

                // "at" is seconds since the epoch, with a fractional part.
                JSONObject snapshot = new JSONObject(first.toString())
                        .put("at", System.currentTimeMillis() / 1000.0)
                        .put("favourites", favourites);

                getPreferences(context).edit().putString(PREFS, snapshot.toString()).apply();
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static void updateAllWidgets(Context context) {
        // Redraws every placed instance of the widget; if none is placed, the loop does nothing.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, TasmoShelfWidget.class))) {
            updateWidget(context, manager, id);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so callers need no throws clause. The
        // unchecked cast lets the original exception pass through unchanged, and the return type
        // lets callers write "throw sneakyThrow(e)" for flow analysis.
        throw (T) thrown;
    }
}
