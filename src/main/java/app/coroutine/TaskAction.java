package app.coroutine;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.internal.AbortFlowException;

import kotlin.jvm.internal.Ref;

import java.util.function.Consumer;

import kotlin.coroutines.Continuation;

/**
 * Emitter whose behaviour is picked by kind. The target must match the kind: Monitor for 0,
 * Ref.ObjectRef for 1, Consumer otherwise, or the cast throws.
 */
public final class TaskAction implements FlowCollector {
    public final int kind;
    public final Object target;

    public TaskAction(int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object emit(final Object value, Continuation completion) {
        switch (this.kind) {
            case 0: {
                // Refreshes the monitor unless it already holds a MonitorState.
                final Monitor monitor = (Monitor) this.target;
                if (!(monitor.state.getValue() instanceof MonitorState)) {
                    final Object obj = Monitor.refresh(monitor, true, completion);
                    // A suspended refresh returns the marker unchanged so the caller suspends too;
                    // any other result becomes Unit.
                    if (obj == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return obj;
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // Keeps the first value and aborts the flow.
                ((Ref.ObjectRef) this.target).element = value;
                throw new AbortFlowException(this);
            }
            default: {
                // Hands the value to the consumer.
                ((Consumer) this.target).accept(value);
                return Unit.INSTANCE;
            }
        }
    }
}
