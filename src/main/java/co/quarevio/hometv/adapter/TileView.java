package co.quarevio.hometv.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of a home screen channel tile.
 */
public class TileView extends RelativeLayout {

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
