package co.quarevio.hometv.activity;

/**
 * Told by a BaseActivity when its window gains or loses focus.
 */
public interface FocusChangeListener {
	void onFocused(BaseActivity activity);

	void onFocusLost(BaseActivity activity);
}
