package co.quarevio.hometv.application;

/**
 * The focus of the current activity, as ApplicationObserver sees it.
 */
public enum FocusState {
	FOCUSED,
	/** lost inside the app */
	UNFOCUSED,
	/** lost by going to the background */
	BACKGROUND_UNFOCUSED,
	/** lost by the screen lock */
	LOCK_UNFOCUSED
}
