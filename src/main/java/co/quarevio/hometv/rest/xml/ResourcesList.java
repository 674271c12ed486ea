package co.quarevio.hometv.rest.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The resources of one module of the identify answer:
 * {@code <user><resource><name>profile</name><value>URL</value></resource>...</user>}.
 */
@Root(strict = false)
public class ResourcesList {
	@ElementList(inline = true, required = false, entry = "resource")
	private List<Resource> resources;

	@Root(strict = false)
	public static class Resource {
		@Element
		public String name;

		@Element(required = false)
		public String value;
	}

	/**
	 * The first match wins; returns "" when no resource has that name.
	 */
	public String getValueByName(String name) {
		if (resources != null) {
			for (Resource res : resources) {
				if (name.equals(res.name))
					return res.value;
			}
		}
		return "";
	}
}
