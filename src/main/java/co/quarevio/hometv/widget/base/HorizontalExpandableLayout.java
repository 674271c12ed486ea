/*
 * Animates the measured width of a horizontal LinearLayout between just its first child and all of
 * its children. A ValueAnimator moves mFraction between 0 and 1 and requests a layout on each
 * frame, and onMeasure cuts the normal measured width by that fraction. The state passes through
 * EXPANDING or SHRINKING to EXPANDED or SHRUNK. The listener given to each call hears onStart at
 * once and onEnd when its animation completes.
 */
package co.quarevio.hometv.widget.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal row whose first child always shows; the children after it slide into view as the
 * layout expands and out as it shrinks.
 */
public class HorizontalExpandableLayout extends LinearLayout {

    private static final int DURATION = 250;

    public interface ExpansionListener {
        public void onStart(HorizontalExpandableLayout el, Expansion.Action action);

        public void onEnd(HorizontalExpandableLayout el, Expansion.Action action);
    }

    private Expansion.State mState = Expansion.State.SHRUNK;
    /**
     * Shown part of the children after the first: 0 shrunk, 1 expanded.
     */
    private float mFraction = 0;
    private ValueAnimator mAnimator;

    public HorizontalExpandableLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public HorizontalExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public HorizontalExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    public Expansion.State getState() {
        return mState;
    }

    public void toggle(ExpansionListener listener) {
        // A layout that is still expanding is shrunk back, and one that is shrinking expands
        // again, from wherever mFraction stands.
        if (mState == Expansion.State.EXPANDED || mState == Expansion.State.EXPANDING) {
            shrink(DURATION, listener);
        } else {
            animateTo(Expansion.Action.EXPAND, DURATION, listener);
        }
    }

    public void shrink(int duration, ExpansionListener listener) {
        animateTo(Expansion.Action.SHRINK, duration, listener);
    }

    /**
     * Stops the running animation without telling its listener that it ended.
     */
    public void cancelCurrentAnimation() {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateTo(final Expansion.Action action, int duration, final ExpansionListener listener) {
        final boolean expand = action == Expansion.Action.EXPAND;
        // The cancel comes first so that two animators never write mFraction; an interrupted
        // call's listener gets onStart but no onEnd.
        cancelCurrentAnimation();
        mState = expand ? Expansion.State.EXPANDING : Expansion.State.SHRINKING;
        listener.onStart(this, action);
        // Starting from the current fraction keeps a reversal smooth. Example: reversed at 0.4
        // while expanding, it runs from 0.4 to 0 over the full duration.
        mAnimator = ValueAnimator.ofFloat(mFraction, expand ? 1f : 0f);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The update only stores the value and requests a layout; the width itself changes
                // in onMeasure.
                mFraction = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                mState = expand ? Expansion.State.EXPANDED : Expansion.State.SHRUNK;
                listener.onEnd(HorizontalExpandableLayout.this, action);
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 1) {
            // Example: left padding 10, a first child 100 wide and a full width of 400 at
            // mFraction 0.5 give 110 + round(290 * 0.5) = 255. Right padding falls in the part
            // that is cut, and with fewer than two children the width is left as measured.
            int first = getPaddingLeft() + getChildAt(0).getMeasuredWidth();
            setMeasuredDimension(first + Math.round((getMeasuredWidth() - first) * mFraction), getMeasuredHeight());
        }
    }

    /**
     * With only the first child left, the layout is shrunk.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (getChildCount() < 2) {
            mState = Expansion.State.SHRUNK;
            // With mFraction at 0, a child added later starts hidden until the next expand.
            mFraction = 0;
        }
    }
}
