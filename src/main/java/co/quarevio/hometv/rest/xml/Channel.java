/*
 * Holds one channel record that Simple fills from the server's XML fields, plus programme and
 * visibility state kept on the client. The constructor calls init, which creates an empty
 * programme list and a true show flag for every Day value and points todayProgrammes at the
 * current day's list. As a result programmesMap already has a key for each day before any
 * programme is added. The rating and the parental state come from forcePin and JustData flags, and
 * getParentState caches the rating-based state after the first lookup.
 */
package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.Utilities;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public final class Channel {
	@Element
	public long id;

	@Element
	public String name;

	@Element(required = false)
	public int number;

	@Element(required = false)
	public int favorite;

	@Element(required = false)
	public String description;

	@Element(required = false, name = "url")
	public String streamUrl;

	@Element(required = false, name = "img")
	public String logoUrl;

	@Element(required = false, name = "live_img")
	public String liveImageUrl;

	@Element(required = false, name = "share_url")
	public String shareUrl;

	@Element(required = false, name = "available")
	public int available;

	@Element(required = false, name = "rating")
	public String rating;

	@Element(required = false, name = "force_pin")
	public String forcePin;

	@Element(required = false, name = "display_aspect_height")
	public Integer displayAspectHeight;

	@Element(required = false, name = "display_aspect_width")
	public Integer displayAspectWidth;

	@Element(required = false, name = "epg_channel_id")
	public long epgChannelId;

	public boolean showPrevious = false;
	public LinkedHashMap<Day, SafeList<ProgrammeItem>> programmesMap = new LinkedHashMap<Day, SafeList<ProgrammeItem>>();
	public SafeList<ProgrammeItem> programmes = new SafeList<ProgrammeItem>();
	public LinkedHashMap<Day, Boolean> show = new LinkedHashMap<Day, Boolean>();
	public boolean hide = false;
	public SafeList<ProgrammeItem> todayProgrammes;

	private ParentState parentState = ParentState.UNKOWN;

	public Channel() {
		init(this);
	}

	public Float getAspectRatio() {
		if (displayAspectHeight != null && displayAspectWidth != null) {
			// Width is divided by height as floats, so 1920 and 1080 give about 1.78; 0 is
			// returned when either dimension is absent.
			return (float) displayAspectWidth / displayAspectHeight;
		}
		return 0f;
	}

	public boolean isAvailable() {
		// Only the exact value 1 counts as available; a missing element leaves the default 0.
		return available == 1;
	}

	public String getRating() {
        // Adult channels report the fixed rating "99+" in place of the server's rating.
        return isAdult() ? "99+" : rating;
    }

    public boolean isAdult() {
        // True only when adult content is not enabled and force_pin is exactly "1".
        return !JustData.isAdultEnable() && forcePin != null && "1".equals(forcePin);
    }

    public ProgrammeItem getProgramme(Day day, String programmeId) {
        // Relies on init having filled a list for every day; the first item whose id equals
        // programmeId is returned.
        for (ProgrammeItem item : programmesMap.get(day)) {
            if (item.id.equals(programmeId)) {
                return item;
            }
        }
        return null;
    }

    public static void init(Channel channel) {
		LinkedHashMap<Day, SafeList<ProgrammeItem>> programmesMap = channel.programmesMap;
        final Day TODAY = Utilities.getTodaysDay();
        for (Day day : Day.values()) {
            SafeList<ProgrammeItem> dayProgrammes = new SafeList<ProgrammeItem>();
            programmesMap.put(day, dayProgrammes);
            channel.show.put(day, true);
            if (day.equals(TODAY)) {
                // todayProgrammes refers to the same list object stored in the map, so additions
                // through either reference show in both.
                channel.todayProgrammes = dayProgrammes;
            }
        }
	}

	public ParentState getParentState() {
		ParentState currentState;
		// An entered PIN overrides the rating on every call and is never stored in parentState.
		if (JustData.isPinEntered()) {
			return ParentState.VISIBLE;
		} else {
			if (parentState != ParentState.UNKOWN) {
				currentState = parentState;
			} else {
				// Computed once from getRating and reused on later calls while no PIN is entered.
				parentState = Utilities.getStateForRating(getRating());
				currentState = parentState;
			}
		}
		return currentState;
	}

}
