/*
 * Keeps in state the latest value read from the repository. observe collects the updates flow with
 * a TaskAction of kind 0 over the monitor; the tests show each update leading to a read that lands
 * in state. When the updates flow ends, observe puts a MonitorState in state. From then on, an
 * unforced refresh never reads again. Both methods are suspending steps: each takes the caller's
 * continuation and may return COROUTINE_SUSPENDED.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import java.util.function.Consumer;

/**
 * Holds the repository's value in state, read again on each update notification, until the
 * updates end and state becomes a MonitorState.
 */
public final class Monitor {
    public final Repository repository;
    public final Flow updates;
    /**
     * Null until the first read. refresh treats any non-null value, whether a reading or a closed
     * MonitorState, as nothing left to read.
     */
    public final MutableStateFlow state = StateFlowKt.MutableStateFlow(null);

    public Monitor(Repository repository, Flow updates) {
        this.repository = repository;
        this.updates = updates;
    }

    public static Object observe(Monitor monitor, Continuation completion) {
        final MonitorContinuation continuation;
        // A MonitorContinuation whose label has the sign bit set is a resumption of this call.
        // Clearing the bit leaves the step to resume at; any other completion starts a fresh call.
        if (completion instanceof MonitorContinuation && (((MonitorContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (MonitorContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new MonitorContinuation(monitor, completion);
        }
        switch (continuation.label) {
            case 0: {
                final TaskAction collector = new TaskAction(0, monitor);
                // Monitor and collector are kept in the continuation before collect, so step 1 can
                // restore them if collect suspends.
                continuation.savedState = monitor;
                continuation.collector = collector;
                continuation.label = 1;
                if (monitor.updates.collect(collector, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            }
            case 1: {
                monitor = continuation.savedState;
                // Rethrows a failure that collect ended with, so state is closed only after the
                // updates ended normally.
                ResultKt.throwOnFailure(continuation.result);
                break;
            }
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        monitor.state.setValue(new MonitorState());
        return Unit.INSTANCE;
    }

    public static Object refresh(Monitor monitor, boolean force, Continuation completion) {
        if (!force && monitor.state.getValue() != null) {
            return Unit.INSTANCE;
        }
        // read's result passes straight through, COROUTINE_SUSPENDED included. Its sink is
        // TaskAction kind 2 over state's setter, so the source's first value replaces state.
        return monitor.repository.read(new TaskAction(2, (Consumer) monitor.state::setValue), completion);
    }
}
