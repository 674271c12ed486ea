package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Indicator button that flips its selected state on each click.
 */
public class Toggler extends IndicatorButton {

    public Toggler(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean performClick() {
        setSelected(!isSelected());
        return super.performClick();
    }
}
