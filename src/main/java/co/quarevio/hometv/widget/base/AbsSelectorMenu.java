package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Menu that hands every child to getSelectors when it is added, whether inflated from XML or added
 * later in code.
 */
public abstract class AbsSelectorMenu extends LinearLayout {

    public AbsSelectorMenu(Context context) {
        super(context);
    }

    public AbsSelectorMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsSelectorMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void getSelectors(View v);

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        getSelectors(child);
    }
}
