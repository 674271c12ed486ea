/*
 * Drives LoginActivity against a local ApiServer whose address is handed over in the
 * "hometv.api.url" system property before the screen starts. The first test fills the form one
 * field at a time and expects an error for each empty field in a fixed order: profile, password,
 * subscriber ID. It then expects a refusal from the server and finally a start of Home. The second
 * test stops the server while a login is in flight, cancels the retry popup, and checks that the
 * form still works once a server is back on the same port. Network replies only arrive while
 * waitFor runs the main looper.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.application.Starter;
import co.quarevio.hometv.server.ApiServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends UiTest {

	/**
	 * Field checks answer at once, with no network, so a popup must be showing straight after the
	 * click; without one, getActivePopup() returns null and this throws.
	 */
	private static String errorAfterLogin(LoginActivity login) {
		login.findViewById(R.id.btn_login).performClick();
		String message = popupMessage(login);
		login.getActivePopup().findViewById(R.id.popup_ok).performClick();
		return message;
	}

	@Test
	public void eachEmptyFieldGivesItsErrorAndAGoodLoginOpensHome() throws Exception {
		// Port 0 lets the server take any free port; baseUrl() then gives the address it actually
		// got.
		ApiServer server = ApiServer.start(0);
		System.setProperty("hometv.api.url", server.baseUrl());
		Starter.setupWebImageHelper();
		// The session ID is static and could be left over from an earlier test.
		AppData.sessionId = null;
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));

		// The expected text comes from the same L10N lookup the screen uses, so the test holds
		// whatever the translation table contains.
		assertEquals(L10N.getTarget("messages/lbl_error_login_username_empty", "Niste upisali profil"), errorAfterLogin(login));
		((EditText) login.findViewById(R.id.username)).setText("demo");
		assertEquals(L10N.getTarget("messages/lbl_error_login_password_empty", "Molimo upisali lozinku"), errorAfterLogin(login));
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		assertEquals(L10N.getTarget("messages/lbl_error_login_subscriber_id_empty", "Niste upisali korisničko ime!"),
				errorAfterLogin(login));
		((EditText) login.findViewById(R.id.subscriber_id)).setText("500100");
		login.findViewById(R.id.btn_login).performClick();
		// The password "wrong" makes the server refuse; that answer arrives asynchronously, so the
		// main looper is run until a popup shows.
		waitFor(() -> login.getActivePopup() != null);
		// refused with the server's message: the loader goes, the message shows
		assertNull(login.findViewById(R.id.logo_loader));
		login.getActivePopup().findViewById(R.id.popup_ok).performClick();

		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();

		// A lambda can only capture effectively final locals, so a one-element array carries the
		// intent out. nextStarted() takes the intent off the queue, so the first non-null one must
		// be kept here.
		final Intent[] started = {null};
		waitFor(() -> (started[0] = nextStarted()) != null);
		assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
		server.stop();
	}

	@Test
	public void cancellingTheRetryAfterAFailedLoginGivesTheFormBack() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("hometv.api.url", server.baseUrl());
		Starter.setupWebImageHelper();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		// identified, as the start does before the login screen
		Starter.identifyClient();
		waitFor(() -> AppData.sessionId != null);
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		((EditText) login.findViewById(R.id.subscriber_id)).setText("500100");

		// the server is down: the login fails with no message, and the retry popup is cancelled
		int port = URI.create(server.baseUrl()).getPort();
		// The port is saved first so the server can come back where the system property still
		// points.
		server.stop();
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.getActivePopup() != null);
		login.getActivePopup().findViewById(R.id.popup_cancel).performClick();
		assertNull(login.findViewById(R.id.logo_loader));

		// Restarting on the saved port keeps the URL the app was given valid.
		server = ApiServer.start(port);
		login.findViewById(R.id.btn_login).performClick();
		// the form answers again: a message, or Home
		final Intent[] started = {null};
		// Either a popup or a start of Home shows that the form took the click, after the
		// cancelled retry.
		waitFor(() -> login.getActivePopup() != null || (started[0] = nextStarted()) != null);
		assertTrue(login.getActivePopup() != null || started[0] != null);
		server.stop();
	}
}
