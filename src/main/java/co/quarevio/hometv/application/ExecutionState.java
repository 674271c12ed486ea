package co.quarevio.hometv.application;

/**
 * Where the application is, as ApplicationObserver sees it.
 */
public enum ExecutionState {
	NOT_RUNNING,
	RUNNING,
	/** sent to the background */
	BACKGROUND_STOPPED,
	/** stopped in the foreground, by the screen lock */
	FOREGROUND_STOPPED
}
