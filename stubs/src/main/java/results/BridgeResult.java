/*
 * Each call to success overwrites the one stored value.
 */
package results;

/**
 * Stand-in for the Flutter engine's method-call result, which no registry here serves: it keeps
 * the answer a handler gives, for the app's UI side to read.
 */
public final class BridgeResult {
    public Object value;
    public boolean notImplemented;

    public void success(Object value) {
        this.value = value;
    }

    public void notImplemented() {
        this.notImplemented = true;
    }
}
