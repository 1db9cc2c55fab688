/*
 * Polls every 100 ms until its deadline passes or the owner's request is cancelled, then clears
 * the owner's busy state.
 */
package unnamed;

final class TimedWaiter extends Thread {
  private long deadline;
  private RecordStoreAccess owner;

  private TimedWaiter(RecordStoreAccess owner, int timeoutMs) {
    this.owner = owner;
    this.deadline = System.currentTimeMillis() + timeoutMs;
  }

  public final void run() {
    while (System.currentTimeMillis() < deadline
               && !RecordStoreAccess.getRequest(owner).isCancelled()) {
      try {
        Thread.sleep(100L);
      } catch (Exception e) {
      }
    }
    // Runs whether the wait timed out or the request was cancelled.
    RecordStoreAccess.clearBusy(owner);
  }

  // Always waits two seconds, whatever timeout is passed in.
  TimedWaiter(RecordStoreAccess owner, int timeoutMs, TimedWaiter unused) {
    this(owner, 2000);
  }
}
