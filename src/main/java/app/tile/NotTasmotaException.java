/*
 * Carries only a message; the tests expect sendCommand to throw it without trying remoteHost.
 */
package app.tile;

/** Thrown by sendHttpCommand when the answer's Server header is not Tasmota's. */
public final class NotTasmotaException extends Exception {
    public NotTasmotaException(String message) {
        super(message);
    }
}
