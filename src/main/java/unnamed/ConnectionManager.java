package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A singleton download scheduler with one current task, a pending array sorted by priority, a
 * response cache and an optional probe request. tick() advances it. tick() and enqueue hold the
 * manager's lock, and queueLocked marks a change to pending in progress.
 */
public final class ConnectionManager {

    public boolean isDevice;
    // queued requests, highest priority first
    private DownloadTask[] pending;
    private DownloadTask current;
    private static ConnectionManager instance;
    public boolean online;
    private long retryStart;
    private DownloadTask probeRequest;
    private ResponseCache cache;
    boolean isEmulator;
    String platform = System.getProperty("microedition.platform");
    public boolean wapMode;
    private boolean queueLocked;
    public boolean useProxy;
    private boolean stopped;
    private long deadline;

    private ConnectionManager() {
        String platformName;
        // A missing platform property is treated as an empty string.
        if((platformName = this.platform) != null) {
            platformName = platformName.toLowerCase();
        } else {
            platformName = "";
        }

        // Platforms that match none of these names count as devices, and the others as emulators.
        // The checks below then override this for specific models.
        if(platformName.indexOf("nokia") < 0 && platformName.indexOf("wtk") < 0 && platformName.indexOf("series60") < 0) {
            this.isDevice = true;
        } else {
            this.isEmulator = true;
        }

        boolean fastTimeout = false;
        if(platformName.indexOf("nokia5130") > -1 || platformName.indexOf("nokia6300") > -1 || platformName.indexOf("nokia5300") > -1 || platformName.indexOf("nokia5000") > -1 || platformName.indexOf("nokia5200") > -1 || platformName.indexOf("nokiax2-00") > -1) {
            this.isDevice = true;
            fastTimeout = true;
        } else if(platformName.indexOf("k-touch760") > -1) {
            this.isDevice = false;
            fastTimeout = true;
        } else if(platformName.indexOf("wtk") > -1) {
            this.online = true;
        }

        // wapMode is set only after the "net" request is submitted. If that request cannot be
        // created, the early return leaves it false.
        this.useProxy = this.isDevice;
        DownloadTask.setFastTimeout(fastTimeout);
        this.cache = new ResponseCache();
        String configName;
        Request request;
        if((request = Request.forFile(configName = UrlEncoder.recordName("net"))) == null) {
            return;
        }

        // The config loads asynchronously through the task queue.
        request.setCallback(new FlagLoader(this, request, configName));
        TaskQueue.getInstance().submit(request);
        this.wapMode = this.isDevice;
    }

    public static void startRequest(DownloadTask task) {
        task.reset();
    }

    public static final ConnectionManager getInstance() {
        if(instance == null) {
            instance = new ConnectionManager();
        }

        return instance;
    }

    public final void enableProbe(boolean enable) {
        if(!enable) {
            this.probeRequest = null;
        } else {
            // Priority -100 puts the probe below normal requests.
            this.probeRequest = new DownloadTask(-100, 3);
            this.probeRequest.setRequest("http://wap.baidu.com", true, null, false);
        }
    }

    public final DownloadTask load(String url, int priority, int type) {
        return this.loadCached(url, priority, 1, false);
    }

    public final DownloadTask loadCached(String url, int priority, int type, boolean flag) {
        return this.createRequest(url, true, null, false, priority, type, 0L, false, true);
    }

    /**
     * This task is created but not enqueued.
     */
    public final DownloadTask loadWithFlags(String url, int priority, int type, boolean flag, boolean enqueue) {
        return this.createRequest(url, true, null, false, 4000, 2, 0L, false, false);
    }

    public final DownloadTask loadWithTimeout(String url, int priority, int type, long timeout) {
        return this.submit(url, true, null, priority, 1, timeout);
    }

    public final DownloadTask post(String url, byte[] data, int priority, int type) {
        return this.submit(url, false, data, priority, 1, 0L);
    }

    public final DownloadTask postWithTimeout(String url, byte[] data, boolean flag, int priority, int type, long timeout) {
        return this.createRequest(url, false, data, true, 5000, 1, timeout, true, true);
    }

    private final DownloadTask submit(String url, boolean isGet, byte[] data, int priority, int type, long timeout) {
        return this.createRequest(url, isGet, data, false, priority, type, timeout, true, true);
    }

    /**
     * Returns null for a null url or a POST without data. With checkPending, a duplicate still
     * queued also returns null. Type 1 tasks report to the cache.
     */
    private final DownloadTask createRequest(String url, boolean isGet, Object data, boolean xml, int priority, int type, long timeout, boolean checkPending, boolean enqueue) {
        if(url != null && (isGet || data != null)) {
            if(checkPending && this.isPending(url, priority, true)) {
                return null;
            } else {
                DownloadTask task;
                (task = new DownloadTask(priority, type)).setRequest(url, isGet, (byte[])data, xml);
                if(type == 1) {
                    task.setListener(this.cache);
                }

                task.setTimeout(timeout);
                if(enqueue) {
                    this.enqueue(task);
                }

                return task;
            }
        } else {
            return null;
        }
    }

