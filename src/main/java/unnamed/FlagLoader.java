/*
 * Loads the record stored under recordKey and, when one exists, sets ConnectionManager's isDevice
 * to whether its first byte equals 1, then turns on the fast download timeout.
 */
package unnamed;

/**
 * Callback that reads a stored flag record and applies it.
 */
final class FlagLoader implements Callback {

    private final Request store;
    private final String recordKey;

    FlagLoader(ConnectionManager connectionManager, Request store, String recordKey) {
        this.store = store;
        this.recordKey = recordKey;
    }

    public final void invoke() {
        byte[] data;
        // A missing record returns early, leaving both the flag and the timeout setting unchanged.
        if ((data = store.loadRecord(recordKey)) == null) return;
        ConnectionManager.getInstance().isDevice = data[0] == 1;
        DownloadTask.setFastTimeout(true);
    }
}
