package unnamed;

final class ResultNotifier implements Callback
{
	private final String numberOfTries;

	private ResponseCache cache;

	ResultNotifier(ResponseCache cache, Request con, String url)
	{
		this.cache = cache;
		this.con = con;
		this.numberOfTries = url;
	}

	/**
	 * Saves the cache's payload through the request under the URL given at construction.
	 */
	public final void invoke()
	{
		con.saveRecord(ResponseCache.getPayload(cache), false, numberOfTries);
	}

	private final Request con;
}
