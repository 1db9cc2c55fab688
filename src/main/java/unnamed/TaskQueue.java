/*
 * Singleton FIFO of Request objects that runs one at a time. submit adds a request, handing the
 * add to a new TaskThread when called from the game thread; addTask replaces a running or queued
 * request that matches the new one instead of appending it. Each advance call drops a finished
 * current request, dequeues the head when nothing is current, and starts the current request if it
 * is not running.
 */
package unnamed;

public final class TaskQueue {

    private static final TaskQueue instance = new TaskQueue();

    /**
     * Pending requests in arrival order; null rather than an empty array when nothing waits.
     */
    private Request[] queue;

    /**
     * Request running or about to be started; at most one at a time.
     */
    private Request current;

    /**
     * Spin flag guarding changes to the queue array. advance and addTask also hold the queue's
     * lock, so no two threads change the queue at once.
     */
    private boolean busy;

    public static final TaskQueue getInstance() {
        return instance;
    }

    /**
     * Does nothing when there is no current request and no queue. Taking the head copies the rest
     * into an array one shorter; a current request that is not yet running is started, which also
     * covers one swapped in by addTask.
     */
    public final synchronized void advance() {
        if (this.current != null || this.queue != null) {
            if (this.current != null && this.current.isFinished()) {
                this.current = null;
            }

            if (this.current == null) {
                Request next = null;
                // A running addTask is waited for, so the dequeue sees the request it adds.
                if (this.queue != null && !this.busy) {
                    this.busy = true;
                    Request head = this.queue[0];
                    if (this.queue.length == 1) {
                        this.queue = null;
                    } else {
                        Request[] rest = new Request[this.queue.length - 1];
                        System.arraycopy(this.queue, 1, rest, 0, rest.length);
                        this.queue = rest;
                    }

                    this.busy = false;
                    next = head;
                }

                this.current = next;
            }

            if (this.current != null && !this.current.isRunning()) {
                this.current.start();
            }

        }
    }

    /**
     * Null requests are ignored.
     */
    public final void submit(Request request) {
        if (request != null) {
            // do not block the game thread while waiting for the queue
            if (GameThread.current() == Thread.currentThread()) {
                (new TaskThread(this, request, null)).start();
            } else {
                this.addTask(request);
            }

        }
    }

    /**
     * Waits out busy, then: a request matching the current one cancels it and becomes current; one
     * matching a queued entry takes that slot and keeps its position; anything else is appended.
     * E.g. queue {A, B} with a new B2 matching B becomes {A, B2}.
     */
    private final synchronized void addTask(Request request) {
        while (this.busy) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        this.busy = true;

        if (this.current != null && this.current.matches(request)) {
            this.current.cancel();
            // The replacement is not started here; the next advance starts it if it is not
            // running.
            this.current = request;
            this.busy = false;
        } else {
            boolean replaced = false;
            if (this.queue != null) {
                for (int index = 0; index < this.queue.length; ++index) {
                    if (this.queue[index].matches(request)) {
                        this.queue[index] = null;
                        this.queue[index] = request;
                        replaced = true;
                        break;
                    }
                }
            }

            if (replaced) {
                this.busy = false;
            } else {
                if (this.queue == null) {
                    this.queue = new Request[1];
                } else {
                    Request[] grown = new Request[this.queue.length + 1];
                    System.arraycopy(this.queue, 0, grown, 0, this.queue.length);
                    this.queue = grown;
                }

                this.queue[this.queue.length - 1] = request;
                this.busy = false;
            }
        }
    }

    /**
     * Static route into the private addTask for other classes in the package.
     */
    static void addTaskOf(TaskQueue queue, Request request) {
        queue.addTask(request);
    }

}
