package co.quarevio.hometv.application;

import co.quarevio.hometv.activity.BaseActivity;

/**
 * Told when the current activity loses focus inside the app (a popup or dialog) and when it gets
 * it back.
 */
public interface FocusObserver {
	void onFocused(BaseActivity activity);

	void onFocusLost(BaseActivity activity);
}