    public final void addRequest(DownloadTask task) {
        if(task == null) {
            return;
        }

        this.enqueue(task);
    }

    public final void retarget(DownloadTask task, String url) {
        if(task != null && url != null) {
            task.url = url;
            this.enqueue(task);
        } else {
            return;
        }
    }

    public final void discard(DownloadTask task) {
        this.release(task, true);
    }

    /**
     * A task that is neither running nor current is cancelled and marked handled, so tick removes it
     * from the queue. A current or probe task that has not started is only cancelled. A running
     * one is cancelled from a new ActionThread so the caller does not wait.
     */
    private final void release(DownloadTask request, boolean flag) {
        if(request == null) {
            return;
        } else {
            if(request.running || request == this.current || request == this.probeRequest) {
                if(!request.running) {
                    request.cancel(flag);
                    return;
                }

                // a running request is cancelled from a separate thread
                ActionThread thread;
                ActionThread.setValue(thread = new ActionThread(this, request, 1, null), flag);
                thread.start();
            } else {
                request.cancel(flag);
                request.handled = true;
            }

        }
    }

    /**
     * The stopped flag makes later ticks drop the whole queue.
     */
    public final void stop() {
        this.stopped = true;
        DownloadTask task = null;
        if(this.current != null) {
            task = this.current;
        } else if(this.probeRequest != null) {
            task = this.probeRequest;
        }

        this.release(task, true);
    }

    public static boolean isLoaded(DownloadTask task) {
        if(task == null) {
            return false;
        } else {
            return task.isComplete;
        }
    }

    public final Object getData(String url, boolean consume) {
        Object[] entry;
        if((entry = this.readEntry(url, consume)) == null) {
            return null;
        } else {
            return entry[0];
        }
    }

    public final Object getContent(DownloadTask task, boolean consume) {
        if(task == null) {
            return null;
        } else {
            if(task.resultStream == null) {
                // The first call fills resultStream from the cache. Later calls with consume set still read
                // the cache but keep the existing resultStream.
                task.resultStream = this.getData(task.url, consume);
            } else if(consume) {
                this.getData(task.url, consume);
            }

            return task.resultStream;
        }
    }

    private final Object[] readEntry(String url, boolean consume) {
        if(url == null) {
            return null;
        } else {
            // The consume flag is not passed to the cache while the url is still queued.
            if(consume && this.isPending(url, 0, false)) {
                consume = false;
            }

            return this.cache.get(url, consume);
        }
    }

    public static InputStream getStream(DownloadTask task) {
        if(task == null) {
            return null;
        } else {
            // Throws ClassCastException when resultStream holds something other than an InputStream.
            return (InputStream)task.resultStream;
        }
    }

    public final void removeRequest(DownloadTask task, boolean flag) {
        if(task == null) {
            return;
        } else {
            this.removeCached(task.url, true);
        }
    }

    public final void removeCached(String url, boolean byOrigin) {
        this.cache.remove(url, byOrigin);
    }

    public final synchronized void tick() {
        if(this.current == null && this.pending == null) {
            // idle: retry the probe request every 8 seconds for up to 10 minutes
            if(this.probeRequest != null && this.online) {
                if(this.deadline == 0L) {
                    // The 600000 ms window, ten minutes, starts at the first idle tick with a
                    // probe. It resets whenever there is work.
                    this.deadline = System.currentTimeMillis() + 600000L;
                } else if(System.currentTimeMillis() > this.deadline) {
                    return;
                }

                if(this.retryStart == 0L) {
                    // The first tick only starts the 8-second timer.
                    this.retryStart = System.currentTimeMillis();
                    return;
                }

                if(System.currentTimeMillis() - this.retryStart > 8000L) {
                    if(this.probeRequest.running) {
                        this.release(this.probeRequest, true);
                        return;
                    }

                    this.probeRequest.reset();
                    this.probeRequest.start();
                    this.retryStart = 0L;
                }
            }
            return;
        }

        this.deadline = 0L;
        // A probe still running when real work appears is released first.
        if(this.current == null && this.probeRequest != null && this.probeRequest.running) {
            this.release(this.probeRequest, true);
            return;
        }

        // A finished or aborted task stays current while its progress is 3.
        if(this.current != null && (this.current.isComplete || this.current.aborted) && this.current.progress != 3) {
            this.current = null;
        }

        // a queued request with higher priority replaces the current one
        if(!this.queueLocked && this.pending != null && this.pending[0] != null) {
            if(this.current == null) {
                this.current = this.pending[0];
                this.current.handled = true;
                // A preempted task comes back from the queue no longer aborted, so it is not dropped
                // as finished before it starts again.
                this.current.aborted = false;
            } else if(this.current.progress != 3 && this.current.priority < this.pending[0].priority) {
                // The preempted task is cancelled, requeued by priority and replaced by the head
                // of the queue. Setting handled marks the head for removal in the sweep below.
                this.release(this.current, false);
                this.enqueue(this.current);
                this.current = this.pending[0];
                this.current.handled = true;
            }
        }

        // drop requests that were taken or cancelled from the queue
        if(this.pending != null && !this.queueLocked) {
            if(!this.stopped) {
                this.queueLocked = true;

                // Handled entries are removed, and i-- rechecks the slot that shifted down. For
                // example, [A, B*, C] becomes [A, C] and index 1 is checked again.
                for(int i = 0; i < this.pending.length; ++i) {
                    if(this.pending[i].handled) {
                        if(this.pending.length == 1) {
                            this.pending = null;
                            this.queueLocked = false;
                            break;
                        }

                        this.pending[i] = null;
                        DownloadTask[] remaining = new DownloadTask[this.pending.length - 1];
                        if(i != 0) {
                            System.arraycopy(this.pending, 0, remaining, 0, i);
                        }

                        if(i != this.pending.length - 1) {
                            System.arraycopy(this.pending, i + 1, remaining, i, remaining.length - i);
                        }

                        this.pending = remaining;
                        i--;
                    }
                }

                this.queueLocked = false;
            } else {
                // After stop() the queue is discarded in one step.
                this.pending = null;
            }
        }

        if(this.current != null) {
            // serve the current request from the cache when possible, else start it
            if(this.current.running) {
                return;
            } else if(System.currentTimeMillis() < this.current.deadline) {
                return;
            } else if(this.cache != null && ResponseCache.locked) {
                return;
            } else {
                Object[] entry;
                // A cache miss starts a download. A hit fills resultStream and headers, where entry[1]
                // must be a Hashtable, and completes the task without a network call.
                if((entry = this.readEntry(this.current.url, false)) == null) {
                    this.current.reset();
                    this.current.start();
                } else if(entry != null) {
                    this.current.resultStream = entry[0];
                    this.current.setHeaders((Hashtable)entry[1]);
                    this.current.setFullProgress(100);
                    this.current.isComplete = true;
                }

            }
        }
    }

