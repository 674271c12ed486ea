package co.quarevio.hometv.cache;

import org.apache.http.Header;

/**
 * One cached answer to a request. The timestamp is in epoch seconds.
 */
public class ResponseData {
	public long timestamp;
	public int statusCode;
	public Header[] headers;
	public String content;
	public Throwable error;

	/**
	 * A copy whose header array can be changed without touching this one.
	 */
	public ResponseData deepClone() {
		ResponseData copy = new ResponseData();
		copy.timestamp = timestamp;
		copy.statusCode = statusCode;
		copy.headers = headers == null ? null : headers.clone();
		copy.content = content;
		copy.error = error;
		return copy;
	}

	/**
	 * A successful answer, as opposed to a cached failure.
	 */
	public boolean isValid() {
		return error == null;
	}
}
