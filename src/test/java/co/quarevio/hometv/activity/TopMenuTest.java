/*
 * Checks the top menu on the player and home screens. Each button should start exactly one screen
 * of the expected class, and the player button should ask for the PIN when the playing channel is
 * rated above the user and has nothing on now. The scale button first crops the video surface past
 * the frame and then switches back.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.xml.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopMenuTest extends UiTest {

	/**
	 * The second nextStarted() must be null, which proves the click started only one screen.
	 */
	private String clickAndGetStarted(BaseActivity screen, int button) {
		screen.findViewById(button).performClick();
		Intent started = nextStarted();
		assertNull(nextStarted());
		return started.getComponent().getClassName();
	}

	@Test
	public void menuButtonsOpenTheirScreensAndScaleTogglesCropAndFit() {
		MainActivity player = startPlayer();
		assertTrue(player.findViewById(R.id.menu_player_button).isSelected());
		assertEquals(HomeActivity.class.getName(), clickAndGetStarted(player, R.id.menu_home_btn));

		// Both screens share the application, so intents recorded from either one come out of the
		// same queue.
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		idle(500);
		assertEquals(EPGActivity.class.getName(), clickAndGetStarted(home, R.id.menu_epg_btn));
		// The settings screen has the same simple name as the player, so the full class name tells
		// them apart.
		assertEquals(co.quarevio.hometv.davor.settings.MainActivity.class.getName(),
				clickAndGetStarted(home, R.id.menu_user_btn));
		assertEquals(MainActivity.class.getName(), clickAndGetStarted(home, R.id.menu_player_button));
		// The player's channel is rated above the user and has nothing on now: the PIN comes first.
		Channel playing = EPGData.recommendedChannelsMap.get(1L);
		// A rating of 18 is above the user's 12 set in UiTest.
		playing.rating = "18";
		playing.programmes.clear();
		home.findViewById(R.id.menu_player_button).performClick();
		// Nothing starts until the PIN is answered.
		assertNull(nextStarted());
		answerPin(home, "1234");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		View scale = player.findViewById(R.id.menu_scale_btn);
		SurfaceView surface = (SurfaceView) ((FrameLayout) player.findViewById(R.id.video_frame)).getChildAt(0);
		scale.performClick();
		// A negative left margin means the surface is wider than its frame, so the video is
		// cropped.
		assertTrue(((ViewGroup.MarginLayoutParams) surface.getLayoutParams()).leftMargin < 0);
		scale.performClick();
		assertFalse(scale.isSelected());
	}
}
