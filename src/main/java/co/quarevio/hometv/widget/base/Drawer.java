/*
 * Slides a panel between a spot just outside one screen edge and its laid-out place, using
 * translation animations. open and close pass through OPENING to OPEN and through CLOSING to
 * CLOSED, and each change is reported to every registered StateListener. Calls made while the
 * drawer is already in, or heading to, the target state are ignored. A closed drawer is invisible
 * and is moved off screen again whenever its size changes. One static IdleTimer and one static
 * IdleCallback serve all drawers: a finished open restarts the timer, and five seconds without a
 * restart run the callback on the UI thread.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Panel that slides in from the screen edge named by its tag ("left", "top", "right" or
 * "bottom"). All drawers share one idle timer, restarted whenever a drawer has opened.
 */
public class Drawer extends FrameLayout {

    private static final long ANIMATION_DURATION = 250L;
    private static final long IDLE_DELAY = 5000L;

    public enum State {
        OPEN, OPENING, CLOSED, CLOSING
    }

    public interface IdleCallback {
        void onIdle();
    }

    /**
     * Every callback does nothing unless overridden.
     */
    public static abstract class StateListener {
        public void onOpen(Drawer d) {
        }

        public void onOpened(Drawer d) {
        }

        public void onClose(Drawer d) {
        }

        public void onClosed(Drawer d) {
        }
    }

    private static IdleCallback sIdleCallback;
    /**
     * Built once when the class loads; the action reads sIdleCallback only when it fires, so a
     * callback set later is still used, and while none is set the timeout does nothing.
     */
    private static final IdleTimer sIdleTimer = IdleTimer.notifyAfter(IDLE_DELAY).setAction(new Runnable() {
        @Override
        public void run() {
            if (sIdleCallback != null) {
                sIdleCallback.onIdle();
            }
        }
    });

    private State mState = State.CLOSED;
    private final ArrayList<StateListener> mListeners = new ArrayList<>();

    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden to match the CLOSED state; the off-screen offset is set in onSizeChanged,
        // once the size is known.
        setVisibility(INVISIBLE);
    }

    public static void restartTimer() {
        sIdleTimer.restart();
    }

    public static void setOnIdleCallback(IdleCallback callback) {
        sIdleCallback = callback;
    }

    public State getState() {
        return mState;
    }

    public String getTagStr() {
        return String.valueOf(getTag());
    }

    public void addStateListener(StateListener listener) {
        mListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }

    public void removeAllStateListeners() {
        mListeners.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a closed drawer is moved, because its size is zero before the first layout; an open
        // drawer keeps its zero offset.
        if (mState == State.CLOSED) {
            setTranslationX(outX());
            setTranslationY(outY());
        }
    }

    /** Offsets that place the drawer just outside its edge. */
    private float outX() {
        // Example: with tag "left" and width 300, outX is -300 and outY is 0. A missing or unknown
        // tag gives 0 on both axes, so the drawer shows and hides in place.
        return "left".equals(getTag()) ? -getWidth() : "right".equals(getTag()) ? getWidth() : 0;
    }

    private float outY() {
        return "top".equals(getTag()) ? -getHeight() : "bottom".equals(getTag()) ? getHeight() : 0;
    }

    public void open() {
        // Opening while CLOSING is allowed, and the slide back starts from the drawer's current
        // offset.
        if (mState == State.OPEN || mState == State.OPENING) {
            return;
        }
        setState(State.OPENING);
        setVisibility(VISIBLE);
        animate().translationX(0).translationY(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setState(State.OPEN);
                // The idle countdown starts only when the slide has finished, not when open is
                // called.
                restartTimer();
            }
        });
    }

    public void close() {
        if (mState == State.CLOSED || mState == State.CLOSING) {
            return;
        }
        setState(State.CLOSING);
        animate().translationX(outX()).translationY(outY()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The drawer is hidden only after the slide ends, so it stays drawn while it moves
                // out.
                setVisibility(INVISIBLE);
                setState(State.CLOSED);
            }
        });
    }

    /**
     * Listeners may remove themselves while being told, so a copy is walked.
     */
    private void setState(State state) {
        mState = state;
        // Each state has its own callback: OPENING goes to onOpen, OPEN to onOpened, CLOSING to
        // onClose and CLOSED to onClosed.
        for (StateListener listener : new ArrayList<>(mListeners)) {
            switch (state) {
                case OPENING:
                    listener.onOpen(this);
                    break;
                case OPEN:
                    listener.onOpened(this);
                    break;
                case CLOSING:
                    listener.onClose(this);
                    break;
                case CLOSED:
                    listener.onClosed(this);
                    break;
            }
        }
    }
}
