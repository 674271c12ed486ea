package co.quarevio.hometv.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.DefaultedHttpContext;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * loopj 1.4.4 runs all the requests of a client on one HttpContext, where HttpClient keeps the
 * connection of the request under way: on a busy machine a request can read another's connection,
 * already released, and fail with "Adapter is detached". Each request here gets a context of its
 * own over the shared one, so that a test's result does not rest on the machine's load.
 */
@Implements(AsyncHttpClient.class)
public class ShadowAsyncHttpClient {
	@RealObject
	private AsyncHttpClient realClient;

	@Implementation
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		return reflector(Sender.class, realClient).sendRequest(client, new DefaultedHttpContext(new BasicHttpContext(), httpContext),
				uriRequest, contentType, responseHandler, context);
	}

	@ForType(AsyncHttpClient.class)
	interface Sender {
		@Direct
		RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context);
	}
}
