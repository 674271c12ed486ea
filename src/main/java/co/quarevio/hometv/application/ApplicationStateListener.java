package co.quarevio.hometv.application;

/**
 * Told each time ApplicationObserver reports an execution state, even an unchanged one.
 */
public interface ApplicationStateListener {
	void onStateChanged(ExecutionState previousState, ExecutionState currentState);
}
