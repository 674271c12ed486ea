package co.quarevio.hometv.rest.response;

import java.util.List;

/**
 * A response document holding a list of entries. The list is null when the document has none.
 */
public interface Response<T> {
	List<T> getData();
}
