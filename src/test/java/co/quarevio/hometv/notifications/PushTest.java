/*
 * Robolectric tests of push notifications as the app handles them: registration started from
 * HomeActivity, and reminder pushes delivered as broadcasts. Before each test, PushNotifications'
 * static instance and attempt counter are reset, and a channel map holding only channel 7 is
 * installed, so that a push naming channel "7" resolves to a known channel. push() builds the
 * receive intent and idles so the broadcast is handled before the test asserts. A reminder then
 * takes one of two paths: with a current activity it shows a popup there, and with none it posts a
 * system notification.
 */
package co.quarevio.hometv.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.activity.ProxyActivity;
import co.quarevio.hometv.activity.UiTest;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.R;
import co.quarevio.notifications.PushNotifications;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push registration on the home screen and reminder pushes, as the app meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends UiTest {

	private Channel channel;

	@Before
	public void setUpChannels() {
		newProcess();
		// The one channel the maps hold, with id 7; pushes with "chid" "7" point at it.
		channel = channel(7, "", null);
		// Both maps are the same object, so a lookup through either one finds channel 7.
		EPGData.channelMap = EPGData.recommendedChannelsMap = new ChannelMap(Arrays.asList(channel));
	}

	/** A new process: PushNotifications keeps its instance and attempt counter statically. */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(PushNotifications.class, "self", null);
		ReflectionHelpers.setStaticField(PushNotifications.class, "retryCounter", 0);
	}

	private void push(String channelId, String body) {
		// The action matches the one the GCM stub's getMessageType() checks, and with no
		// "message_type" extra it reports a plain "gcm" message. "st" and "et" are sent empty.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", PushNotifications.SENDER_ID)
				.putExtra("chid", channelId).putExtra("pid", "p7").putExtra("body", body).putExtra("st", "").putExtra("et", "");
		app.sendBroadcast(push);
		idle(100);
	}

	@Test
	public void registersOnceForTheAppVersion() throws Exception {
		Intent home = new Intent(app, HomeActivity.class).putExtra("setup-push-notifications", true);
		start(HomeActivity.class, home);
		// the version is stored after the id, on the registration's own thread
		waitFor(() -> App.getStorage().readString("gcm_registered_version", null) != null);
		String registration = App.getStorage().readString("gcm_registration_id", null);
		assertNotNull(registration);
		assertEquals(App.getVersion(), App.getStorage().readString("gcm_registered_version", null));

		// The GCM stub's register() appends a random UUID, so a second registration in the new
		// process would change the stored id and fail the assertion below.
		newProcess();
		start(HomeActivity.class, home);
		// A fixed idle rather than a wait, because nothing should happen: it gives a wrongly
		// repeated registration time to show.
		idle(500);
		assertEquals(registration, App.getStorage().readString("gcm_registration_id", null));
	}

	@Test
	public void reminderOnAScreenAsksAndWatchOpensThePlayer() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		push("7", "Film starts soon");

		assertEquals("Film starts soon", popupMessage(home));
		// The popup's OK button must start MainActivity with channel 7's stream URL and make it
		// the current channel.
		home.getActivePopup().findViewById(R.id.popup_ok).performClick();
		Intent player = nextStarted();
		assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(channel.streamUrl, player.getStringExtra("stream-url"));
		assertEquals(channel.id, MainActivity.getChannelId());
	}

	@Test
	public void reminderWithNoScreenPostsANotificationThatOpensTheApp() throws Exception {
		// No activity is current, which sends the reminder down the notification path instead of a
		// popup.
		assertNull(App.getCurrentActivity());
		push("7", "Film starts soon");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Film starts soon", shadowOf(notification).getContentText().toString());
		notification.contentIntent.send();
		assertEquals(ProxyActivity.class.getName(), nextStarted().getComponent().getClassName());

		// a second reminder, for another channel, keeps its own channel
		push("8", "News starts soon");
		Set<Long> channels = new HashSet<>();
		for (Notification posted : shadowOf(manager).getAllNotifications())
			channels.add(shadowOf(posted.contentIntent).getSavedIntent().getLongExtra("channelId", 0));
		assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), channels);
	}
}
