package co.quarevio.hometv.rest.response;

import com.loopj.android.http.StreamResponseHandler;

/**
 * Carries the stream handler that a binary download is handed to.
 */
public class BinaryResponseHandler {

	private final StreamResponseHandler mHandler;

	public BinaryResponseHandler(StreamResponseHandler handler) {
		mHandler = handler;
	}

	public StreamResponseHandler getHandler() {
		return mHandler;
	}
}
