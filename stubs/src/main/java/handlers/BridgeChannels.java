package handlers;

import calls.BridgeCall;
import results.BridgeResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's platform channels: the activity registers a handler under a
 * channel name, and the app's UI side delivers a method call to that channel by name.
 */
public final class BridgeChannels {
    private static final Map<String, BridgeHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String channel, BridgeHandler handler) {
        HANDLERS.put(channel, handler);
    }

    /**
     * An unregistered channel throws NullPointerException in this stub; Flutter's engine answers
     * it with an empty reply.
     */
    public static BridgeResult deliver(String channel, String method, Map<String, Object> arguments) {
        BridgeResult result = new BridgeResult();
        HANDLERS.get(channel).handle(new BridgeCall(method, arguments), result);
        return result;
    }
}
