/*
 * Checks the player screen through startPlayer, which opens MainActivity on the first of two free
 * channels; the stream URLs are registered with the MediaPlayer shadow, so preparation succeeds.
 * The first test follows playback, the open bottom drawer, the programme title, credits and
 * progress bar, then fires an error and checks that the retry button resumes playing. The other
 * tests change the static EPGData maps after start and call the refresh methods, or set a mobile
 * network with "data3g" off before start, then read what the screen shows.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.davor.Item;
import co.quarevio.hometv.davor.ProgressIndicator;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.widget.base.Drawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends UiTest {

	@Test
	public void playsWhenPreparedShowsTheChannelAndOffersRetryOnError() {
		MainActivity player = startPlayer();

		// The media player field is read directly. After the looper time startPlayer allows, the
		// shadow reports it as playing.
		assertTrue(player.mMediaPlayer.isPlaying());
		assertEquals(1, ((ViewGroup) player.findViewById(android.R.id.content)).getChildCount());
		assertEquals(Drawer.State.OPEN, ((Drawer) player.findViewById(R.id.bottom_drawer)).getState());
		assertEquals("Programme 1",
				((TextView) player.findViewById(R.id.pl_current_programme_title)).getText().toString());
		// the programme's credits are loaded already, so they show at once
		assertEquals("Actor 1", ((TextView) ((ViewGroup) player.findViewById(R.id.credits_layout)).getChildAt(1)).getText().toString());
		ProgressIndicator bar = (ProgressIndicator) player.findViewById(R.id.pl_current_programme_progress);
		// After 500 ms of looper time, the fill child must be 80% of the bar's width within 2 px;
		// for example, a 300 px bar gives 240 px.
		bar.animatePercent(80, 100);
		idle(500);
		assertEquals(0.8f * bar.getWidth(), bar.getChildAt(0).getWidth(), 2);

		// The shadow calls the player's error listener as a failing stream would.
		shadowOf((MediaPlayer) player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
				MediaPlayer.MEDIA_ERROR_IO);
		assertFalse(player.mMediaPlayer.isPlaying());
		TextView retry = (TextView) player.getActivePopup().findViewById(R.id.popup_ok);
		assertEquals(L10N.getTarget("messages/lbl_playback_error_btn_ok", "Pokušaj ponovo"), retry.getText().toString());
		// Retrying closes the popup and prepares the stream again, which needs looper time to
		// complete.
		retry.performClick();
		idle(500);
		assertNull(player.getActivePopup());
		assertTrue(player.mMediaPlayer.isPlaying());
	}

	@Test
	public void theChannelListFollowsTheRecommendedChannels() {
		MainActivity player = startPlayer();
		List<Object> delivered = new ArrayList<>();
		// The items are handed over through a callback. The first delivery is the channel list,
		// with the two channels startPlayer made.
		new Item(app, null).getRealItems(delivered::add);
		assertEquals(2, ((List<?>) delivered.get(0)).size());

		ListView list = (ListView) player.findViewById(R.id.lista);
		// The row count may include more than channels, so the check below is relative to it.
		int rows = list.getAdapter().getCount();
		// A third recommended channel should add exactly one row once the adapter is refreshed.
		EPGData.recommendedChannelsMap = new ChannelMap(Arrays.asList(channel(1, "", null), channel(2, "", null), channel(3, "", null)));
		player.refreshAdapter();
		assertEquals(rows + 1, list.getAdapter().getCount());
	}

	@Test
	public void aChannelMissingFromTheEpgShowsAnUnknownProgramme() {
		MainActivity player = startPlayer();
		// The player is on channel 1, which the new map no longer has, so the quick look finds no
		// programme for it.
		EPGData.channelMap = new ChannelMap(Arrays.asList(channel(2, "", null)));
		player.initQuickLookD();
		assertEquals(L10N.getTarget("video/lbl_unknown_programme", "(nepoznati programski sadržaj)"),
				((TextView) player.findViewById(R.id.pl_current_programme_title)).getText().toString());
	}

	@Test
	public void refusesMobileDataUnlessAllowed() {
		// Both the network type and the setting are in place before the player starts, because the
		// check runs at start.
		network(ConnectivityManager.TYPE_MOBILE);
		App.getStorage().storeBoolean("data3g", false);
		MainActivity player = startPlayer();

		// No media player is created when playback is refused.
		assertNull(player.mMediaPlayer);
		assertEquals(L10N.getTarget("messages/lbl_popup_3g_disabled",
				"Reprodukcija prilikom korištenja podatkovnog prometa nije dozvoljena. Ukoliko želite omogućiti istu možete to učiniti u postavkama."),
				popupMessage(player));
	}
}
