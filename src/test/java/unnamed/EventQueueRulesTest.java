/*
 * Checks EventQueue ordering and delivery. Events come out highest priority first, and equal
 * priorities come out in arrival order, whether they were posted singly or through postAll. Events
 * posted from two threads while this thread polls each come out exactly once. Code-zero events
 * posted to the shared App.CommandQueue instance are not handed out.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The command queue hands out events by priority (highest first), equal ones in arrival order. */
public class EventQueueRulesTest {
    /**
     * Builds an event with the given code and priority; the type is the same for every event here
     * and only the code is read back.
     */
    private static InputEvent ev(int code, int priority) {
        InputEvent e = new InputEvent();
        e.type = 3;
        e.code = code;
        e.priority = priority;
        return e;
    }

    @Test public void higherParamFirstAndEqualParamsInArrivalOrder() {
        EventQueue q = new EventQueue();
        q.post(ev(1, 0));
        q.postAll(new InputEvent[] { ev(2, 5), ev(3, 0), ev(4, 9), ev(5, 5), ev(6, 0) });
        q.post(ev(7, 5));
        StringBuffer order = new StringBuffer();
        for (InputEvent e; (e = q.poll()) != null;) order.append(e.code);
        // Trace: priority 9 gives 4; priority 5 gives 2, 5 and 7 in posting order; priority 0
        // gives 1, 3 and 6. Single posts and postAll therefore share one arrival sequence.
        assertEquals("4257136", order.toString());
        q.post(ev(8, 0));
        // Once the queue has been drained, it still accepts and returns a new event.
        assertEquals(8, q.poll().code);
    }

    @Test(timeout = 20000) public void eventsPostedByTwoThreadsWhileTheQueueIsPolledAreAllPolledOnce() throws Exception {
        final EventQueue q = new EventQueue();
        Thread[] posters = new Thread[2];
        for (int k = 0; k < 2; k++) {
            final int first = k * 20000 + 1;
            (posters[k] = new Thread(() -> { for (int c = first; c < first + 20000; c++) q.post(ev(c, 0)); })).start();
        }
        java.util.List<Integer> polled = new java.util.ArrayList<Integer>();
        // Keeps polling while either poster is alive, because a null poll only means the queue is
        // empty for the moment.
        for (InputEvent e; (e = q.poll()) != null || posters[0].isAlive() || posters[1].isAlive();) if (e != null) polled.add(e.code);
        // A final drain after both threads end catches events posted between the last poll and the
        // threads finishing.
        for (InputEvent e; (e = q.poll()) != null;) polled.add(e.code);
        assertEquals(40000, polled.size());
        // The set being as large as the list proves that no event was handed out twice.
        assertEquals(40000, new java.util.HashSet<Integer>(polled).size());
    }

    @Test public void eventWithCodeZeroIsDropped() {
        // The shared instance may still hold events from earlier tests, so it is emptied first.
        EventQueue q = App.CommandQueue.getInstance();
        while (q.poll() != null) ;
        q.post(ev(0, 1));
        q.postAll(new InputEvent[] { ev(0, 1), ev(9, 0) });
        // Both code-zero events, the one from post and the one from postAll, are skipped even
        // though their priority is higher.
        assertEquals(9, q.poll().code);
        assertNull(q.poll());
    }
}
