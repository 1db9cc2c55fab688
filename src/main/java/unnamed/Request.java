/*
 * Background job identified by a type code and payload, whose callback runs on its own thread
 * after start. running, finished and cancelled track its state. cancel only sets flags, and record
 * reads and writes made through the request stop waiting for the store once it is cancelled.
 */
package unnamed;

public final class Request implements Runnable {
  private int type;
  private Object payload;
  private boolean finished;
  private boolean running;
  private Callback callback;
  private boolean cancelled;

  public final void setCallback(Callback callback) {
    this.callback = callback;
  }

  private Request(int type, Object payload) {
    this.type = type;
    this.payload = payload;
  }

  public static Request forRecord(String recordId) {
    if (recordId == null) {
      return null;
    }
    return new Request(1000, recordId);
  }

  public static Request forFile(String id) {
    if (id == null) {
      return null;
    }
    return new Request(5000, id);
  }

  final boolean matches(Request other) {
    Object[] mine, theirs;
    String myStr, theirStr;
    int myInt, theirInt;

    // Requests match only with the same type and equal payloads: a String for 1000, 3000 and 5000,
    // and an Object[] of String and Integer for 4000 and 6000. Any other type never matches.
    if (other == null || other.type != type) {
      return false;
    }
    switch (type) {
      case 1000:
      case 3000:
      case 5000:
        myStr = (String) payload;
        theirStr = (String) other.payload;
        return theirStr.equals(myStr);
      case 4000:
      case 6000:
        mine = (Object[]) payload;
        theirs = (Object[]) other.payload;
        theirStr = (String) theirs[0];
        theirInt = ((Integer) theirs[1]).intValue();
        myStr = (String) mine[0];
        myInt = ((Integer) mine[1]).intValue();
        if (!myStr.equals(theirStr) || myInt != theirInt) {
          return false;
        }
        return true;
    }
    return false;
  }

  public final void start() {
    this.finished = false;
    this.running = true;
    new Thread(this).start();
  }

  public final void cancel() {
    this.cancelled = true;
    this.finished = true;
    this.running = false;
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  public final boolean isFinished() {
    return finished;
  }

  public final boolean isRunning() {
    return running;
  }

  public final void run() {
    if (callback != null) {
      callback.invoke();
    }
    // The flags are set after the callback returns, even if the request was cancelled meanwhile.
    finished = true;
    running = false;
    System.gc();
  }

  public final boolean saveRecord(byte[] data, boolean unused, String name) {
    // The boolean argument is ignored; the write always releases the store's busy flag when done.
    return RecordStoreAccess.forRequest(this)
        .writeRecord(data, false, name);
  }

  public final byte[] loadRecord(String name) {
    return RecordStoreAccess.forRequest(this).readRecord(name);
  }
}
