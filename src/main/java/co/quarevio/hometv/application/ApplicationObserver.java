/*
 * Follows the app's activities through lifecycle callbacks and through the focus callbacks that
 * each BaseActivity reports once onActivityCreated registers this object with it. A new activity
 * becomes current when it starts, and the activity it replaces is finished right after that.
 * Losing focus schedules a one-hour timer that stops five background services and finishes the
 * activity, unless a focus gain, creation or start sets keepAlive back to true first. Execution
 * state changes go to an optional ApplicationStateListener, and focus changes in the running state
 * go to an optional FocusObserver.
 */
package co.quarevio.hometv.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.FocusChangeListener;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.epg.EPGCleaner;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.service.ServiceManager;

/**
 * The <code>ApplicationObserver</code> keeps observe on {@link BaseActivity} states
 * to track the {@link Application} state. It has the ability to distinguish the popup menu from
 * application pause etc.
 * Use is as follows:
 * <ol>
 * <li>Register this class as activity observer: </br>
 * <code>getActivity().getApplication().registerActivityLifecycleCallbacks(appObserver);</code></li>
 * <li>Add application state listener:</br>
 * <code>appObserver.setApplicationStateListener(->custom implementation<-);</code></li></br>
 * Important! This class has to be initiated in {@link Application#onCreate()}
 * </ol>
 */
@SuppressWarnings("deprecation")
class ApplicationObserver implements Application.ActivityLifecycleCallbacks, FocusChangeListener {

	private static final String TAG = "ApplicationObserver";
		
	private ApplicationStateListener mApplicationStateListener;
	private FocusObserver mFocusObserver;
		
	/**
	 * Starts as NOT_RUNNING and is changed only through notifyExecState.
	 */
	private ExecutionState mState = ExecutionState.NOT_RUNNING;
	private FocusState mFocusState;
	
	private BaseActivity mPrevActivity = null;
	private BaseActivity mCurrentActivity = null;
	
	/**
	 * Set when a newly created activity replaces one already tracked; onActivityStarted consumes
	 * it.
	 */
	private boolean finishPreviousActivity = false;
	
	public BaseActivity getCurrentActivity() { return mCurrentActivity; }
	public BaseActivity getPreviousActivity() { return mPrevActivity; }
	
	public void setApplicationStateListener(ApplicationStateListener listener) {
		mApplicationStateListener = listener;
	}	
	/**
	 * Ignores its argument and clears whichever listener is set.
	 */
	public void removeApplicationStateListener(ApplicationStateListener listener) {
		mApplicationStateListener = null;
	}

	public void setFocusObserver(FocusObserver focusObserver) {
		mFocusObserver = focusObserver;
	}
	public void removeFocusObserver() {
		mFocusObserver = null;
	}

	@Override
	public void onFocused(BaseActivity activity) {
		// Set for any BaseActivity that gains focus, so a pending timeout does nothing when it
		// fires.
		keepAlive = true;
		if (activity == mCurrentActivity) {
			FocusState prevState = mFocusState;
			mFocusState = FocusState.FOCUSED;
			Log.i(TAG, "Application focused");
			if (mFocusObserver != null) {
				// Only a return from the plain UNFOCUSED state is forwarded; coming back from the
				// background or lock states changes mFocusState but does not call the observer.
				if (FocusState.UNFOCUSED.equals(prevState)) {
					mFocusObserver.onFocused(activity);
				}
			}
		}
	}

