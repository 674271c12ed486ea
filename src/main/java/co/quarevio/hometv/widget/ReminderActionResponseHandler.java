/*
 * Builds the HTTP response handler for a reminder button's request, picked by the action string:
 * "setting" gets an XML list handler that reads the new reminder, and any other action gets a
 * plain handler that undoes the link. On success both keep three places in step: the programme's
 * reminder and hasReminder fields, the shared EPGData.reminderMap keyed by the programme's dbId,
 * and the button's active state. The programme is read from the button once, when get is called.
 */
package co.quarevio.hometv.widget;

import android.util.Log;

import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.response.HeldResponseHandler;
import co.quarevio.hometv.rest.response.XMLListResponseHandler;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.rest.xml.ReminderList;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

/**
 * Handlers of the reminder button's requests. "setting" reads the created reminder, the answer's only
 * entry, and links it to the programme; "removing" unlinks it. Either way the reminder map and the
 * button's light follow.
 */
public class ReminderActionResponseHandler {

	private static final String TAG = "Reminder";

	public static AsyncHttpResponseHandler get(final ReminderButton button, final String action) {
		final ProgrammeItem programme = button.getProgramme();
		// A null action or any other string falls through to the removing handler;
		// "setting".equals does not throw on null.
		if ("setting".equals(action)) {
			return new XMLListResponseHandler<Reminder>(ReminderList.class) {
				@Override
				public void onSuccessWithData(List<Reminder> data) {
					Reminder reminder = data.get(0);
					// Links run both ways before filing: the reminder points at the programme and
					// its channel logo, and the programme at the reminder.
					reminder.programme = programme;
					reminder.channelLogoUrl = programme.channel.logoUrl;
					programme.reminder = reminder;
					programme.hasReminder = true;
					EPGData.reminderMap.put(programme.dbId, reminder);
					button.setActive(true);
				}

				@Override
				public void onSuccessWithError(String errorMessage) {
					// Errors are only logged, so the programme, the map and the button keep their
					// previous state.
					Log.e(TAG, action + ": " + errorMessage);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Log.e(TAG, action + ": " + content);
				}
			};
		}
		// This handler overrides only onSuccess; the map entry goes first, then the programme's
		// fields, then the button's light.
		return new HeldResponseHandler() {
			@Override
			public void onSuccess(String content) {
				EPGData.reminderMap.remove(programme.dbId);
				programme.reminder = null;
				programme.hasReminder = false;
				button.setActive(false);
			}
		};
	}
}
