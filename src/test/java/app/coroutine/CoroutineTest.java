/*
 * Runs Monitor and Repository inside runBlocking. Their sources suspend before giving values, so
 * the resumption steps of the state machines run, not only the direct path. Sinks are TaskAction
 * kind 2 over a list's add, so each emitted value is recorded in order.
 */
package app.coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CoroutineTest {
    /** Values given after a delay, so that collecting them suspends and resumes. */
    private static Flow later(Object... values) {
        // onStart's delay(1) runs before the first value and suspends collection, so read and
        // readFlag resume in their step 1.
        return FlowKt.onStart(FlowKt.asFlow(values), (Function2) (collector, completion) -> DelayKt.delay(1, (Continuation) completion));
    }

    private static void run(Function2<Object, Continuation, Object> block) throws InterruptedException {
        // runBlocking waits for the block and rethrows its failure, which assertThrows relies on.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (Function2) block);
    }

    @Test
    public void observeReadsOnEachUpdateAndClosesWhenTheUpdatesEnd() throws Exception {
        List<Object> states = new ArrayList<>();
        Monitor[] monitor = new Monitor[1];
        // Collected in place: the next update is asked for once the last one was handled.
        Iterator<Unit> updates = new Iterator<>() {
            int left = 1;
            // hasNext runs before each update and once more at the end. With left at 1 it records
            // state twice: null before any read, then "reading" after the single update. The
            // second call returns false and ends the flow.
            public boolean hasNext() { states.add(monitor[0].state.getValue()); return left-- > 0; }
            public Unit next() { return Unit.INSTANCE; }
        };
        monitor[0] = new Monitor(new Repository(later("reading")), FlowKt.asFlow(updates));
        run((scope, completion) -> Monitor.observe(monitor[0], completion));
        assertEquals(Arrays.asList(null, "reading"), states);
        assertTrue(monitor[0].state.getValue() instanceof MonitorState);

        // A closed monitor is not read again: its empty source would throw.
        Monitor closed = new Monitor(new Repository(later()), later(Unit.INSTANCE));
        closed.state.setValue(new MonitorState());
        run((scope, completion) -> Monitor.observe(closed, completion));
        assertTrue(closed.state.getValue() instanceof MonitorState);
    }

    @Test
    public void readHandsTheSinkTheFirstValue() throws Exception {
        List<Object> got = new ArrayList<>();
        // Only "first" arrives, because the abort after one value stops "second" from being
        // collected.
        run((scope, completion) -> new Repository(later("first", "second")).read(new TaskAction(2, (Consumer) got::add), completion));
        assertEquals(Arrays.asList("first"), got);
        assertThrows(NoSuchElementException.class, () ->
                run((scope, completion) -> new Repository(later()).read(new TaskAction(2, (Consumer) got::add), completion)));
    }

    @Test
    public void readFlagTellsWhetherTheSourceGivesAValue() throws Exception {
        List<Object> got = new ArrayList<>();
        run((scope, completion) -> new Repository(later("value")).readFlag(new TaskAction(2, (Consumer) got::add), completion));
        run((scope, completion) -> new Repository(later()).readFlag(new TaskAction(2, (Consumer) got::add), completion));
        // The order follows the two runs: true for the source with a value, false for the empty
        // one.
        assertEquals(Arrays.asList(true, false), got);
    }
}
