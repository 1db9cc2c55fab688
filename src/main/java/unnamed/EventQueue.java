package unnamed;

/**
 * Items are kept sorted by priority in descending order. poll and insert hold the queue's lock, so
 * no two of them change the slots at once.
 */
public class EventQueue extends InputEvent {
  private InputEvent[] items;
  private int count;
  private boolean busy;

  public final synchronized InputEvent poll() {
    InputEvent item = null;
    // An empty first slot means the queue is empty. While an insert is running, poll waits for it.
    if (!this.busy && this.items != null && this.items[0] != null) {
      item = this.items[0];
      this.items[0] = null;
      int read = 0;
      // The remaining items shift one slot left, so the head is always at index 0.
      for (int write = 1; write < this.count; write++) {
        this.items[read++] = this.items[write];
        this.items[write] = null;
      }
      this.count--;
    }
    return item;
  }

  public final void post(InputEvent event) {
    // Events with code 0 are dropped.
    if (event == null || event.code == 0) {
      return;
    }
    boolean gameThread = false;
    // On the game thread, insertion is handed to a DispatchThread so that the game thread never
    // sleeps in insert's wait loop.
    if (GameThread.current() == Thread.currentThread()) {
      gameThread = true;
    }
    if (gameThread) {
      new DispatchThread(this, event, false, null).start();
    } else {
      this.insert(event);
    }
  }

  public final void postAll(InputEvent[] events) {
    boolean gameThread = false;
    if (GameThread.current() == Thread.currentThread()) {
      gameThread = true;
    }
    if (gameThread) {
      new DispatchThread(this, events, true, null).start();
      return;
    }
    for (int i = 0; i < events.length; i++) {
      this.insert(events[i]);
    }
  }

  private final synchronized void insert(InputEvent event) {
    if (event == null || event.code == 0) {
      return;
    }
    // Waits in 20 ms steps until the running insert finishes. Interrupts do not end the wait.
    while (this.busy) {
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {
        continue;
      }
    }
    this.busy = true;
    if (this.items == null) {
      this.items = new InputEvent[5];
      this.items[0] = event;
      this.count = 1;
      this.busy = false;
      return;
    }
    int position;
    // Walks back from the tail past items with a smaller priority. With [9,5,3], a new 5 lands
    // after the existing 5, so equal priorities keep arrival order.
    for (position = this.count - 1; position > -1 && this.items[position].priority < event.priority; position--) {}
    // Grows by one slot at a time once full; the first allocation holds 5.
    if (this.count > this.items.length - 1) {
      InputEvent[] copy = new InputEvent[this.items.length + 1];
      int len = this.items.length;
      System.arraycopy(this.items, 0, copy, 0, len);
      this.items = copy;
    }
    for (int index = this.count; index > position + 1; index--) {
      this.items[index] = this.items[index - 1];
    }
    this.items[position + 1] = event;
    this.count++;
    this.busy = false;
  }

  // Lets a dispatch thread insert an event into the queue.
  static void insertInto(EventQueue queue, InputEvent event) {
    queue.insert(event);
  }
}
