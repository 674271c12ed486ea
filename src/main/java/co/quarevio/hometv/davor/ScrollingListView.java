package co.quarevio.hometv.davor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Channel wheel: fromTop() empty rows above and below the items let every item reach the
 * selector slot, the row fromTop() rows below the top. While an overlay touch handler is set, it
 * gets every touch and drives the list itself.
 */
public class ScrollingListView extends ListView {

	private final int mFromTop;
	private OnTouchListener mOverlayTouchHandler;

	public ScrollingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final SetupElements se = new SetupElements(context);
		mFromTop = se.getNumberFromTop();
		for (int i = 0; i < mFromTop; i++) {
			addHeaderView(createPadding(context, se.getElementHeight()), null, false);
			addFooterView(createPadding(context, se.getElementHeight()), null, false);
		}
	}

	private View createPadding(Context context, int height) {
		final View v = new View(context);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		return v;
	}

	public void setOverlayTouchHandler(OnTouchListener handler) {
		mOverlayTouchHandler = handler;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return mOverlayTouchHandler != null ? mOverlayTouchHandler.onTouch(this, ev) : super.dispatchTouchEvent(ev);
	}

	/**
	 * Number of empty rows before the first item.
	 */
	public int fromTop() {
		return mFromTop;
	}

	/**
	 * @return index of the item in the selector slot: the first visible row, or the next one when
	 *         the first is more than half scrolled off.
	 */
	public int getCurrentProgram() {
		final View first = getChildAt(0);
		if (first != null && -first.getTop() > first.getHeight() / 2) {
			return getFirstVisiblePosition() + 1;
		}
		return getFirstVisiblePosition();
	}

	/**
	 * Scrolls the row at list position listPos (fromTop() plus its item index) into the slot.
	 */
	public void scrollToProgram(int listPos) {
		setSelectionFromTop(listPos - mFromTop, 0);
	}
}
