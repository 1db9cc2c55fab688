/*
 * Runs one HTTP request on its own thread through an HttpLoader, first pinging for a working
 * network when the ConnectionManager reports offline. setRequest creates the loader on first use
 * and resets the flags; without it the loader stays null and run does nothing past the network
 * check. run raises state step by step, executes the request, and uses the status and the
 * response-type header to decide whether the body goes to the ResponseCache listener, is kept as
 * resultStream for type 2, or is dropped. cancel and reset change the flags from outside, so run
 * rechecks aborted between steps.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DownloadTask implements Runnable
{
	boolean handled, isComplete, running;

	/**
	 * Shared by every task. It is read through getConnectTimeout and set by setFastTimeout, and
	 * network selection drops it to 15000 ms once a later ping is under way.
	 */
	private static int connectTimeout = 15000;

	int priority;

	private int type;

	/**
	 * Kept so that reset can re-arm the deadline with the same length.
	 */
	private long timeoutInterval;

	public int progress;

	DownloadTask(int priority, int type)
	{
		this.priority = priority;
		this.type = type;
	}

	final void setRequest(String url, boolean isGet, byte[] body, boolean xml)
	{

		// The loader is created once and reused for later requests on this task; after that, only
		// the request fields change.
		if(loader == null)
		{
			loader = HttpLoader.create(false);
		}

		this.xml = xml;

		this.isGet = isGet;

		this.url = url;

		this.body = body;

		running = false;
		isComplete = false;
		handled = false;
		// Returning to 0 also clears the -1 that setTimeout leaves behind.
		state =  0;
		progress = 0;
	}

	public final int getState()
	{
		return state;
	}

	public final void setState(int s)
	{
		this.state = s;
	}

	public final void clearBuffer()
	{
		resultStream = null;
	}

	public final String getHeader(String k)
	{
		if (loader == null) return null;
		return loader.getHeader(k);
	}

	public final int getResponseCode()
	{
		return loader == null ? 0 : loader.status;
	}

	final void setFullProgress(int value)
	{
		if (loader == null) return;
		loader.status = 100;
	}

	public final long getDataSize()
	{
		if(loader == null)
		{
			return 0;
		}
		return loader.getContentLength();
	}

	public final String getUrl()
	{
		return url;
	}

	public final boolean isCancelled()
	{
		return cancelled;
	}

	String url;
	long deadline;
	private boolean isGet;
	private boolean xml;
	private Object body;
	boolean cancelled;
	Object resultStream;
	private int state;
	private boolean responded;
	private InputStream pendingStream;
	private boolean closeConnection;

	public final void setRange(long start, long end)
	{
		if(loader == null)
		{
			return;
		}
		loader.setRange(start, end);
	}

	final Hashtable getHeaders()
	{
		if(loader == null)
		{
			return null;
		}
		return loader.getHeaders();
	}

	final void setHeaders(Hashtable data)
	{
		if(loader == null)
		{
			return;
		}
		loader.setHeaders(data);
	}

	final void setTimeout(long timeout)
	{
		// Zero or negative values change nothing. For example, 5000 sets the deadline five seconds
		// from now and sets state to -1.
		if(timeout<1) return;
		this.timeoutInterval = timeout;
		this.deadline = System.currentTimeMillis() + timeout;
		this.state = -1;
	}

	static void setFastTimeout(boolean fast)
	{
		// The fast setting gives 300000 ms; otherwise the timeout is 200000 ms, three minutes and
		// twenty seconds.
		if (fast) {
			connectTimeout = 1000 * 60 * 5;
		} else {
			connectTimeout = 1000 * 60 * 3 + 20 * 1000;
		}
	}

	final void setListener(ResponseCache listener)
	{
		this.listener = listener;
	}

	final void reset()
	{
		// A cancelled task returns to state 0 unless it is waiting on a timeout (-1). The
		// setTimeout call at the end sets -1 again whenever an interval was stored.
		if (state != -1 && cancelled)
		{
			state = 0;
		}
		aborted = false;
		running = false;
		isComplete = false;
		cancelled = false;
		handled = false;
		progress = 0;
		if(loader != null) loader.reset();
		this.setTimeout(this.timeoutInterval);
	}

	final void cancel(boolean flag)
	{
		// A second cancel, or one after an abort, does nothing, so the loader is cancelled and
		// closed at most once until reset clears both flags.
		if (cancelled || aborted)
		{
			return;
		}
		if(loader != null)
		{
			loader.cancel();
		}
			running = false;
			cancelled = flag;
			// cancel(true) marks the task complete and cancel(false) only aborts it. In both cases
			// aborted makes run return before completing, because close has already released the
			// streams and the loader.
			isComplete = cancelled;
			aborted = true;
		close(null, true);
	}

	private HttpLoader loader;

	final void start()
	{
		// A cancelled task starts no thread, so reset must clear the flag first.
		if (cancelled)
		{
			return;
		}
		running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		ConnectionManager manager = ConnectionManager.getInstance();
		boolean netDevice = manager.isDevice;
		boolean connected = true;
		if (!manager.online)
		{
			if (!cancelled)
			{
				state = (state < 1) ? 1 : state;
			}
			int net = -1;
			// try the preferred network first, then the other one
			for (int i = 0; i < 2; i++) {
				net = selectNetwork(i == 0 ? netDevice : !netDevice);
				if (net != -1 || aborted) break;
			}
			if (net == -1) connected = false;
			else {
				manager.online = true;
				// selectNetwork returns 1 for the device path and 2 for the other, so only 2 makes
				// isDevice false. The change is then queued as an update to the "net" record.
				manager.isDevice = (net != 2);
				String recordName = UrlEncoder.recordName("net");
				Request update = Request.forRecord(recordName);
				if(update != null)
				{
					update.setCallback(new CacheSaver(this, update, recordName));
					TaskQueue.getInstance().submit(update);
				}
			}
		}
		if (!connected)
		{
			// With no network the loader is never touched, and the task ends complete with state
			// at least 6.
			state = (state < 6) ? 6 : state;
			isComplete = true;
			return;
		}
		netDevice = manager.isDevice;

		{
			HttpLoader http = loader;
			int type = this.type;
			if (http != null)
			{
				if (aborted)
				{
					pendingStream = null;
					closeConnection = true;
				}
				else
				{
					if (!cancelled)
					{
						// Each of these steps only raises state, never lowers it, and skips the
						// change once the task is cancelled.
						state = (state < 2) ? 2 : state;
					}
					manager = ConnectionManager.getInstance();
					http.setRequest(url, isGet, body, xml, type);
					http.setLocal(netDevice);
					if (!cancelled)
					{
						state = (state < 3) ? 3 : state;
					}
					if (!aborted)
					{
						// Each executed request adds a flat 1024 to both counters.
						http.execute(manager.isEmulator);
						App.d.sentBytes += 1024;
						App.d.receivedBytes += 1024;
							if (!aborted)
							{
							// Type 3 never reads a body. The connection is closed unless the
							// status is 400.
							if (this.type == 3)
							{
								pendingStream = null;
								closeConnection = http.status != 400;

							}
							else
							{
								if (!isGet)
								{
									// A non-GET request needs a byte[] body here, otherwise the
									// cast or the length read throws.
									App.d.sentBytes += ((byte[]) body).length;
								}
								if (!aborted)
								{
									// Only status 100 goes on to read a body. Any other status
									// drops the stream and closes the connection except on 400.
									if (http.status != 100) {
										pendingStream = null;
										closeConnection = http.status != 400;
									}
									else
									{
										responded = true;
										String responseType = http.getHeader("response-type");
										// A missing or "any" response-type, or "music" on a type 1
										// task, is handled as if there were no body.
										if (responseType == null || "any".equals(responseType) || (this.type == 1 && "music".equals(responseType)))
										{

											pendingStream = null;
											closeConnection = http.status != 400;
										}
										else
										{
											// The url becomes content-location when it is present,
											// else the loader's URL, so the listener and getUrl
											// see where the data came from.
											String loc = (String) http.getHeaders().get("content-location");
											if(loc!=null)
											{
												this.url = loc;
											}else
											{
												this.url = http.getUrl();
											}
											if (!aborted)
											{
												InputStream st = (InputStream) http.getStream(2);
												if (aborted)
												{
													pendingStream = st;
													closeConnection = false;
												}
												else
												{
													// Type 2 leaves the stream open in resultStream for
													// the caller. run then returns right after setting
													// isComplete, and clearBuffer or close releases it
													// later.
													if (this.type == 2)
													{
														resultStream = st;
													}
													else
													{
														if (listener == null)
														{
															pendingStream = st;
															closeConnection = http.status != 400;
														}
														else
														{
															if (!cancelled)
															{
																state = (state < 4) ? 4 : state;
															}
															// The listener reads the stream on this thread. If
															// the task was aborted meanwhile, the listener's
															// entry for the url is removed; otherwise the stream
															// and the connection are closed below.
															listener.fetch(this, st);
															if (aborted)
															{
																listener.remove(url, true);
															}
															else
															{
																pendingStream = st;
																closeConnection = true;
															}
														}
													}
												}
											}
										}
									}
								}
							}
							}
					}
				}
			}
		}
		if (aborted)
		{
			return;
		}
		isComplete = true;
		if (type == 2)
		{
			return;
		}
		close(pendingStream, closeConnection);
		running = false;
		pendingStream = null;
		System.gc();
	}

	private void close(InputStream dis, boolean close)
	{
		// For type 2 the kept resultStream is closed in place of dis, so cancel releases it too.
		// IOExceptions are swallowed, and the references are cleared either way.
		if (type == 2 && resultStream != null)
		{
			dis = (InputStream) resultStream;
		}
		try
		{
			if (dis != null)
			{
				dis.close();
			}
			if (pendingStream != null)
			{
				pendingStream.close();
			}
		}
		catch (IOException ioe)
		{
		}
		pendingStream = null;
		resultStream = null;
		if (close && loader != null)
		{
			loader.close();
		}
	}

	/**
	 * Starts on the device network when netDevice is true (tries 0) or the other one (tries 1);
	 * even values ping the device. After a failed ping, 0 moves to 3 and 1 moves to 2, and a
	 * failure at 2 or 3 ends the loop. So with true it pings device, then other, and returns -1 if
	 * both fail. Before the second ping the previous PingTask goes to a LoaderThread. The loop
	 * polls every 200 ms and gives up on abort or when the ping passes its deadline.
	 */
	private int selectNetwork(boolean netDevice) {
		int selected = -1;
		PingTask prevPing = null;
		int tries = netDevice ? 0 : 1;
		do {
			boolean isDevice = tries % 2 == 0;
			if (prevPing != null) {
				new LoaderThread(this, prevPing).start();
				connectTimeout = (tries < 2) ? connectTimeout : 1000 * 15;
			}
			prevPing = isDevice ? new PingTask(this, true, null) : new PingTask(this, false, null);
			PingTask.start(prevPing);
			while (PingTask.getResult(prevPing) == 0)
			{
				if (aborted) return -1;
				if (errorCode != 0) {
					// A nonzero errorCode from setErrorCode ends selection at once: -1 picks 1 and
					// any other value picks 2.
					return (errorCode == -1) ? 1 : 2;
				}
				if (PingTask.isActive(prevPing) && System.currentTimeMillis() > PingTask.getDeadline(prevPing)) {
					PingTask.markFailed(prevPing, -1);
					break;
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) { }
			}
			if (PingTask.getResult(prevPing) == 1) {
				selected = isDevice ? 1 : 2;
				break;
			}
			if (isDevice) {
				if (tries == 2) break;
				tries = 3;
			} else {
				if (tries == 3) break;
				tries = 2;
			}
		} while(true);
		return selected;
	}

	private int errorCode;

	static int getConnectTimeout() {
		return connectTimeout;
	}

	static void setErrorCode(DownloadTask task, int code) {
		task.errorCode = code;
	}

	/**
	 * Set by cancel and cleared by reset, and checked by run and selectNetwork between steps.
	 */
	boolean aborted;

	private ResponseCache listener;


}
