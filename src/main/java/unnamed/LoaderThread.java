/*
 * Runs PingTask.close on the stored task on its own thread.
 */
package unnamed;

final class LoaderThread extends Thread {
    
    private final PingTask loader;

    LoaderThread(DownloadTask handle, PingTask loader) {
        this.loader = loader;
    }

    public final void run() {
        PingTask.close(loader);
    }
}
