/*
 * Turns a source flow into a single result for a sink. read hands the sink the source's first
 * value; readFlag hands it true if the source gives any value and false if it ends empty. Both
 * collect the source with a TaskAction of kind 1, which ends collection with an AbortFlowException
 * once a value arrives, and then emit to the sink. Each method is a suspending state machine whose
 * continuation carries sink, holder and flag across suspensions: label 0 collects, 1 resumes the
 * collect and 2 resumes the emit.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;
import kotlinx.coroutines.flow.internal.FlowExceptions_commonKt;

import java.util.NoSuchElementException;

/** Reads the first value of its source, which TaskAction kind 1 keeps before aborting it. */
public final class Repository {
    public final Flow source;

    public Repository(Flow source) {
        this.source = source;
    }

    public Object read(FlowCollector sink, Continuation completion) {
        final RepoContinuation continuation;
        // A RepoContinuation whose label has the sign bit set is a resumption; clearing the bit
        // leaves the step. Otherwise a fresh continuation wraps the caller's.
        if (completion instanceof RepoContinuation && (((RepoContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (RepoContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new RepoContinuation(this, completion);
        }
        final Ref.ObjectRef holder;
        switch (continuation.label) {
            case 0: {
                holder = new Ref.ObjectRef();
                final TaskAction action = new TaskAction(1, holder);
                // Holder and sink go into the continuation before collect, since step 1 and the
                // emit after it need them if collect suspends.
                continuation.savedState = holder;
                continuation.sink = sink;
                continuation.label = 1;
                try {
                    if (source.collect(action, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                    // Collect returning normally means no value aborted it, so the source was
                    // empty. This NoSuchElementException is not caught below and reaches the
                    // caller.
                    throw new NoSuchElementException("source is empty");
                } catch (AbortFlowException e) {
                    // checkOwnership rethrows an abort from any other collector. An abort from
                    // this action means the holder now has the first value.
                    FlowExceptions_commonKt.checkOwnership(e, action);
                }
                break;
            }
            case 1: {
                holder = (Ref.ObjectRef) continuation.savedState;
                sink = continuation.sink;
                try {
                    // A suspended collect's outcome arrives in result. Normal completion again
                    // means an empty source, while a stored AbortFlowException is rethrown here to
                    // be checked.
                    ResultKt.throwOnFailure(continuation.result);
                    throw new NoSuchElementException("source is empty");
                } catch (AbortFlowException e) {
                    // The collector that aborted is the TaskAction over this holder.
                    if (!(e.owner instanceof TaskAction) || ((TaskAction) e.owner).target != holder) throw e;
                }
                break;
            }
            case 2: {
                ResultKt.throwOnFailure(continuation.result);
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Label 2 is set before emit, so a suspended emit resumes in case 2, which only rethrows a
        // failure and finishes.
        continuation.label = 2;
        // Example: for a source giving "first" then "second", the sink receives only "first",
        // because the abort stopped collection after one value.
        if (sink.emit(holder.element, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        return Unit.INSTANCE;
    }

    public Object readFlag(FlowCollector sink, Continuation completion) {
        final RepoFlagContinuation continuation;
        if (completion instanceof RepoFlagContinuation && (((RepoFlagContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (RepoFlagContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new RepoFlagContinuation(this, completion);
        }
        switch (continuation.label) {
            case 0: {
                // readFlag needs no value, so the holder is not kept; only sink and flag are
                // stored in the continuation.
                final TaskAction action = new TaskAction(1, new Ref.ObjectRef());
                continuation.sink = sink;
                continuation.label = 1;
                try {
                    if (source.collect(action, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                    // Flag false: the source ended without giving a value.
                    continuation.flag = false;
                } catch (AbortFlowException e) {
                    FlowExceptions_commonKt.checkOwnership(e, action);
                    continuation.flag = true;
                }
                break;
            }
            case 1: {
                sink = continuation.sink;
                try {
                    ResultKt.throwOnFailure(continuation.result);
                    continuation.flag = false;
                } catch (AbortFlowException e) {
                    // After a resumption, an abort owned by a TaskAction counts as a value; any
                    // other failure is rethrown.
                    if (!(e.owner instanceof TaskAction)) throw e;
                    continuation.flag = true;
                }
                break;
            }
            case 2: {
                ResultKt.throwOnFailure(continuation.result);
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        continuation.label = 2;
        // The flag is boxed for emit. Example: the tests see true for a one-value source and false
        // for an empty one.
        if (sink.emit(continuation.flag, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        return Unit.INSTANCE;
    }
}
