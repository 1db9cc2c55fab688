/*
 * Makes one GET request on its own thread, either directly or through the gateway host. Other code
 * starts it, reads its state and closes it through the static helpers. The result is 0 until run
 * ends, 1 after any response and -1 after a failure. On success the DownloadTask's error code is
 * set to -1 through the proxy or 1 when direct. While active is set, getDeadline gives the time by
 * which the connect timeout expires.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PingTask implements Runnable {

    private DownloadTask request;
    private boolean viaProxy;
    private HttpConnection connection;
    private boolean active;
    private long deadline;
    private int result;

    private PingTask(DownloadTask request, boolean viaProxy) {
        this.request = request;
        this.viaProxy = viaProxy;
    }

    public final void run() {
        StringBuffer address = new StringBuffer("http://");
        // through the proxy gateway the real host goes into X-Online-Host
        if(viaProxy) {
            address.append(App.d.gateway);
        } else {
            address.append("wap.portal.example");
        }

        address.append("/");
        String url = address.toString();

        try {
            try {
                try {
                    // Opened for reading with timeouts requested. Platforms that reject this
                    // form get a plain open.
                    connection = (HttpConnection)Connector.open(url, Connector.READ, true);
                } catch (Exception e) {
                    connection = (HttpConnection)Connector.open(url);
                }

                connection.setRequestMethod("GET");
                if(viaProxy) {
                    connection.setRequestProperty("X-Online-Host", "wap.portal.example");
                }
                connection.setRequestProperty("Accept", "*/*");
                // The deadline and active flag are set just before the blocking call, so a poller
                // can tell how long the wait has lasted.
                deadline = System.currentTimeMillis() + DownloadTask.getConnectTimeout();
                active = true;
                // The status code is not checked; any response counts as success.
                connection.getResponseCode();
                active = false;
                result = 1;
                DownloadTask.setErrorCode(request, viaProxy ? -1 : 1);
            } catch (Exception e) {
                result = -1;
                return;
            }
        } finally {
            // This runs after success and after the early return in the catch block.
            closeConnection();
        }

    }

    private void closeConnection() {
        if(connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (Exception e) {
        }

        connection = null;

        try {
            // The pause happens on whichever thread calls close, after the connection has been
            // released.
            Thread.sleep(100L);
        } catch (Exception e) {
        }

    }

    static void close(PingTask task) {
        task.closeConnection();
    }

    PingTask(DownloadTask request, boolean viaProxy, PingTask accessTag) {
        this(request, viaProxy);
    }

    static void start(PingTask task) {
        new Thread(task).start();
    }

    static int getResult(PingTask task) {
        return task.result;
    }

    static boolean isActive(PingTask task) {
        return task.active;
    }

    static long getDeadline(PingTask task) {
        return task.deadline;
    }

    // always marks the ping as failed; the code argument is not used
    static void markFailed(PingTask task, int code) {
        task.result = -1;
    }

}
