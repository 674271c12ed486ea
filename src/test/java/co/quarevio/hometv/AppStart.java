package co.quarevio.hometv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.quarevio.hometv.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start: the host's part for a phone. Starts the API server stand-in, reports the
 * network as Wi-Fi, tells the MediaPlayer shadow about the stand-in's streams, then starts the
 * app through its MAIN/LAUNCHER intent and follows the screens it opens. Prints the screen that
 * shows with its visible texts and writes target/start-screen.png. Run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("hometv.api.url", server.baseUrl());
		// MediaInfo(3600000, 0) gives each stream a duration of 3,600,000 ms, one hour, and no
		// preparation delay.
		for (String url : server.streamUrls())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class name is read from the resolved intent, so the test follows whatever
		// the manifest declares.
		String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		// Follows the screens the app opens while it talks to the server, for about eight seconds.
		for (int i = 0; i < 80; i++) {
			// The real sleep lets the HTTP threads answer, and idleFor then moves the paused main
			// looper on by the same 100 ms, so posted and delayed callbacks run.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The shadow only records started activities, so each one is built and set up here by
			// hand; intents without a component are skipped.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
		}

		System.out.println("Screen: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The window is measured and laid out by hand at 1280x720 before it is drawn into a bitmap
		// of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 720);
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
		server.stop();
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in brackets; other views print their own text, and
			// empty results print nothing.
			CharSequence shownText = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText()
					: "[" + text.getHint() + "]";
			if (shownText != null && shownText.length() > 0)
				System.out.println("  " + shownText);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
