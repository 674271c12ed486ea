/*
 * An ImageView overlay for locked content that starts GONE and fills its parent. showLock,
 * showLockForToday and showCoverTileLock each make it visible, pick a lock drawable for the screen
 * density and record LOCKED. hideLock shows it with no image (VISIBLE) and showProgram hides it
 * (HIDDEN). getState returns whatever the last of these calls recorded. Only the XML constructor
 * applies the lockBackground attribute.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.quarevio.hometv.R;
import co.quarevio.hometv.client.ScreenInfo;
import co.quarevio.hometv.utilities.UnitConverter;

public class LockView extends ImageView implements View.OnClickListener {

    /**
     * Records the last state call, not the view's actual visibility.
     */
    private State state = State.VISIBLE;
    private Context mContext;
    public enum State {
        LOCKED,
        HIDDEN,
        VISIBLE
    }

    public LockView(Context context) {
        super(context);
        init(context);
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setBackgroundColor(attrs);

    }

    private void init(Context context) {
        mContext = context;
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScaleType(ScaleType.CENTER_INSIDE);
        setVisibility(View.GONE);
        // 5 dp of padding on every side, converted to pixels for this context.
        int px = UnitConverter.withContext(context).dp2px(5.0f);
        setPadding(px, px, px, px);
    }

    public void showLock() {
        setVisibility(View.VISIBLE);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // densityDpi is compared for exact equality. A density other than the four listed keeps
        // the image it already had, yet the state still becomes LOCKED.
        if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_XXHIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_80x80);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_MEDIUM.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_60x60);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_HIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_60x60);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_XHIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_80x80);
        }
        state = State.LOCKED;
    }

    public void showLockForToday() {
        setVisibility(View.VISIBLE);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_XXHIGH.toInt()) {
            // This variant uses larger drawables than showLock at the same density.
            setImageResource(R.drawable.lock_thumbnail_160x160);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_XHIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_160x160);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_MEDIUM.toInt()) {
            setImageResource(R.drawable.lock_thumbnail);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_HIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail);
        }
        state = State.LOCKED;
    }

    public void showCoverTileLock() {
        setVisibility(View.VISIBLE);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Only the XXHIGH check uses >=, so any denser screen also gets the 200x200 drawable.
        if (displayMetrics.densityDpi >= ScreenInfo.Density.DENSITY_XXHIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_200x200);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_MEDIUM.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_80x80);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_HIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail_90x90);
        } else if (displayMetrics.densityDpi == ScreenInfo.Density.DENSITY_XHIGH.toInt()) {
            setImageResource(R.drawable.lock_thumbnail);
        }
        // Replaces any background set from XML with black.
        setBackgroundColor(Color.BLACK);
        state = State.LOCKED;
    }

    public void hideLock() {
        setVisibility(View.VISIBLE);
        // Resource 0 clears the image, leaving a visible view that shows only its background.
        setImageResource(0);
        state = State.VISIBLE;
    }

    public void showProgram() {
        setVisibility(View.GONE);
        state = State.HIDDEN;
    }

    /**
     * An overload taking AttributeSet, separate from View.setBackgroundColor(int), which it calls
     * at the end. A LockView built in code never runs it and gets no background from here.
     */
    private void setBackgroundColor(AttributeSet attrs) {
        // Defaults to epg_play_bg.
        TypedArray custom = mContext.obtainStyledAttributes(attrs, R.styleable.LockView);
        if (custom != null) {
            int backgound_color = custom
                    .getColor(R.styleable.LockView_lockBackground, mContext.getResources().getColor(R.color.epg_play_bg));
            custom.recycle();
            setBackgroundColor(backgound_color);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public State getState() {
        return state;
    }
}
