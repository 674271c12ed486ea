/*
 * Turns a raw XML response body into a typed list and routes it to one of three abstract
 * callbacks: onSuccessWithData for a parsed list, onSuccessWithError when the body is a server
 * error, and onFailure for empty or unparseable bodies. Both onSuccess overrides hand the body to
 * an AsyncTask on RecyclingResponseHandler.executor. Its doInBackground wraps the body in an
 * XMLResponse, checks for an error, then deserializes the payload with Simple's Persister into the
 * Response class given at construction. It returns a short status string, and onPostExecute, which
 * AsyncTask runs on the main thread, calls the matching callback for that string.
 */
package co.quarevio.hometv.rest.response;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class XMLListResponseHandler<T> extends RecyclingResponseHandler {

	protected static final String TAG = "RestClient";
	/**
	 * Type the payload is deserialized into; its getData supplies the list handed to
	 * onSuccessWithData.
	 */
	private Class<? extends Response<T>> mResponseClazz;
	/**
	 * One Persister serves every read on this handler, including reads run on the executor's
	 * thread.
	 */
	private Serializer mXMLDeserializer = new Persister();

	public abstract void onSuccessWithData(List<T> responseData);

	public abstract void onSuccessWithError(String errorMessage);

	@Override
	public abstract void onFailure(Throwable error, String content);

	public XMLListResponseHandler(Class<?> clazz) {
		// This form passes no request method or arguments to the superclass.
		super(null, null);
		mResponseClazz = (Class<? extends Response<T>>) clazz;
	}

	public XMLListResponseHandler(Method requestMaker, List<Object> requestArgs, Class<?> clazz) {
		super(requestMaker, requestArgs);
		mResponseClazz = (Class<? extends Response<T>>) clazz;
	}

	/**
	 * Logs the message and passes it to onFailure twice, once wrapped in a new Throwable and once
	 * as the content string.
	 */
	private void reportFailure(String message) {
		Log.e(TAG, message);
		onFailure(new Throwable(message), message);
	}

	// Synchronous variant of the parsing done by the async tasks below
	private void handleResponse(String response) {
		if (response != null && response.length() > 0) {
			final XMLResponse xmlResponse = new XMLResponse(response, mResponseClazz);
			if (xmlResponse.isErrorResponse()) {
					Log.d("Error testing", "XML response" + xmlResponse.toString());
				onSuccessWithError(xmlResponse.getErrorMessage());
			} else {
				Response<T> responseContainer;
				try {
					responseContainer = mXMLDeserializer.read(
							mResponseClazz, xmlResponse.getData());
				} catch (Exception e) {
					reportFailure("Error deserializating XML response: " + e);
					return;
				}
				// A null container and a null list both fall through to the same empty-response
				// failure.
				if (responseContainer != null) {
					List<T> responseData = responseContainer.getData();
					if (responseData != null) {
						onSuccessWithData(responseData);
						return;
					}
				}
				reportFailure("Response is empty!");
			}
		} else {
			reportFailure("Response is empty");
		}
	}

	@Override
	public void onSuccess(String content) {

		Log.d("TestingAsync","preasync");
		// Parsing runs off the caller's thread; the anonymous task's fields carry results from
		// doInBackground to onPostExecute.
		new AsyncTask<String, String, String>(){

			List<T> responseData;
			String response;
			Exception ex;
			XMLResponse xmlResponse;

		    @Override
		    protected String doInBackground(String... params) {
		    	String result;
		    	response = params[0];
				// A null or zero-length body skips parsing and yields the status
				// "responseIsEmpty".
				if (response != null && response.length() > 0) {
					xmlResponse = new XMLResponse(response, mResponseClazz);
					if (xmlResponse.isErrorResponse()) {
						result = "successWithError";
					} else {
						Response<T> responseContainer;
						try {
							responseContainer = mXMLDeserializer.read(
									mResponseClazz, xmlResponse.getData());
						} catch (Exception e) {
							result = "errorDeserialize";
							ex = e;
							// Returns early with the exception kept in ex, so onPostExecute can
							// append it to the failure message.
							return result;
						}
						if (responseContainer != null) {
							responseData = responseContainer.getData();
							if (responseData != null) {
								// null is the success signal; every other outcome is a named
								// status string.
								result = null;
							}else{
								result = "responseIsEmpty";
							}
						}else{
							result = "responseIsEmpty";
						}
					}
				} else {
					result = "responseIsEmpty";
				}
				return result;
			}

	        @Override
	        protected void onPostExecute(String result) {
	              Log.d("TestingAsync","on post");

	            	// Each status leads to one callback; for example "successWithError" reads the
	            	// message from the XMLResponse that doInBackground kept.
	            	if (result == null) {
	        			onSuccessWithData(responseData);
	    				return;
	    			}else if("responseIsEmpty".equals(result)){
	    				reportFailure("Response is empty!");
	    			}else if("successWithError".equals(result)){
	    				onSuccessWithError(xmlResponse.getErrorMessage());
	    			}else if("errorDeserialize".equals(result)){
	    				reportFailure("Error deserializating XML response: " + ex);
	    			}

	        }

		}.executeOnExecutor(RecyclingResponseHandler.executor, content);
	}

	@Override
	public void onSuccess(int statusCode, String content) {

		Log.d("TestingAsync","preasync");
		// Same parsing and dispatch as onSuccess(String); the status code is not consulted.
		new AsyncTask<String, String, String>(){

			List<T> responseData;
			String response;
			Exception ex;
			XMLResponse xmlResponse;

		    @Override
		    protected String doInBackground(String... params) {
		    	String result;
		    	response = params[0];
				if (response != null && response.length() > 0) {
					xmlResponse = new XMLResponse(response, mResponseClazz);
					if (xmlResponse.isErrorResponse()) {
						result = "successWithError";
					} else {
						Response<T> responseContainer;
						try {
							responseContainer = mXMLDeserializer.read(
									mResponseClazz, xmlResponse.getData());
						} catch (Exception e) {
							result = "errorDeserialize";
							ex = e;
							return result;
						}
						if (responseContainer != null) {
							responseData = responseContainer.getData();
							if (responseData != null) {
								result = null;
							}else{
								result = "responseIsEmpty";
							}
						}else{
							result = "responseIsEmpty";
						}
					}
				} else {
					result = "responseIsEmpty";
				}
				return result;
			}

	        @Override
	        protected void onPostExecute(String result) {
	              Log.d("TestingAsync","on post");

	            	if (result == null) {
	        			onSuccessWithData(responseData);
	    				return;
	    			}else if("responseIsEmpty".equals(result)){
	    				reportFailure("Response is empty!");
	    			}else if("successWithError".equals(result)){
	    				onSuccessWithError(xmlResponse.getErrorMessage());
	    			}else if("errorDeserialize".equals(result)){
	    				reportFailure("Error deserializating XML response: " + ex);
	    			}

	        }

		}.executeOnExecutor(RecyclingResponseHandler.executor, content);
	}
}
