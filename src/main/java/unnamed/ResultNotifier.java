/*
 * A callback that, when invoked, saves the cache's current payload into the request's record for
 * the stored URL.
 */
package unnamed;

final class ResultNotifier implements Callback
{
	private final String url;

	private ResponseCache cache;

	ResultNotifier(ResponseCache cache, Request request, String url)
	{
		this.cache = cache;
		this.request = request;
		this.url = url;
	}

	public final void invoke()
	{
		request.saveRecord(ResponseCache.getPayload(cache), false, url);
	}

	private final Request request;
}