    private boolean isPending(String url, int priority, boolean releaseStale) {
        if(url == null) {
            return false;
        } else {
            // A current task with the same url is released and reported as not pending, so the
            // caller creates a fresh one.
            if(releaseStale && this.current != null && url.equals(this.current.url)) {
                this.release(this.current, true);
                return false;
            }

            DownloadTask[] queue;
            if((queue = this.pending) == null) {
                return false;
            } else {
                boolean found = false;
                int index;
                for(index = 0; index < queue.length; ++index) {
                    if(!queue[index].handled && url.equals(queue[index].url)) {
                        found = true;
                        break;
                    }
                }

                // A higher new priority releases the queued duplicate, so the new request replaces
                // it.
                if(found && releaseStale && priority > queue[index].priority) {
                    this.release(queue[index], true);
                    return false;
                } else {
                    return found;
                }
            }
        }
    }

    private synchronized void enqueue(DownloadTask task) {
        if(task == null) {
            return;
        } else if(task.cancelled) {
            return;
        } else if(this.queueLocked) {
            // queue is busy: insert from a helper thread
            new ActionThread(this, task, 2, null).start();
            return;
        }

        while(true) {
            if(!this.queueLocked) {
                if(task.cancelled) {
                    return;
                }

                // A task taken before, such as a preempted current one, goes back as not taken so
                // the sweep in tick keeps it.
                task.handled = false;
                this.queueLocked = true;
                if(this.pending == null) {
                    this.pending = new DownloadTask[1];
                    this.pending[0] = task;
                    this.queueLocked = false;
                    return;
                }

                // insertion point keeps the queue sorted by descending priority
                int index;
                // Scans from the end past lower priorities, so equal priorities keep arrival
                // order. Inserting 3 into [5, 3, 1] gives [5, 3, 3new, 1].
                for(index = this.pending.length - 1; index > -1 && this.pending[index].priority < task.priority; --index) {
                }

                ++index;
                DownloadTask[] grown = new DownloadTask[this.pending.length + 1];
                if(index != 0) {
                    System.arraycopy(this.pending, 0, grown, 0, index);
                }

                if(index != this.pending.length) {
                    System.arraycopy(this.pending, index, grown, index + 1, this.pending.length - index);
                }

                grown[index] = task;
                this.pending = grown;
                this.queueLocked = false;
                return;
            }

            if(task.cancelled) {
                return;
            }

            // Polls every 100 ms until the flag clears, giving up if the task is cancelled.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Strips characters up to and including space from both ends. Null and empty input are
     * returned as given, and an all-blank string gives "".
     */
    static String trim(String str) {
        if(str == null || str.length() == 0) {
            return str;
        }

        int start = 0;
        int end = str.length();

        while(start < end && str.charAt(start) <= ' ') {
            ++start;
        }

        end--;
        while(end >= start && str.charAt(end) <= ' ') {
            --end;
        }

        return start > end ? "" : str.substring(start, end + 1);
    }

    /**
     * Gives other classes in the package access to the private enqueue.
     */
    static void queueTask(ConnectionManager manager, DownloadTask task) {
        manager.enqueue(task);
    }
}
