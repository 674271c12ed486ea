package co.quarevio.hometv.widget;

import android.view.View;
import android.widget.RelativeLayout;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.adapter.EPGRemindersAdapter;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.HeldResponseHandler;
import co.quarevio.hometv.rest.xml.Reminder;

/**
 * The reminder button of a reminder card: a click deletes the reminder on the server, then takes
 * it out of the reminder map and the panel.
 */
public class ReminderRemoveButton implements View.OnClickListener {

	private Reminder mReminder;
	private EPGRemindersAdapter mAdapter;

	public ReminderRemoveButton(RelativeLayout buttonLayout, Reminder reminder, EPGRemindersAdapter adapter) {
		mReminder = reminder;
		mAdapter = adapter;
		buttonLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SpectarRestClient.Reminder.delete(mReminder.id, AppData.sessionId, AppData.accessToken,
				new HeldResponseHandler() {
					@Override
					public void onSuccess(String content) {
						EPGData.reminderMap.remove(mReminder.programmeId);
						// Reminders from a later list refresh may not be linked to a programme.
						if (mReminder.programme != null) {
							mReminder.programme.reminder = null;
							mReminder.programme.hasReminder = false;
						}
						mAdapter.update();
					}
				});
	}
}
