package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.rest.response.Response;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <response><channel>...</channel>...</response>}; the list stays null when there is no
 * channel.
 */
@Root(name = "response", strict = false)
public class ChannelList implements Response<Channel> {
	@ElementList(inline = true, required = false, entry = "channel")
	private List<Channel> channels;

	@Override
	public List<Channel> getData() {
		return channels;
	}
}
