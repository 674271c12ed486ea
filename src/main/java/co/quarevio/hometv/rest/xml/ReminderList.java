package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.rest.response.Response;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <response><reminder>...</reminder>...</response>}; the list stays null when there is no
 * reminder.
 */
@Root(name = "response", strict = false)
public class ReminderList implements Response<Reminder> {
	@ElementList(inline = true, required = false, entry = "reminder")
	private List<Reminder> reminders;

	@Override
	public List<Reminder> getData() {
		return reminders;
	}
}
