package app.coroutine;

import coroutines.CoroutineContinuation;

import flow.FlowSink;

public final class MonitorContinuation extends CoroutineContinuation {
    public final Monitor monitor;
    public Monitor savedState;
    public FlowSink flow;
    public Object result;
    public int label;

    public MonitorContinuation(Monitor monitor, CoroutineContinuation completion) {
        super(completion);
        this.monitor = monitor;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and resumes through Monitor.observe, passing this object so
        // its saved fields carry over.
        this.label |= Integer.MIN_VALUE;
        return Monitor.observe(this.monitor, this);
    }
}
