package co.quarevio.hometv.davor;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the channel list rows and home tiles, worked out from the screen. The screens run in
 * landscape, so the shorter side of the display is their height.
 */
public class SetupElements {

	/**
	 * Channel list rows on one screen height.
	 */
	private static final int VISIBLE_ROWS = 7;

	private final int mScreenHeight;
	private final float mDensity;

	public SetupElements(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScreenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		mDensity = metrics.density;
	}

	public int getElementHeight() {
		return mScreenHeight / VISIBLE_ROWS;
	}

	public int getImagePadding() {
		return getElementHeight() / 10;
	}

	public int getLeftPadding() {
		return getElementHeight() / 5;
	}

	/**
	 * Rows between the top of the channel list and the current channel's slot.
	 */
	public int getNumberFromTop() {
		return 1;
	}

	/**
	 * Tile rows on the home screen: 3 from 600 dp of height, else 2.
	 */
	public int getHomeRows() {
		return mScreenHeight / mDensity >= 600 ? 3 : 2;
	}
}
