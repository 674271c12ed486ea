package co.quarevio.hometv.rest.response;

import co.quarevio.hometv.rest.xml.ErrorResponse;

import java.io.StringReader;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeBuilder;

/**
 * An XML response body, told apart by its root element: an "error" root is the server's error
 * document, anything else is data for the expected class.
 */
public class XMLResponse {

	private final String mBody;
	private final Class<?> mClazz;
	private ErrorResponse mError;

	public XMLResponse(String body, Class<?> clazz) {
		mBody = body;
		mClazz = clazz;
		try {
			if ("error".equals(NodeBuilder.read(new StringReader(body)).getName()))
				mError = new Persister().read(ErrorResponse.class, body);
		} catch (Exception e) {
			// not XML, or not an error document: left to the data parser
		}
	}

	public boolean isErrorResponse() {
		return mError != null;
	}

	/**
	 * Null unless this is an error document.
	 */
	public String getErrorMessage() {
		return mError == null ? null : mError.getMessage();
	}

	public String getData() {
		return mBody;
	}

	@Override
	public String toString() {
		return (isErrorResponse() ? "error" : mClazz.getSimpleName()) + ": " + mBody;
	}
}
