package app.coroutine;

import coroutines.CoroutineContinuation;

import flow.FlowSink;

public final class RepoFlagContinuation extends CoroutineContinuation {
    public final Repository repository;
    public FlowSink flow;
    public Object result;
    public boolean flag;
    public int label;

    public RepoFlagContinuation(Repository repository, CoroutineContinuation completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label, then re-enters readFlag with this object, so flag and flow
        // keep their saved values.
        this.label |= Integer.MIN_VALUE;
        return this.repository.readFlag(null, this);
    }
}
