package app.coroutine;

import coroutines.CoroutineContinuation;

import flow.FlowSink;

public final class RepoContinuation extends CoroutineContinuation {
    public final Repository repository;
    public Object savedState;
    public FlowSink flow;
    public Object result;
    public int label;

    public RepoContinuation(Repository repository, CoroutineContinuation completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label, then re-enters read with this same object so its saved
        // fields are reused.
        this.label |= Integer.MIN_VALUE;
        return this.repository.read(null, this);
    }
}
