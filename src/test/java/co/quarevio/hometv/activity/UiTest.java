package co.quarevio.hometv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.application.Starter;
import co.quarevio.hometv.davor.Categories;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.ServerTestBase;
import co.quarevio.hometv.rest.xml.Channel;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: a freshly set up App on Wi-Fi, channels with a programme on now,
 * and waiting for the main thread.
 */
public abstract class UiTest {

	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		ServerTestBase.clearMemory();
		app = RuntimeEnvironment.getApplication();
		// App keeps its instance statically: a later test's App would only tear down.
		ReflectionHelpers.setStaticField(App.class, "sInstance", null);
		app.onCreate();
		// categories an earlier test loaded, with icons under a base URL this test has not got
		Categories.categoriesMap.clear();
		// As the start path does before any screen.
		Starter.setupWebImageHelper();
		network(ConnectivityManager.TYPE_WIFI);
		App.getStorage().storeBoolean("pinEntered", false);
		App.getStorage().storeString("pin", "1234");
		JustData.setRating("12");
	}

	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main thread, letting network answers arrive, until done or thirty seconds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String popupMessage(BaseActivity screen) {
		View popup = screen.getActivePopup();
		return popup == null ? null : ((TextView) popup.findViewById(R.id.popup_message)).getText().toString();
	}

	protected static void answerPin(BaseActivity screen, String pin) {
		View popup = screen.getActivePopup();
		((TextView) popup.findViewById(R.id.popup_pin)).setText(pin);
		popup.findViewById(R.id.popup_ok).performClick();
	}

	/**
	 * Opens the player on the first of two free channels, as the home screen does, and lets the
	 * video surface come up; the player's streams are known to the MediaPlayer shadow.
	 */
	protected MainActivity startPlayer() {
		Channel first = channel(1, "", null), second = channel(2, "", null);
		EPGData.channelMap = new ChannelMap(Arrays.asList(first, second));
		EPGData.recommendedChannelsMap = EPGData.channelMap;
		for (Channel c : EPGData.channelMap.values()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		MainActivity.setStreamUrl(first.streamUrl, first.id, first.logoUrl, first.getAspectRatio());
		MainActivity player = start(MainActivity.class, new Intent(app, MainActivity.class));
		FrameLayout frame = (FrameLayout) player.findViewById(R.id.video_frame);
		if (frame.getChildCount() > 0) {
			SurfaceView surface = (SurfaceView) frame.getChildAt(0);
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface.getHolder());
			}
		}
		idle(500);
		return player;
	}

	/** A channel with one programme from an hour ago to an hour from now. */
	protected static Channel channel(long id, String rating, String forcePin) {
		Channel channel = new Channel();
		channel.id = id;
		channel.epgChannelId = id;
		channel.name = "Channel " + id;
		channel.available = 1;
		channel.rating = rating;
		channel.forcePin = forcePin;
		channel.streamUrl = "http://127.0.0.1:1/stream/" + id + ".m3u8";
		channel.logoUrl = "http://127.0.0.1:1/logo/" + id;
		channel.liveImageUrl = "http://127.0.0.1:1/live/" + id;
		channel.displayAspectWidth = 16;
		channel.displayAspectHeight = 9;
		ProgrammeItem now = new ProgrammeItem();
		long time = System.currentTimeMillis() / 1000;
		now.id = "p" + id;
		now.title = "Programme " + id;
		now.start = time - 3600;
		now.stop = time + 3600;
		now.progress = 50;
		now.channel = channel;
		now.emptyGenres = false;
		now.emptyCredits = false;
		now.actors.add("Actor " + id);
		channel.todayProgrammes.add(now);
		channel.programmes = channel.todayProgrammes;
		return channel;
	}
}
