/*
 * Checks the home screen on the setup UiTest gives: a stored PIN of 1234, a user rating of 12 and
 * no PIN entered yet. Each test fills the static EPGData maps or the app's focus observer before
 * starting HomeActivity, because the screen reads them as it is built. Tiles are gathered from the
 * cover table's view tree, and their clicks are checked through the next intent the application
 * recorded and through the stream URL that MainActivity holds statically.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quarevio.hometv.R;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.application.FocusObserver;
import co.quarevio.hometv.adapter.TileView;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.xml.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends UiTest {

	/**
	 * Walks the tree depth first, so tiles come out in layout order; it does not look inside a
	 * TileView, so nested tiles would be missed.
	 */
	private static void collectTiles(View view, List<TileView> tiles) {
		if (view instanceof TileView) {
			tiles.add((TileView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTiles(((ViewGroup) view).getChildAt(i), tiles);
			}
		}
	}

	@Test
	public void tilesShowTheProgrammeOnNowAndOpenThePlayerAfterTheRatingCheck() {
		// The free channel has no rating and no forced PIN, the rated one is above the user's 12,
		// and the adult one forces the PIN. Each has one programme running now.
		Channel free = channel(1, "", null), rated = channel(2, "18", null), adult = channel(3, "", "1");
		EPGData.channelMap = new ChannelMap(Arrays.asList(free, rated, adult));
		// The same map serves as the recommended channels, so the home screen shows these three.
		EPGData.recommendedChannelsMap = EPGData.channelMap;
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		// Runs the main looper for 500 ms so work the screen posted while starting is done before
		// the tiles are read.
		idle(500);

		List<TileView> tiles = new ArrayList<>();
		collectTiles(home.findViewById(R.id.home_cover_table), tiles);
		assertEquals(3, tiles.size());
		assertEquals("Programme 1", ((TextView) tiles.get(0).findViewById(R.id.programme_title)).getText().toString());
		assertEquals(View.INVISIBLE, tiles.get(1).findViewById(R.id.epg_next_programme).getVisibility());

		// The free channel needs no PIN, so the player starts straight away with that channel's
		// stream.
		tiles.get(0).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(free.streamUrl, MainActivity.getStreamUrl());

		for (TileView locked : Arrays.asList(tiles.get(1), tiles.get(2))) {
			locked.performClick();
			// A wrong PIN closes the popup and starts nothing.
			answerPin(home, "0000");
			assertNull(home.getActivePopup());
			assertNull(nextStarted());
			// A second click brings the popup back, so the wrong answer did not count as entering
			// the PIN.
			locked.performClick();
			assertNotNull(home.getActivePopup());
			answerPin(home, "1234");
			assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
			// A right PIN holds for the session: forget it for the next channel.
			App.getStorage().storeBoolean("pinEntered", false);
		}
		// The stream URL is static, so it holds the channel started last, which is the adult one.
		assertEquals(adult.streamUrl, MainActivity.getStreamUrl());
	}

	@Test
	public void focusComingBackFromAPopupIsReportedToTheFocusObserver() {
		List<String> told = new ArrayList<>();
		FocusObserver observer = new FocusObserver() {
			public void onFocused(BaseActivity activity) {
				told.add("focused");
			}

			public void onFocusLost(BaseActivity activity) {
				told.add("lost");
			}
		};
		// The observer is private to the application, so it is reached through reflection before
		// the screen starts.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(app, "appObserver"), "setFocusObserver",
				ReflectionHelpers.ClassParameter.from(FocusObserver.class, observer));
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		home.onWindowFocusChanged(true);
		home.onWindowFocusChanged(false);
		home.onWindowFocusChanged(true);
		// The first gain of focus is not reported: only the loss and the gain that follows it
		// reach the observer.
		assertEquals(Arrays.asList("lost", "focused"), told);
	}
}
