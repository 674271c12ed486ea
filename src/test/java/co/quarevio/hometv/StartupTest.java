/*
 * Drives the app's start-up through Robolectric activities against the local server that
 * ServerTestBase provides, and checks the AppData fields, stored values, popups and started
 * services that follow. Each test begins from startToLogin or loggedIn. The last test also calls
 * restartProcess and builds ProxyActivity, to see which activity a saved or missing session leads
 * to.
 */
package co.quarevio.hometv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.activity.ProxyActivity;
import co.quarevio.hometv.activity.RememberMeActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.rest.ServerTestBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start-up against the API server stand-in: identification, login and the saved session.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends ServerTestBase {

	@Test
	public void firstStartIdentifiesAndShowsTheSubscriberId() throws Exception {
		LoginActivity login = startToLogin();

		EditText subscriber = (EditText) login.findViewById(R.id.subscriber_id);
		// Before any login the field already holds SUBSCRIBER and is disabled, so the subscriber
		// ID comes from identification and cannot be typed.
		assertEquals(SUBSCRIBER, subscriber.getText().toString());
		assertFalse(subscriber.isEnabled());
		assertNotNull(AppData.dbUrl);

		// the server's texts in the stored language (English by default), before any login
		login.findViewById(R.id.btn_login).performClick();
		// The popup text is compared literally, so this check holds only while the stored language
		// is English.
		assertEquals("Please enter your profile", popupMessage(login));
	}

	@Test
	public void logInStoresTheSessionAndStartsTheServices() throws Exception {
		loggedIn();

		assertNotNull(AppData.accessToken);
		assertEquals("1001", AppData.profileId);
		// The list is compared in order, so starting the same services in a different order fails
		// this test.
		assertEquals(List.of(".epg.EPGService", ".cache.SpectarDataService", ".UserDataUpdater", ".ReminderListUpdater"),
				startedServices());
		// The expiration date is not read at once but waited for through until, since the profile
		// is stored after the login returns.
		until("the profile is stored", () -> "2030-12-31".equals(App.getStorage().readString("subscriptionExpirationDate", null)));
	}

	@Test
	public void loginWithoutConnectionShowsTheNoInternetError() throws Exception {
		LoginActivity login = startToLogin();
		// With the server stopped and the network set to -1 there is no connection; the expected
		// text comes from L10N with an empty default, so it must match the localised no-internet
		// message.
		server.stop();
		setNetwork(-1);

		logIn(login, PASSWORD, false);
		until("the no-internet error is shown", () -> L10N.getTarget("messages/lbl_error_no_internet_connection", "")
				.equals(popupMessage(login)));
	}

	@Test
	public void nextStartRestoresTheSessionOrLogsInAgain() throws Exception {
		logIn(startToLogin(), PASSWORD, true);
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
		// The ID is kept to tell a restored session, which has the same ID, from a new login,
		// which has a different one.
		String session = AppData.sessionId;
		startedServices();

		// next start with the saved session: Home without identification or login
		restartProcess();
		Robolectric.buildActivity(ProxyActivity.class).setup();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(session, AppData.sessionId);
		// Four services, the same number as after a fresh login, show that a restored session
		// starts the same set.
		assertEquals(4, startedServices().size());

		// the saved session is gone, "remember me" was ticked: logged in again without the form
		App.getStorage().remove("AppData::sessionToken");
		restartProcess();
		Robolectric.buildActivity(ProxyActivity.class).setup();
		next(LoginActivity.class);
		next(RememberMeActivity.class);
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
		// A different session ID together with a stored token shows that RememberMeActivity logged
		// in again rather than restoring the old session.
		assertTrue(!session.equals(AppData.sessionId) && AppData.sessionToken != null);
	}
}
