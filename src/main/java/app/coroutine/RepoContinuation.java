/*
 * Holds the saved state for a suspended Repository.read call. When the call resumes, invokeSuspend
 * stores the delivered value and calls read again with this object, so it continues where it
 * stopped.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

public final class RepoContinuation extends ContinuationImpl {
    public final Repository repository;
    public Object savedState;
    public FlowCollector sink;
    public Object result;
    public int label;

    public RepoContinuation(Repository repository, Continuation completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The first argument is null because the real inputs are already stored in this object's
        // fields; the sign bit set just above marks this as a resume.
        return this.repository.read(null, this);
    }
}
