package co.quarevio.hometv.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.lucasr.twowayview.TwoWayView;

/**
 * Touch listener of a pane inside a horizontal table: a sideways drag on the pane moves the table,
 * while taps and vertical drags stay with the pane.
 */
public class OnMovementListener implements View.OnTouchListener {

	private final TwoWayView mTable;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX;
	private boolean mMoving;

	public OnMovementListener(Context context, TwoWayView table) {
		mTable = table;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getRawX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = event.getRawY();
			mMoving = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mDownX);
			if (!mMoving && dx > mTouchSlop && dx > Math.abs(event.getRawY() - mDownY)) {
				mMoving = true;
			}
			if (mMoving) {
				mTable.scrollBy(Math.round(mLastX - x));
			}
			mLastX = x;
			break;
		}
		return mMoving;
	}
}
