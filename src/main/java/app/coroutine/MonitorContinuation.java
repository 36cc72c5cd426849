/*
 * Holds the saved state for a suspended call to Monitor.observe. The coroutine runtime calls
 * invokeSuspend on resumption, which records the result and re-enters observe with this same
 * object.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

public final class MonitorContinuation extends ContinuationImpl {
    public final Monitor monitor;
    public Monitor savedState;
    public FlowCollector collector;
    public Object result;
    public int label;

    public MonitorContinuation(Monitor monitor, Continuation completion) {
        super(completion);
        this.monitor = monitor;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label tells observe that this is a resumption of this frame and
        // not a fresh call.
        this.label |= Integer.MIN_VALUE;
        return Monitor.observe(this.monitor, this);
    }
}
