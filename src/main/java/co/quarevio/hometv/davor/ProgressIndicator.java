/*
 * Horizontal bar whose filled part is a child view whose layout weight equals the percent over
 * 100, inside a layout with a weight sum of 1. Colors and the starting percent come from XML
 * attributes. setPercent jumps straight to a value, while animatePercent tweens the weight from
 * its current value and cancels any tween still running.
 */
package co.quarevio.hometv.davor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.quarevio.hometv.R;

public class ProgressIndicator extends LinearLayout 
{
	@SuppressWarnings("unused")
	private static final String TAG = "ProgressIndicator";
	/**
	 * Used when animatePercent gets a duration of zero or less.
	 */
	private static final long DEFAULT_ANIMATION_DURATION = 250L; 
	
	private float mPercent = 0f;
	private float oldPercent = 0.0f;
	private View mIndicator;
	private View mSpacer;
	private ValueAnimator va;
	
	private View createIndicator(Context ctx, float weight) {
		View v = new View(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, weight);
		v.setLayoutParams(lp);
		return v;
	}
	
	private View createSpacer(Context ctx, float weight) {
		View v = new View(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, weight);
		v.setLayoutParams(lp);
		return v;
	}
	
	private void init(Context ctx, AttributeSet attrs) 
	{
	
		// The fill defaults to white and the track to black, and the starting percent defaults to
		// 0.
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ProgressIndicator);
		int clr = a.getColor(R.styleable.ProgressIndicator_valueColor, Color.WHITE);
		int bgClr = a.getColor(R.styleable.ProgressIndicator_trackColor, Color.BLACK);
		mPercent = a.getFloat(R.styleable.ProgressIndicator_percent, 0f);
		a.recycle();
		// Percent to weight, e.g. 40 becomes 0.4.
		float indicatorWeight = mPercent/100f;
		mIndicator = createIndicator(ctx, indicatorWeight);
		mSpacer = createSpacer(ctx, 1f-indicatorWeight);
		setBackgroundColor(bgClr);
		mIndicator.setBackgroundColor(clr);
		mSpacer.setBackgroundColor(Color.TRANSPARENT);
		setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 1, a weight of 0.4 fills 40% of the width.
		setWeightSum(1f);
		addView(mIndicator);
	}
	
	public ProgressIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	
	
	
	public ProgressIndicator(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}



	public void setPercent(float percent) 
	{
		mPercent = percent;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mIndicator.getLayoutParams();
		lp.weight = mPercent/100f;
		mIndicator.requestLayout();
	}
	
	public void animatePercent(float percent, long duration) {
		mPercent = percent;
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mIndicator.getLayoutParams();
		// Repeating the last animated target does nothing; only animatePercent updates oldPercent.
		if(this.mPercent != oldPercent) {
			oldPercent = mPercent;
			// Keeps the weight the cancelled tween had reached, so the new tween starts from the
			// bar's current position.
			if(va != null) {
				float oldWeight = lp.weight;
				va.cancel();
				lp.weight = oldWeight;
				mIndicator.invalidate();
			}
			va = ValueAnimator.ofFloat(lp.weight, mPercent/100f);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame writes the weight into the shared params and requests layout so
					// the width follows.
					lp.weight = (Float)animation.getAnimatedValue();
					mIndicator.requestLayout();
				}
				
			});
			if(duration <=0 ) {
				duration = DEFAULT_ANIMATION_DURATION;
			}
			va.setDuration(duration);
			va.start();
		}
	}



	
	
}
