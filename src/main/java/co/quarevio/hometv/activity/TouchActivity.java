/*
 * Feeds each touch event that reaches the activity to a GestureDetector whose callbacks map to the
 * abstract methods. A fling becomes one of four swipes by its dominant axis. A confirmed single
 * tap calls onTap and a long press calls onLongPress.
 */
package co.quarevio.hometv.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Screen that turns touches into swipes, taps and long presses. A swipe is named for the way the
 * finger moves.
 */
public abstract class TouchActivity extends BaseActivity {

	private static final int SWIPE_MIN_DISTANCE = 50;

	private GestureDetector mGestureDetector;

	public abstract boolean onSwipeLeft();

	public abstract boolean onSwipeRight();

	public abstract boolean onSwipeUp();

	public abstract boolean onSwipeDown();

	public abstract boolean onTap();

	public abstract void onLongPress();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(final MotionEvent e) {
				// Returning true makes onTouchEvent report the down event as consumed.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				return onTap();
			}

			@Override
			public void onLongPress(final MotionEvent e) {
				TouchActivity.this.onLongPress();
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
					final float velocityY) {
				final float dx = e2.getX() - e1.getX();
				final float dy = e2.getY() - e1.getY();
				// Only the longer axis counts and it must exceed 50 pixels. For a move from
				// (100,200) to (40,220), dx = -60 and dy = 20, so the move is horizontal and 60 >
				// 50 gives onSwipeLeft. A move with dx = 30 and dy = 10 is too short and returns
				// false.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > SWIPE_MIN_DISTANCE) {
						return dx > 0 ? onSwipeRight() : onSwipeLeft();
					}
				} else if (Math.abs(dy) > SWIPE_MIN_DISTANCE) {
					return dy > 0 ? onSwipeDown() : onSwipeUp();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
