/*
 * Holds the saved state for a suspended Repository.readFlag call, including a boolean kept across
 * the suspension. When the call resumes, invokeSuspend stores the delivered value and calls
 * readFlag again with this object.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

public final class RepoFlagContinuation extends ContinuationImpl {
    public final Repository repository;
    public FlowCollector sink;
    public Object result;
    public boolean flag;
    public int label;

    public RepoFlagContinuation(Repository repository, Continuation completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The first argument is null because the inputs are held in the fields; the sign bit set
        // on label marks this as a resume rather than a new call.
        return this.repository.readFlag(null, this);
    }
}
