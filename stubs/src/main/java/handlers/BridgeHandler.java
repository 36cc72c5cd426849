/*
 * A handler gets each call together with the result it answers through.
 */
package handlers;

import calls.BridgeCall;
import results.BridgeResult;

/** Stand-in for the Flutter engine's method-call handler of a platform channel. */
public interface BridgeHandler {
    void handle(BridgeCall call, BridgeResult result);
}
