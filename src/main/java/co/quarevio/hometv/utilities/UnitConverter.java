package co.quarevio.hometv.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts sizes for the screen density of a context.
 */
public class UnitConverter {

    private final DisplayMetrics mMetrics;

    private UnitConverter(DisplayMetrics metrics) {
        mMetrics = metrics;
    }

    public static UnitConverter withContext(Context context) {
        return new UnitConverter(context.getResources().getDisplayMetrics());
    }

    /**
     * Rounded to the nearest pixel, e.g. 5 dp at density 1.5 gives 8 px.
     */
    public int dp2px(float dp) {
        return Math.round(dp * mMetrics.density);
    }
}
