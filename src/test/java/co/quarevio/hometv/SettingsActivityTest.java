package co.quarevio.hometv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.davor.settings.MainActivity;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.ServerTestBase;
import co.quarevio.hometv.rest.xml.Channel;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen against the API server stand-in, as the logged-in user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTestBase {

	/** The stand-in's user (stubs/server/data/user.properties), as the server keeps it. */
	private Properties serverUser() {
		// getField hands back the server's own Properties object, so setProperty calls on it
		// change what the server answers.
		return ReflectionHelpers.getField(server, "user");
	}

	/** Logs in, waits for the profile and the English texts, and opens settings from the home screen's top menu. */
	private MainActivity openSettings() throws Exception {
		loggedIn();
		// Both conditions are awaited: the stored expiration date shows the profile was read, and
		// the English title shows the texts are loaded, so label checks do not race the download.
		until("the profile and texts are loaded", () -> App.getStorage().readString("subscriptionExpirationDate", null) != null
				&& "Settings".equals(L10N.getTarget("settings/lbl_title", null)));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.menu_user_btn).performClick();
		return next(MainActivity.class);
	}

	private static String text(MainActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void openedFromTheTopMenuShowsTheProfile() throws Exception {
		MainActivity settings = openSettings();

		assertTrue(settings.findViewById(R.id.menu_user_btn).isSelected());
		// Only the end of each row is checked, because every row starts with its localized label
		// and ": ".
		assertTrue(text(settings, R.id.settings_name).endsWith(": Ana"));
		assertTrue(text(settings, R.id.settings_surname).endsWith(": Horvat"));
		assertTrue(text(settings, R.id.settings_email).endsWith(": ana.horvat@example.com"));
		assertTrue(text(settings, R.id.settings_username).endsWith(": demo"));
		assertTrue(text(settings, R.id.settings_subscriber_id).endsWith(": " + SUBSCRIBER));
		assertTrue(text(settings, R.id.settings_expiration).endsWith(": 2030-12-31"));
		assertTrue(text(settings, R.id.settings_devices).endsWith(": 1 / 3"));
		assertTrue(text(settings, R.id.settings_rating).endsWith(": 12"));
	}

	@Test
	public void mobileNetworkPlaybackTurnedOnIsStoredSentAndPlays() throws Exception {
		// The server value is set before the screen opens, so the checkbox starts unchecked from
		// the profile.
		serverUser().setProperty("use_mobile_networks", "0");
		MainActivity settings = openSettings();
		CheckBox data3g = (CheckBox) settings.findViewById(R.id.settings_data3g);
		assertFalse(data3g.isChecked());

		// One click must both store data3g locally at once and send use_mobile_networks 1 to the
		// server, which arrives asynchronously and is polled for.
		data3g.performClick();
		assertTrue(App.getStorage().readBoolean("data3g", false));
		until("sent to the server", () -> "1".equals(serverUser().getProperty("use_mobile_networks")));

		Channel channel = new Channel();
		channel.id = channel.epgChannelId = 1;
		channel.available = 1;
		channel.streamUrl = server.streamUrls().get(0);
		channel.logoUrl = server.baseUrl() + "uploads/logo";
		EPGData.channelMap = EPGData.recommendedChannelsMap = new ChannelMap(Arrays.asList(channel));
		co.quarevio.hometv.activity.MainActivity.setStreamUrl(channel.streamUrl, channel.id, channel.logoUrl, channel.getAspectRatio());
		// With the network switched to mobile, no popup and exactly one view in video_frame show
		// that playback started under the stored setting.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		co.quarevio.hometv.activity.MainActivity player = Robolectric.buildActivity(co.quarevio.hometv.activity.MainActivity.class).setup().get();
		assertNull(player.getActivePopup());
		assertEquals(1, ((ViewGroup) player.findViewById(R.id.video_frame)).getChildCount());
	}

	@Test
	public void mobileNetworkPlaybackCannotBeChangedWhenReadOnly() throws Exception {
		// A read-only flag of 1 disables the checkbox whatever its value.
		serverUser().setProperty("use_mobile_networks_read_only", "1");
		MainActivity settings = openSettings();

		assertFalse(settings.findViewById(R.id.settings_data3g).isEnabled());
	}

	@Test
	public void anotherLanguageSwitchesTheLabelsAndIsSent() throws Exception {
		MainActivity settings = openSettings();
		assertEquals("Settings", text(settings, R.id.menu_caption));

		RadioGroup languages = (RadioGroup) settings.findViewById(R.id.settings_languages);
		// Options are found by their shown text, the language code hr, not by id.
		for (int i = 0; i < languages.getChildCount(); i++) {
			RadioButton option = (RadioButton) languages.getChildAt(i);
			if (option.getText().toString().equals("hr"))
				option.performClick();
		}
		// The caption and the logout label change at once without reopening the screen, and the
		// choice is stored under app-lang before the server copy is awaited.
		assertEquals("Postavke", text(settings, R.id.menu_caption));
		assertEquals("Odjava", text(settings, R.id.settings_logout));
		assertEquals("hr", App.getStorage().readString("app-lang", null));
		until("sent to the server", () -> "hr".equals(serverUser().getProperty("application_language")));
	}

	@Test
	public void logoutEndsTheSessionAndOpensTheLoginForm() throws Exception {
		MainActivity settings = openSettings();
		// This is the server's live token map; exactly one entry means this test's login is the
		// only session.
		Map<String, String> serverSessions = ReflectionHelpers.getField(server, "tokens");
		assertEquals(1, serverSessions.size());

		settings.findViewById(R.id.settings_logout).performClick();
		// Logout clears the stored session id and finishes settings at once, while the server's
		// session ends later, which is why until polls for it.
		assertNull(App.getStorage().readString("AppData::sessionId", null));
		assertTrue(settings.isFinishing());
		next(LoginActivity.class);
		until("the session is ended on the server", serverSessions::isEmpty);
	}
}
