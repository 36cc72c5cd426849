/*
 * Serves /cm on a free loopback port and applies each command to a shared relay array under the
 * object lock.
 */
package tasmota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a Tasmota device: its /cm command endpoint on 127.0.0.1, with relays that keep
 * their state between calls. "Power0 1" and "Power0 0" switch all relays, "Status 11" reports
 * them and "Status 8" reports the watts of the relays that are on.
 */
public final class TasmotaDevice {
    private final HttpServer server;
    private final boolean[] relays;
    private final double wattsPerRelay;
    /** Cleared, the device answers without Tasmota's Server header. */
    public volatile boolean tasmotaHeader = true;

    public TasmotaDevice(int relayCount, double wattsPerRelay) throws IOException {
        this.relays = new boolean[relayCount];
        this.wattsPerRelay = wattsPerRelay;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cm", this::answer);
        server.start();
    }

    /** The host that a saved device names to reach this one. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized boolean isOn() {
        for (boolean relay : relays) if (relay) return true;
        return false;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String command(String command) {
        String[] words = command.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        if (words[0].equalsIgnoreCase("Power0")) {
            // Any argument but 1 or ON switches every relay off, even with no argument, while
            // Tasmota toggles on 2 or TOGGLE and only reports state when none is given.
            Arrays.fill(relays, argument.equals("1") || argument.equalsIgnoreCase("ON"));
            return power();
        }
        if (words[0].equalsIgnoreCase("Status") && argument.equals("11")) {
            return "{\"StatusSTS\":" + power() + "}";
        }
        if (words[0].equalsIgnoreCase("Status") && argument.equals("8")) {
            double watts = 0;
            for (boolean relay : relays) if (relay) watts += wattsPerRelay;
            return "{\"StatusSNS\":{\"ENERGY\":{\"Power\":" + watts + "}}}";
        }
        return "{\"Command\":\"Unknown\"}";
    }

    private String power() {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < relays.length; i++) {
            json.append(i == 0 ? "" : ",").append("\"POWER").append(relays.length == 1 ? "" : String.valueOf(i + 1))
                    .append("\":\"").append(relays[i] ? "ON" : "OFF").append('"');
        }
        return json.append('}').toString();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        byte[] body = command(query.substring(query.indexOf("cmnd=") + 5)).getBytes(StandardCharsets.UTF_8);
        if (tasmotaHeader) exchange.getResponseHeaders().set("Server", "Tasmota/14.0.0 (ESP32)");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
