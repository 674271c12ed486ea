/*
 * Reads only the message from the server's error document.
 */
package co.quarevio.hometv.rest.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The server's error document: {@code <error><code>N</code><message>...</message></error>}.
 */
@Root(name = "error", strict = false)
public class ErrorResponse {
	/**
	 * Null when the document has no message element.
	 */
	@Element(required = false)
	private String message;

	public String getMessage() {
		return message;
	}
}
