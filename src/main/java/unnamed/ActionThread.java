/*
 * Runs one deferred action on its own thread. Mode 1 calls cancel on the task with the value flag.
 * Mode 2 passes the task and owner to ConnectionManager.queueTask. A null task or any other mode
 * does nothing.
 */
package unnamed;

final class ActionThread extends Thread {
    private DownloadTask target;
    private boolean value;
    private int mode;
    private ConnectionManager owner;
    
    private ActionThread(ConnectionManager owner, DownloadTask target, int mode) {
        this.owner = owner;
        this.target = target;
        this.mode = mode;
    }
    
    public final void run() {
       if(this.target == null) {
          return;
       }
       
       switch(this.mode) {
       case 1:
          this.target.cancel(this.value);
          break;
       case 2:
          ConnectionManager.queueTask(this.owner, this.target);
       }
       
    }

    ActionThread(ConnectionManager owner, DownloadTask target, int mode, ActionThread unused) {
        this(owner, target, mode);
    }

    /**
     * Must be called before the thread starts for mode 1 to see it; otherwise value stays false.
     */
    static void setValue(ActionThread thread, boolean value) {
        thread.value = value;
    }
}
