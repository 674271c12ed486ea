/*
 * Periodically fetches the user's reminder list over REST and replaces the shared EPG reminder
 * map. It then copies each channel's logo URL onto the matching reminders from the loaded channel
 * map. The base service calls run and schedules repeats using getRepeatDelay.
 */
package co.quarevio.hometv;

import android.util.Log;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.ReminderMap;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.XMLListResponseHandler;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.rest.xml.ReminderList;
import co.quarevio.hometv.service.BackgroundService;

import java.util.List;

public class ReminderListUpdater extends BackgroundService {
	private static final int REPEAT_DELAY_DEFAULT = 15; // 15 minutes
	/**
	 * Read once when the class loads, so a changed stored interval takes effect only in a new
	 * process.
	 */
	private static final int REPEAT_DELAY = App.getStorage()
			.readInteger("reminder-list-refresh-interval", REPEAT_DELAY_DEFAULT);

	/* *********** *
	 *  Overrides  *
	 * *********** */
	
	@Override
	protected long getRepeatDelay() {
		// Converts minutes to milliseconds: the default 15 gives 15 * 60 * 1000 = 900000.
		return REPEAT_DELAY * 60 * 1000; // in minutes
	}

	@Override
	protected void run(boolean onCreate) {
		// The run at service creation sends no request; the list is fetched only on repeats.
		if (! onCreate) {
			
SpectarRestClient.Reminder
	.action("list")
	.withParams(0, AppData.sessionId, AppData.accessToken)
	.withHandler(
		new XMLListResponseHandler<Reminder>(ReminderList.class) {
			@Override
			public void onFailure(
					Throwable error, String content
				){
			}

			@Override
			public void onSuccessWithData(List<Reminder> data) {
				if (data.size() <= 0){
					Log.d("RestClient", "Zero reminders obtained!");
				}
				else {
					Log.d("RestClient", "List of " + data.size() + " remainders obtained");
				}
				/*
				 *  Keep the obtained data
				 */
				EPGData.reminderMap= new ReminderMap(data);
				
				// Reminders without a channel id, or whose channel is not in the map, get no logo
				// URL here; with no channel map loaded the whole step is skipped.
				if (EPGData.channelMap != null) {
					// ReminderList does not contain logo url directly,  
					// so we have to set these url(s) manually
					for (Reminder r : EPGData.reminderMap.values()) {
						if (r.channelId != null) {
							if (EPGData.channelMap.get(r.channelId) != null) {
								r.channelLogoUrl = EPGData.channelMap.get(r.channelId).logoUrl;
							}
						}
					}
				}
			}
			
			@Override
			public void onSuccessWithError(String errMsg){
				Log.d("", "");
			}
		} ) 
	.execute() ;
			
		}
	}
	
}
