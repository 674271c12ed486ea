package co.quarevio.hometv.rest.response;

import java.util.HashMap;

import org.apache.commons.lang.WordUtils;
import org.apache.http.Header;

/**
 * Answers a HEAD request with its headers. Header names are case-insensitive, so they are keyed in
 * their usual form ("Last-Modified") whatever case the server sent. A later header of the same
 * name replaces an earlier one.
 */
public abstract class HeadResponseHandler extends HeldResponseHandler {

	public abstract void onHeaders(HashMap<String, String> headers, int statusCode);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		if (headers != null) {
			for (Header header : headers)
				headerMap.put(WordUtils.capitalizeFully(header.getName(), new char[] {'-'}), header.getValue());
		}
		onHeaders(headerMap, statusCode);
	}
}
