package co.quarevio.hometv.rest.response;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * android-async-http 1.4.4 holds a response handler only weakly once its request has run, so a
 * handler nothing else holds may be collected before its answer reaches it, and the answer is
 * lost. This handler holds itself from the moment its request is sent until the request finishes.
 */
public class HeldResponseHandler extends AsyncHttpResponseHandler {

	private static final Set<HeldResponseHandler> sInFlight = Collections.synchronizedSet(new HashSet<HeldResponseHandler>());

	/**
	 * Called by the client as it sends the request.
	 */
	@Override
	public void setRequestURI(URI requestURI) {
		super.setRequestURI(requestURI);
		sInFlight.add(this);
	}

	@Override
	public void onFinish() {
		sInFlight.remove(this);
	}
}
