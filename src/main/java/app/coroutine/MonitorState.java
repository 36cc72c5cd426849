package app.coroutine;

/** The state of a closed monitor: observe sets it once the updates end. */
public final class MonitorState {
}
