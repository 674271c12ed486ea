package co.quarevio.hometv.widget.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action once on the UI thread when the delay passes without a restart.
 */
public class IdleTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDelay;
    private Runnable mAction;

    private IdleTimer(long delay) {
        mDelay = delay;
    }

    public static IdleTimer notifyAfter(long delay) {
        return new IdleTimer(delay);
    }

    public IdleTimer setAction(Runnable action) {
        mAction = action;
        return this;
    }

    public void restart() {
        stop();
        mHandler.postDelayed(mAction, mDelay);
    }

    public void stop() {
        mHandler.removeCallbacks(mAction);
    }
}
