/*
 * Shows a vertical panel of two children whose body, the second child, fades in and out. The body
 * is hidden when inflation finishes. animateOpen shows it at alpha 0 and fades it to 1, and it
 * sets mOpened and calls the open listener only when the fade ends. animateClose fades to 0 and
 * then calls close, which hides the body and clears both flags. lock and hardLock are separate
 * flags, and either one blocks animateOpen, but neither blocks closing.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical panel whose first child always shows and whose second child, the shelf body, folds
 * out when opened. A locked shelf does not open; a hard lock outlasts unlock().
 */
public class Shelf extends LinearLayout {

    private static final long ANIMATION_DURATION = 250L;

    public interface OnShelfOpenListener {
        void onShelfOpened(Shelf shelf);
    }

    public interface OnShelfCloseListener {
        void onShelfClosed(Shelf shelf);
    }

    private OnShelfOpenListener mOpenListener;
    private OnShelfCloseListener mCloseListener;
    private boolean mOpened = false;
    private boolean mMoving = false;
    private boolean mLocked = false;
    private boolean mHardLocked = false;

    public Shelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs at least two inflated children, because the body is read as getChildAt(1).
        getBody().setVisibility(GONE);
    }

    private View getBody() {
        return getChildAt(1);
    }

    public void setOnDrawerOpenListener(OnShelfOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnShelfCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isMoving() {
        return mMoving;
    }

    public boolean isLocked() {
        return mLocked || mHardLocked;
    }

    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    public void hardLock() {
        mHardLocked = true;
    }

    public void hardUnlock() {
        mHardLocked = false;
    }

    public void animateOpen() {
        if (isLocked()) {
            return;
        }
        mMoving = true;
        getBody().setVisibility(VISIBLE);
        // Alpha is reset to 0 on every open, so a second call during the fade starts it over.
        getBody().setAlpha(0f);
        getBody().animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                mMoving = false;
                mOpened = true;
                if (mOpenListener != null) {
                    mOpenListener.onShelfOpened(Shelf.this);
                }
            }
        });
    }

    public void animateClose() {
        mMoving = true;
        getBody().animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The close listener runs after close, so it sees isOpened() false and the body
                // gone.
                close();
                if (mCloseListener != null) {
                    mCloseListener.onShelfClosed(Shelf.this);
                }
            }
        });
    }

    /** Closes at once, without telling the listener. */
    public void close() {
        // Cancelling stops any running fade; ViewPropertyAnimator skips the end action of a
        // cancelled animation, so an interrupted animateOpen never marks the shelf open
        // afterwards.
        getBody().animate().cancel();
        getBody().setVisibility(GONE);
        mMoving = false;
        mOpened = false;
    }
}
