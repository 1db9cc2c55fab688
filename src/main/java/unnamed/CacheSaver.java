/*
 * Callback whose invoke stores a one-byte record under the stored key through the request: 1 when
 * the connection manager's isDevice is set, otherwise 0.
 */
package unnamed;

final class CacheSaver implements Callback {

    private final Request target;
    private final String key;

    CacheSaver(DownloadTask handle, Request request, String keyName) {
        this.target = request;
        this.key = keyName;
    }

    public final void invoke() {
        byte[] data = new byte[]{(byte) (ConnectionManager.getInstance().isDevice ? 1
            : 0)};

        target.saveRecord(data, false, key);
    }
}
