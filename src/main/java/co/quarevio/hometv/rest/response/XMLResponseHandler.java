package co.quarevio.hometv.rest.response;

import android.util.Log;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Turns an XML body into one object of class T. A 2xx answer ends in onSuccessWithData, in
 * onSuccessWithError with the server's message, or in onFailure when the body is empty or does not
 * parse. An HTTP error whose body carries the server's message calls onSuccessWithError with the
 * status first; onFailure follows for every HTTP or network error.
 */
public abstract class XMLResponseHandler<T> extends RecyclingResponseHandler {

	private Class<T> mResponseClazz;
	private Serializer mXMLDeserializer = new Persister();

	public abstract void onSuccessWithData(T responseData);

	public abstract void onSuccessWithError(String errorMessage, int statusCode);

	@Override
	public abstract void onFailure(Throwable error, String content);

	public XMLResponseHandler(Class<T> clazz) {
		super(null, null);
		mResponseClazz = clazz;
	}

	/**
	 * True when the body holds no error message from the server.
	 */
	public boolean failureHasNoMessage(String content) {
		return content == null || content.length() == 0 || !new XMLResponse(content, mResponseClazz).isErrorResponse();
	}

	private void reportFailure(String message) {
		Log.e(TAG, message);
		onFailure(new Throwable(message), message);
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		if (content == null || content.length() == 0) {
			reportFailure("Response is empty!");
			return;
		}
		XMLResponse xmlResponse = new XMLResponse(content, mResponseClazz);
		if (xmlResponse.isErrorResponse()) {
			onSuccessWithError(xmlResponse.getErrorMessage(), statusCode);
			return;
		}
		T data;
		try {
			data = mXMLDeserializer.read(mResponseClazz, xmlResponse.getData());
		} catch (Exception e) {
			reportFailure("Error deserializating XML response: " + e);
			return;
		}
		onSuccessWithData(data);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
		if (!failureHasNoMessage(content))
			onSuccessWithError(new XMLResponse(content, mResponseClazz).getErrorMessage(), statusCode);
		super.onFailure(statusCode, headers, error, content);
	}
}
