/*
 * Builds the list of channel rows for the recommended channels, one MyListItem per available,
 * non-hidden channel, using each channel's first programme for times, title and progress. The list
 * is built synchronously in the constructor, and the observer given there is notified at the end
 * of that build. getRealItems later hands the same list to a new observer.
 */
package co.quarevio.hometv.davor;

import android.content.Context;

import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Random;

public class Item {

	private Random r = new Random();
	private ArrayList items;
	private boolean collectingData = false;
	private boolean dataRequested = false;
	private Context mContext;
	private DataObserver observer;

	public Item(Context context, DataObserver observer) {
		this.mContext = context;
		items = new ArrayList();
		this.observer = observer;
		
		// With no recommended map the list stays empty and no observer is notified during
		// construction.
		if(EPGData.recommendedChannelsMap != null) {
			collectingData = true;
			populateData(EPGData.recommendedChannelsMap, true);
		}
	}

	private void populateData(ChannelMap channelsMap, boolean useTodayProgrammes) {
		
		Channel[] channels = channelsMap.toArray();
		for (Channel ch : channels) {
			if (!ch.isAvailable()) {
				continue;
			}
			
			String streamUrlRepaired = "";
			// Hidden checks and the lock check sit in try blocks, so a missing programme throws
			// there, is caught, and the channel is still listed.
			ProgrammeItem pi = Utilities.getFirstProgrammeItem(ch.programmes);
			
			try {
				if (ch.getParentState() == ParentState.HIDDEN) { continue; }
				if (pi.getParentState() == ParentState.HIDDEN) { continue; }
			} catch(Exception e) {
			}
			if(ch.streamUrl != null) {
				// Removes every whitespace character from the stream URL; a null URL leaves an
				// empty string.
				streamUrlRepaired = ch.streamUrl.replaceAll("\\s*", "");
			}
			MyListItem mli = new MyListItem();
			mli.icon = ch.logoUrl + "/tasks/thumbnail_h/height/"+Utilities.getListLogoSize();
			mli.channelName = ch.name;
			mli.streamUrl = streamUrlRepaired;
			mli.channelId = ch.id;
			mli.aspectRatio = ch.getAspectRatio();
			mli.channelRating = ch.getRating();
			UrlImageViewHelper.loadUrlDrawable(mContext, mli.icon);
			// The rating test runs first; if it is not LOCKED and pi is null, the exception sets
			// hide to false.
			try {
				mli.hide = Utilities.getStateForRating(ch.getRating()) == ParentState.LOCKED
						|| pi.getParentState() == ParentState.LOCKED;
			} catch (Exception e) {
				mli.hide = false;
			}
			// Channels without a programme get placeholder times and title and zero progress.
			if(pi == null) {
				mli.end = "--:--";
				mli.start = "--:--";
				mli.title = "(nepoznato)";
				mli.weight = 0;							
			}else {
				mli.start = Utilities.getLocalTime(pi.start, "HH:mm");
				mli.end = Utilities.getLocalTime(pi.stop, "HH:mm");
				mli.title = pi.title;				
				mli.weight = pi.progress;
				mli.rating = pi.ageRating;
			}
			items.add(mli);
		}
		// Reset after the loop; if populateData throws before here, collectingData stays true and
		// getRealItems only sets dataRequested.
		collectingData = false;
		if(observer != null) {
			observer.onDataObtained(items);
		}
	}

	/**
	 * Replaces the stored observer; because construction finishes the build, the usual path
	 * delivers the current list immediately.
	 */
	public void getRealItems(DataObserver observer) {
		this.observer = observer;
		if (collectingData) {
			dataRequested = true;
		} else {
			observer.onDataObtained(items);
		}
	}

	public void setObserver(DataObserver observer) {
		this.observer = observer;
	}

	public interface DataObserver {
		public void onDataObtained(Object data);
	}

	public ArrayList getItems() {
		return items;
	}

	public int getNumberOfItems() {
		return items.size();
	}
}
