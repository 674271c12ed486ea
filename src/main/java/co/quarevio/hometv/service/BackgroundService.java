package co.quarevio.hometv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * A service that runs its work on the main thread: run(true) once, right after onCreate has
 * returned, then run(false) every getRepeatDelay() milliseconds until it is destroyed. Starting a
 * running service again does not add a second schedule.
 */
public abstract class BackgroundService extends Service {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mFirstRun = true;

	private final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			boolean first = mFirstRun;
			mFirstRun = false;
			mHandler.postDelayed(this, getRepeatDelay());
			BackgroundService.this.run(first);
		}
	};

	/**
	 * Delay between two runs, in milliseconds.
	 */
	protected abstract long getRepeatDelay();

	protected abstract void run(boolean first);

	@Override
	public void onCreate() {
		super.onCreate();
		// Posted, so the first run comes after the subclass's onCreate has finished.
		mHandler.post(mTask);
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
