/*
 * Turns each finished request into a new ResponseData stamped in epoch seconds and sets it into
 * the given holder. Success and failure alike replace what the holder kept before; a null error
 * marks a success.
 */
package co.quarevio.hometv.cache;

import co.quarevio.hometv.utilities.Value;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Stores each answer, success or failure, in the given holder.
 */
class CachingHttpResponseHandler extends AsyncHttpResponseHandler {

	private final Value<ResponseData> mCache;

	private CachingHttpResponseHandler(Value<ResponseData> cache) {
		mCache = cache;
	}

	static AsyncHttpResponseHandler cacheIn(Value<ResponseData> cache) {
		return new CachingHttpResponseHandler(cache);
	}

	private void store(int statusCode, Header[] headers, String content, Throwable error) {
		ResponseData data = new ResponseData();
		// Integer division drops the milliseconds, e.g. 12345 ms becomes 12 s.
		data.timestamp = System.currentTimeMillis() / 1000;
		data.statusCode = statusCode;
		data.headers = headers;
		data.content = content;
		data.error = error;
		mCache.set(data);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String content) {
		store(statusCode, headers, content, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
		store(statusCode, headers, content, error);
	}
}
