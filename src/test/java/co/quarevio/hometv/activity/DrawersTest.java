/*
 * Checks the player's four edge drawers, the programme shelf and the channel list by sending
 * swipes to a MainActivity obtained from UiTest's startPlayer, and advancing time with idle after
 * each gesture. The single test runs in order, and each swipe's effect depends on the state the
 * previous swipe left behind: the same leftward swipe closes the open left drawer, then opens the
 * right one once all drawers are closed.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.quarevio.hometv.R;
import co.quarevio.hometv.davor.ScrollingListView;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.widget.base.Drawer;
import co.quarevio.hometv.widget.base.Shelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawersTest extends UiTest {

	private static void swipe(MainActivity player, float fromX, float fromY, float toX, float toY) {
		// All three events share the down time t, and the midway move gives the view a direction
		// before the up; the 500 ms idle comes before any drawer state is asserted.
		long t = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
		idle(500);
	}

	@Test
	public void swipesOpenTheDrawersAndTheChannelListSwitchesTheStream() {
		MainActivity player = startPlayer();
		idle(4000); // the channel info closes after 3 s
		Drawer left = (Drawer) player.findViewById(R.id.left_drawer);
		Drawer right = (Drawer) player.findViewById(R.id.right_drawer);
		Drawer top = (Drawer) player.findViewById(R.id.top_drawer);
		Drawer bottom = (Drawer) player.findViewById(R.id.bottom_drawer);
		// Once the channel info has closed, no drawer is active.
		assertEquals(null, player.getActiveDrawer());

		swipe(player, 50, 150, 250, 150);
		assertEquals(Drawer.State.OPEN, left.getState());
		swipe(player, 250, 150, 50, 150);
		assertEquals(Drawer.State.CLOSED, left.getState());
		swipe(player, 250, 150, 50, 150);
		assertEquals(Drawer.State.OPEN, right.getState());
		// This rightward swipe closes the right drawer before the downward swipe opens the top
		// one.
		swipe(player, 50, 150, 250, 150);
		swipe(player, 150, 100, 150, 300);
		assertEquals(Drawer.State.OPEN, top.getState());
		swipe(player, 150, 300, 150, 100);
		assertEquals(null, player.getActiveDrawer());

		Shelf shelf = (Shelf) player.findViewById(R.id.programmes_listing);
		// With nothing open, an upward swipe opens the bottom drawer, and a second upward swipe
		// opens the shelf that shows the programme's credits.
		swipe(player, 150, 300, 150, 100);
		assertEquals(Drawer.State.OPEN, bottom.getState());
		swipe(player, 150, 300, 150, 100);
		assertTrue(shelf.isOpened());
		LinearLayout credits = (LinearLayout) player.findViewById(R.id.credits_layout);
		assertEquals("Actor 1", ((TextView) credits.getChildAt(1)).getText().toString());

		idle(6000); // idle drawers close
		assertEquals(Drawer.State.CLOSED, bottom.getState());

		swipe(player, 50, 150, 250, 150);
		ScrollingListView list = (ScrollingListView) player.findViewById(R.id.lista);
		// fromTop() + 1 picks the row below the first visible one, which the assertion expects to
		// be channel 2, and the player then switches to that channel's stream.
		list.performItemClick(null, list.fromTop() + 1, 0);
		idle(500);
		assertEquals(EPGData.channelMap.get(2L).streamUrl, MainActivity.getStreamUrl());
		assertTrue(player.mMediaPlayer.isPlaying());
	}
}
