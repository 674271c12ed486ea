package co.quarevio.hometv.rest.response;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A response handler that remembers the static request maker and the arguments of the request it
 * answers, so that the same request can be sent again with this handler.
 */
public abstract class RecyclingResponseHandler extends HeldResponseHandler {

	protected static final String TAG = "RestClient";

	/**
	 * Runs the parsing of list responses off the main thread.
	 */
	public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

	/**
	 * This handler, for callbacks nested inside it (e.g. a retry button) that resend its request.
	 */
	protected final RecyclingResponseHandler handler = this;

	private Method mRequestMaker;
	private List<Object> mRequestArgs;

	public RecyclingResponseHandler(Method requestMaker, List<Object> requestArgs) {
		mRequestMaker = requestMaker;
		mRequestArgs = requestArgs;
	}

	public void setRequestMaker(Method requestMaker) {
		mRequestMaker = requestMaker;
	}

	public void setRequestArgs(List<Object> requestArgs) {
		mRequestArgs = requestArgs;
	}

	/**
	 * Invokes the request maker again with the same arguments, this handler going last as in
	 * APIRequest.execute().
	 */
	public void resendRequest() {
		List<Object> args = new ArrayList<Object>(mRequestArgs);
		args.add(this);
		try {
			mRequestMaker.invoke(null, args.toArray());
		} catch (Exception e) {
			Log.e(TAG, "Error while resending request: " + e);
		}
	}
}