	/**
	 * Static, so it is shared by every observer; the timeout reads it when it fires, not when it
	 * is posted.
	 */
	private static boolean keepAlive = true;
	private Handler handler;
	private Runnable runnable;
	@Override
	public void onFocusLost(final BaseActivity activity) {
		if (activity == mCurrentActivity) {
			keepAlive = false;
			// Created lazily on the first focus loss and bound to that thread's looper.
			if (handler == null) {
				handler = new Handler();
			}
			// Cancels any earlier timeout so at most one is pending at a time.
			handler.removeCallbacks(runnable);
			runnable = new Runnable() {
				@Override
				public void run() {
					if (!keepAlive) {
						// Stop all services
						ServiceManager.stopService(EPGService.class);
						ServiceManager.stopService(SpectarDataService.class);
						ServiceManager.stopService(UserDataUpdater.class);
						ServiceManager.stopService(ReminderListUpdater.class);
						ServiceManager.stopService(EPGCleaner.class);
						activity.finish();
					}
				}
			};
			handler.postDelayed(runnable, DateUtils.HOUR_IN_MILLIS); // keep alive for an hour before finishing activity
			// The activity's own state chooses the outcome: RUNNING means a plain focus loss, such
			// as a popup; PAUSED is treated as going to the background and STOPPED as a screen
			// lock, and those two also update the execution state.
			switch (mCurrentActivity.getState()) {
				case RUNNING:
					mFocusState = FocusState.UNFOCUSED;
					Log.i(TAG, "Application lost focus");
					if (mFocusObserver != null) {
						mFocusObserver.onFocusLost(activity);
					}
					break;
				case PAUSED:
					mFocusState = FocusState.BACKGROUND_UNFOCUSED;
					Log.i(TAG, "Application sent to background");
					notifyExecState(ExecutionState.BACKGROUND_STOPPED);
					break;
				case STOPPED:
					mFocusState = FocusState.LOCK_UNFOCUSED;
					Log.i(TAG, "Application stopped due to screen lock");
					notifyExecState(ExecutionState.FOREGROUND_STOPPED);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof BaseActivity) {
			keepAlive = true;
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
			runnable = null;
			// The clients are reinitialized each time a BaseActivity is created.
			SpectarRestClient.reinitClients();
			if (mCurrentActivity == null) {
				Log.i(TAG, "Application started");
			}
			// mCurrentActivity is replaced only in onActivityStarted, so here it still holds the
			// activity being left. Either branch below sets the flag whenever such an activity
			// exists.
			mPrevActivity = mCurrentActivity;
			if (mPrevActivity != null && mPrevActivity == mCurrentActivity && mPrevActivity instanceof MainActivity) {
				Log.e(TAG, "mPrevActivity == mCurrentActivity ");
				finishPreviousActivity = true;
			}
			else
			if (mPrevActivity != null) {
				finishPreviousActivity = true;
			}
			Log.i(TAG, "Created activity: " + activity);
			App.logAppMemory();
			((BaseActivity) activity).setFocusChangeListener(this);
		}
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		if (activity instanceof BaseActivity) {
			keepAlive = true;
			Log.i(TAG, "Started activity: " + activity);
			mCurrentActivity = (BaseActivity) activity;
			switch (mState) {
			case BACKGROUND_STOPPED:
				Log.i(TAG, "Application brought to front");
				// Returning from the background restores app data; waking from a screen lock does
				// not.
				AppData.restore(false);
				break;
			case FOREGROUND_STOPPED:
				Log.i(TAG, "Application resumed due to screen wake-up");
				break;
			default:
				break;
			}
			notifyExecState(ExecutionState.RUNNING);
			// The old activity is finished only after the new one has started, and the flag is
			// cleared so this happens once.
			if (finishPreviousActivity) {
				Log.i(TAG, "Finished previous activity: " + mPrevActivity);
				mPrevActivity.finish();
				mPrevActivity = null;
				finishPreviousActivity = false;
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the current activity's destruction counts; finishing a previous activity does not
		// change the state.
		if (activity == mCurrentActivity) {
			Log.i(TAG, "Application terminated");
			notifyExecState(ExecutionState.NOT_RUNNING);
		}
	}
	
	private void notifyExecState(ExecutionState execState) {
		// The listener receives both the old and the new state, and it is called even when they
		// are equal.
		ExecutionState prevState = mState;
		mState = execState;
		if (mApplicationStateListener != null) {
			mApplicationStateListener.onStateChanged(prevState, mState);
		}
	}
}
