package unnamed;

import java.io.InputStream;

/**
 * Opens the URL on a background thread and serves reads to Mp3FrameReader; reads block while
 * loading.
 */
final class HttpStreamReader implements Runnable {
	private static final int STATE_LOADING = 100;
	private static final int STATE_OK = 300;
	private static final int STATE_ERROR = 200;
	
	private volatile int state;

	private SoundPlayer owner;
	private String url;
	private DownloadTask request;
	private InputStream stream;
	private boolean streamStarted;
	private boolean rangeRequested;
	private volatile boolean cancelled;
	private long bytesRead;
	private int retryCount;
	private boolean unbounded;

	HttpStreamReader(SoundPlayer owner, String url, boolean rangeRequested) {
		this.owner = owner;
		this.url = url;
		this.rangeRequested = rangeRequested;
		this.unbounded = !rangeRequested;
	}

	final void start(boolean reconnect) {
		if (reconnect) {
			retryCount = 0;
		}
		closeStream();
		if (rangeRequested) {
			unbounded = false;
		}
		state = STATE_LOADING;
		new Thread(this).start();
	}
	/**
	 * Only sets a flag; a running load notices it at its next check.
	 */
	final void cancel() {
		if (cancelled) return;
		cancelled = true;
	}

	// ------------------------------ ниже только для внутренних вызовов

	private void closeStream() {
		if (request != null) {
			ConnectionManager.getInstance().discard(request);
			request.progress = 0;
		}
		if (stream == null) return;

		// закрыть соединение
		try {
			stream.close();
		} catch (Exception e) { stream = null; }
	}

	public final void run() {
		if (cancelled) {
			retryOrFail();
			return;
		}
		
		// отправлять как обычный запрос
		ConnectionManager cm = ConnectionManager.getInstance();
		request = cm.loadWithFlags(url, 4000, 2, false, false);
		if (request == null) {
			retryOrFail();
			return;
		}
		// сразу пометить, что данные
		request.progress = 3;
		
		// Resumes from bytesRead, so a reconnect continues where the last stream stopped.
		if (rangeRequested && App.d.musicRangesEnabled) {
			request.setRange(bytesRead, App.d.rangeSize);
		}
		
		cm.addRequest(request);
		if (cancelled) {
			retryOrFail();
			return;
		}

		// ждать, пока заполнится
		while (!cm.isLoaded(request)) {
			try {
				Thread.sleep(20);
			} catch (Exception e) { }
		}
		// проверить, вышли ли
		if (cancelled) {
			retryOrFail();
			return;
		}

		// если не музыка - ошибка
		if (!"music".equals(request.getHeader("response-type"))) {
			retryOrFail();
			return;
		}
		
		// если размер нулевой - значит безразмерный
		if ("bytes 0-0/0".equals(request.getHeader("content-range"))) {
			// A zero-length content range marks an endless stream, which is not reconnected at its
			// end.
			unbounded = true;
		}

		if (cancelled) {
			retryOrFail();
			return;
		}

		// если пока что не установлено - установить длину из запроса
		if (owner.mediaLength <= 0L) {
			owner.mediaLength = request.getDataSize();
		}

		if (cancelled) {
			retryOrFail();
			return;
		}

		// получить поток
		stream = cm.getStream(request);
		if (stream == null) {
			retryOrFail();
			return;
		}
		
		// все ок !
		streamStarted = false;
		state = STATE_OK;
	}
	private void retryOrFail() {
		closeStream();
		if (cancelled) {
			request = null;
			stream = null;
			return;
		}
		// At most two retries, three attempts in all, until start(true) resets the count.
		if (retryCount < 2) {
			retryCount++;
			start(false);
		} else {
			state = STATE_ERROR;
		}
	}

	// --------------------------------- вызовы со стороны Mp3FrameReader

	final int read(byte[] b, int off, int len) {
		// пока загружаем ничего не возвращаем
		while (cancelled == false && this.state == STATE_LOADING) {
			try {
				Thread.sleep(50);
			} catch (Exception e) { }
		}

		// все, хватит
		if (cancelled) {
			retryOrFail();
			return -2; // типа как закрыли поток
		}

		// ошибочное состояние - проблемы с загрузкой
		if (this.state == STATE_ERROR) return -2; // считаем как байты кончились

		// -2 signals a cancel or failure; -1 signals the end of an unbounded stream.
		int count = 0;
		try {
			count = stream.read(b, off, len);
			streamStarted = true;
		} catch (Exception e) {
			// A failure mid-stream reconnects with a fresh retry count and reads again.
			if (streamStarted) {
				start(true);
				return read(b, off, len);
			}
			// не начался
			if (!rangeRequested) { // без запроса диапазона повторы не делаем
				// Forcing the count to 2 makes retryOrFail give up at once.
				retryCount = 2;
			}
			retryOrFail();
			return read(b, off, len);
		}
		if (count > -1) {
			bytesRead += count;
			App.d.receivedBytes += count;
			return count;
		}
		
		// если мы не одобряем реконнект - выходим
		if (unbounded) {
			return -1;
		}
		
		// The end of a bounded stream triggers a reconnect, which resumes at bytesRead when ranges
		// are used.
		start(true);
		return read(b, off, len);
	}
	final long skip(long count) {
		while (cancelled == false && this.state == STATE_LOADING) {
			try {
				Thread.sleep(50);
			} catch (Exception e) { }
		}
		if (cancelled || this.state == STATE_ERROR) return -2;
		
		long skipped = 0;
		try {
			skipped = stream.skip(count);
		} catch (Exception e) {
			retryOrFail();
			return skip(count);
		}
		if (skipped < 0L) return -1L;
		bytesRead += skipped;
		App.d.receivedBytes += skipped;
		return skipped;
	}
}
