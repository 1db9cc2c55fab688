/*
 * Calls EventQueue.insertInto on a separate thread, once for a lone event or once for each element
 * of an event array, so the thread that creates it does not wait on the queue.
 */
package unnamed;

// delivers a single event or an array of events to the queue on its own thread
final class DispatchThread extends Thread {
    private EventQueue owner;
    private boolean isBatch;
    private Object payload;

    private DispatchThread(EventQueue owner, Object payload, boolean isBatch) {
        this.owner = owner;
        this.isBatch = isBatch;
        this.payload = payload;
    }

    public final void run() {
        if(!this.isBatch) {
            EventQueue.insertInto(this.owner, (InputEvent)this.payload);
            return;
        }

        InputEvent[] events = (InputEvent[])this.payload;
        // The array is already held in a local, so the field is cleared before the loop runs.
        this.payload = null;

        for(int i = 0; i < events.length; ++i) {
            EventQueue.insertInto(this.owner, events[i]);
        }
    }

    /**
     * The extra argument is unused and only makes this signature distinct from the private
     * constructor.
     */
    DispatchThread(EventQueue owner, Object payload, boolean isBatch, DispatchThread accessTag) {
        this(owner, payload, isBatch);
    }
}
