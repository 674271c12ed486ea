package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layer shown over a table, such as the empty-day or no-results message.
 */
public class OverlayLayout extends FrameLayout {

    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
