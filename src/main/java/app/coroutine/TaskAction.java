package app.coroutine;

import emitter.Emitter;

import core.UnitValue;

import intrinsics.SuspendMarker;

import abort.AbortedException;

import runtime.ObjectHolder;

import util.ValueConsumer;

import coroutines.CoroutineContinuation;

/**
 * Emitter whose behaviour is picked by kind. The target must match the kind: Monitor for 0,
 * ObjectHolder for 1, ValueConsumer otherwise, or the cast throws.
 */
public final class TaskAction implements Emitter {
    public final int kind;
    public final Object target;

    public TaskAction(int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object emit(final Object value, CoroutineContinuation completion) {
        switch (this.kind) {
            case 0: {
                // Refreshes the monitor unless it already holds a MonitorState.
                final UnitValue it = (UnitValue) value;
                final Monitor monitor = (Monitor) this.target;
                if (!(monitor.state.current() instanceof MonitorState)) {
                    final Object obj = Monitor.refresh(monitor, true, completion);
                    // A suspended refresh returns the marker unchanged so the caller suspends too;
                    // any other result becomes UnitValue.
                    if (obj == SuspendMarker.COROUTINE_SUSPENDED) {
                        return obj;
                    }
                }
                return UnitValue.INSTANCE;
            }
            case 1: {
                // Keeps the first value and aborts the flow.
                ((ObjectHolder) this.target).value = value;
                throw new AbortedException(this);
            }
            default: {
                // Hands the value to the consumer.
                ((ValueConsumer) this.target).accept(value);
                return UnitValue.INSTANCE;
            }
        }
    }
}
