package co.quarevio.hometv.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.activity.ProxyActivity;
import co.quarevio.hometv.adapter.CoverTilesAdapter;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.rest.xml.IdentifyResponse;
import co.quarevio.hometv.server.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The stand-in server on a free loopback port, and an app created fresh for each test: the
 * application is created lazily, after the statics an earlier test left behind are cleared.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class ServerTestBase {

	protected static final String USER = "demo", PASSWORD = "demo123", SUBSCRIBER = "500100";

	protected ApiServer server;
	protected Application app;

	@Before
	public void startServerAndApp() throws Exception {
		setStatic(App.class, "sInstance", null);
		clearMemory();

		server = ApiServer.start(0);
		System.setProperty("hometv.api.url", server.baseUrl());
		app = RuntimeEnvironment.getApplication();
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * What a process keeps in memory only: the data the app copies from storage or the server, and
	 * what a screen leaves for the next one. The screen tests start from it too.
	 */
	public static void clearMemory() throws Exception {
		setStatic(EPGService.class, "self", null);
		for (Field f : AppData.class.getFields())
			if (!Modifier.isFinal(f.getModifiers()))
				f.set(null, null);
		IdentifyResponse.userResources = null;
		SpectarRestClient.Database.setURL(null);
		SpectarRestClient.Error.reportsQueue.clear();
		setStatic(SpectarRestClient.Error.class, "failedRequests", new ArrayList<>());
		EPGData.channelMap = null;
		EPGData.reminderMap = null;
		L10N.selectLanguage(null);
		LoginActivity.calledFromLogout = false;
		JustData.pinEntered = false;
		JustData.hidePrograms = false;
		JustData.adultEnable = null;
		// the tile size is worked out once, for the screen a process has
		setStatic(CoverTilesAdapter.class, "mWidth", 0);
		setStatic(CoverTilesAdapter.class, "mHeight", 0);
	}

	/** The app started again in a new process, with the storage the last one left. */
	protected void restartProcess() throws Exception {
		clearMemory();
		Field observer = App.class.getDeclaredField("appObserver");
		observer.setAccessible(true);
		for (String name : new String[] {"mCurrentActivity", "mPrevActivity"}) {
			Field f = observer.getType().getDeclaredField(name);
			f.setAccessible(true);
			f.set(observer.get(app), null);
		}
	}

	/** A later test's application then starts afresh too. */
	@After
	public void stopServerAndApp() throws Exception {
		server.stop();
		setStatic(App.class, "sInstance", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** -1 for no network. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper, answers from the server included, until the condition holds. */
	protected static void until(String what, BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 3000 && !met; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue(what, met);
	}

	protected static void idleFor(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** The next activity the app started, created and shown as the system would. */
	protected <T extends Activity> T next(Class<T> expected) throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("an activity is started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Starts the app through its launcher intent and follows it to the login screen. */
	protected LoginActivity startToLogin() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(ProxyActivity.class, launch).setup();
		LoginActivity login = next(LoginActivity.class);
		until("identified", () -> AppData.sessionId != null);
		idleFor(Duration.ofSeconds(3));
		return login;
	}

	/** Fills the login form with the stand-in's user (stubs/server/data/user.properties) and clicks. */
	protected static void logIn(LoginActivity login, String password, boolean rememberMe) {
		((EditText) login.findViewById(R.id.username)).setText(USER);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.cbRememberMe)).setChecked(rememberMe);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in and waits for the home screen to be started. */
	protected void loggedIn() throws Exception {
		logIn(startToLogin(), PASSWORD, false);
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	protected Intent nextActivity() throws InterruptedException {
		Intent[] next = new Intent[1];
		until("an activity is started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The services started since the last call. */
	protected List<String> startedServices() {
		List<String> services = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			services.add(i.getComponent().getShortClassName());
		return services;
	}

	protected static String popupMessage(Activity activity) {
		TextView message = (TextView) activity.findViewById(R.id.popup_message);
		return message == null ? null : message.getText().toString();
	}
}
