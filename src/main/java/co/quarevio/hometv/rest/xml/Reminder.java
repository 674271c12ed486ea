package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.model.ProgrammeItem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A reminder set on a programme. Times are epoch seconds.
 */
@Root(strict = false)
public class Reminder {
	/**
	 * The reminder's own id, used to delete it.
	 */
	@Element
	public long id;

	/**
	 * The programme's database id (epg_program.id), the key of the reminder map.
	 */
	@Element(name = "programe_id")
	public Long programmeId;

	/**
	 * Long, like the keys of the channel map.
	 */
	@Element(name = "channel_id", required = false)
	public Long channelId;

	@Element
	public long start;

	@Element(required = false)
	public String title;

	@Element(required = false)
	public String description;

	@Element(required = false)
	public String category;

	@Element(name = "img")
	public String coverImageUrl;

	/**
	 * Filled on the client from the channel list.
	 */
	public String channelLogoUrl;

	/**
	 * The programme this reminder is linked to once the EPG is loaded.
	 */
	public ProgrammeItem programme;
}
