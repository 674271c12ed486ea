package co.quarevio.hometv.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.epg.EPGCleaner;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.service.ServiceManager;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.SelectorMenu;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.LinkedList;

/**
 * Base of every screen. The loader overlay and the popups are extra children of the content view;
 * one popup shows at a time and later ones wait in a queue.
 */
public class BaseActivity extends Activity {

	public enum State {
		RUNNING, PAUSED, STOPPED
	}

	public interface PopupCallback {
		void onSuccess();

		void onFailure();
	}

	public interface ErrorPopupCallback {
		void onClose();
	}

	/** Loader view, inflated by the screen from loader_animation; null until then. */
	protected View mOverlay;

	private State mState = State.STOPPED;
	private FocusChangeListener mFocusChangeListener;
	private View mActivePopup;
	private final LinkedList<View> mPendingPopups = new LinkedList<>();

	private ViewGroup getContent() {
		return (ViewGroup) findViewById(android.R.id.content);
	}

	private View inflatePopup(final String title, final String message, final String ok, final String cancel) {
		final View popup = getLayoutInflater().inflate(R.layout.popup, getContent(), false);
		((TextView) popup.findViewById(R.id.popup_title)).setText(title);
		((TextView) popup.findViewById(R.id.popup_message)).setText(message);
		((TextView) popup.findViewById(R.id.popup_ok)).setText(ok);
		final TextView cancelBtn = (TextView) popup.findViewById(R.id.popup_cancel);
		cancelBtn.setText(cancel);
		cancelBtn.setVisibility(cancel == null ? View.GONE : View.VISIBLE);
		return popup;
	}

	/**
	 * Buttons close the popup first, so a callback may show the next one.
	 */
	private void setButton(final View popup, final int id, final Runnable action) {
		popup.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
				action.run();
			}
		});
	}

	private void showPopup(final View popup) {
		mPendingPopups.add(popup);
		checkPendingPopups();
	}

	public void showError(final String title, final String message) {
		showError(title, message, null);
	}

	public void showError(final String title, final String message, final ErrorPopupCallback callback) {
		final View popup = inflatePopup(title, message, L10N.getTarget("messages/lbl_popup_btn_ok", "U redu"), null);
		setButton(popup, R.id.popup_ok, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onClose();
				}
			}
		});
		showPopup(popup);
	}

	public void showYesNo(final String title, final String message, final String ok, final String cancel,
			final PopupCallback callback) {
		final View popup = inflatePopup(title, message, ok, cancel);
		setButton(popup, R.id.popup_ok, new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
		setButton(popup, R.id.popup_cancel, new Runnable() {
			@Override
			public void run() {
				callback.onFailure();
			}
		});
		showPopup(popup);
	}

	public View getActivePopup() {
		return mActivePopup;
	}

	public void closePopup() {
		if (mActivePopup != null) {
			getContent().removeView(mActivePopup);
			mActivePopup = null;
			checkPendingPopups();
		}
	}

	/**
	 * Shows the next queued popup when none is up.
	 * @return true if a popup is showing.
	 */
	public boolean checkPendingPopups() {
		if (mActivePopup == null && !mPendingPopups.isEmpty()) {
			mActivePopup = mPendingPopups.poll();
			getContent().addView(mActivePopup);
		}
		return mActivePopup != null;
	}

	/**
	 * Asks for the PIN. A right PIN is kept for the session; a wrong one or cancel gives onFailure.
	 */
	public void enterPin(final int level, final PopupCallback callback) {
		final View popup = inflatePopup(L10N.getTarget("messages/lbl_pin_title", "PIN"),
				L10N.getTarget("messages/lbl_pin_content", "Unesite PIN"),
				L10N.getTarget("messages/lbl_popup_btn_ok", "U redu"),
				L10N.getTarget("messages/lbl_popup_btn_cancel", "Odustani"));
		final EditText pin = (EditText) popup.findViewById(R.id.popup_pin);
		pin.setVisibility(View.VISIBLE);
		setButton(popup, R.id.popup_ok, new Runnable() {
			@Override
			public void run() {
				if (pin.getText().toString().equals(App.getStorage().readString("pin", JustData.pin))) {
					JustData.pinEntered = true;
					App.getStorage().storeBoolean("pinEntered", true);
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		});
		setButton(popup, R.id.popup_cancel, new Runnable() {
			@Override
			public void run() {
				callback.onFailure();
			}
		});
		showPopup(popup);
	}

	/**
	 * @return true, after calling onSuccess, when both ratings are allowed or the PIN was entered
	 *         this session; false when the PIN popup is shown instead.
	 */
	public boolean enterPin(final int level, final String programmeRating, final String channelRating,
			final PopupCallback callback) {
		if (JustData.isPinEntered() || (Utilities.allowRating(JustData.getRating(), programmeRating)
				&& Utilities.allowRating(JustData.getRating(), channelRating))) {
			callback.onSuccess();
			return true;
		}
		enterPin(level, callback);
		return false;
	}

	public void showOverlay() {
		if (mOverlay != null && mOverlay.getParent() == null) {
			getContent().addView(mOverlay);
		}
	}

	public void showOverlay(final int drawableRes) {
		if (mOverlay != null) {
			((ImageView) mOverlay.findViewById(R.id.logo_loader)).setImageResource(drawableRes);
		}
		showOverlay();
	}

	public void showOverlay(final String logoUrl) {
		if (mOverlay != null) {
			UrlImageViewHelper.setUrlDrawable((ImageView) mOverlay.findViewById(R.id.logo_loader), logoUrl);
		}
		showOverlay();
	}

	public void hideOverlay() {
		removeOverlay();
	}

	public void removeOverlay() {
		if (mOverlay != null && mOverlay.getParent() != null) {
			((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
		}
	}

	/**
	 * Joins the top menu to ActivityManager and selects this screen's button.
	 */
	protected void setupActivitySelector(final SelectorMenu menu) {
		menu.setSelectionListener(ActivityManager.getInstance(this));
		final Integer id = ActivityManager.getActivityId(this);
		if (id != null) {
			menu.performSelect(id);
		}
	}

	/** @return true if the screen handled Back itself. */
	public boolean onBackKeyPressed() {
		return false;
	}

	/** @return true if the screen handled Menu. */
	public boolean onMenuKeyPressed() {
		return false;
	}

	/** @return true if the screen handled Search. */
	public boolean onSearchKeyPressed() {
		return false;
	}

	/** @return true if a previous screen was started. */
	public boolean goBack() {
		return false;
	}

	/**
	 * No screen keeps a back stack: Back goes to the previous screen, else to the start screen,
	 * and leaves the app from there.
	 */
	public void performActionBack() {
		if (!onBackKeyPressed() && !goBack() && !ActivityManager.getInstance(this).goBack2Start()) {
			finish();
		}
	}

	public boolean performActionMenu() {
		return onMenuKeyPressed();
	}

	@Override
	public void onBackPressed() {
		performActionBack();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && performActionMenu()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		return onSearchKeyPressed();
	}

	public void redirectLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * Ends the app: stops the services and closes the screen.
	 */
	public void terminate() {
		ServiceManager.stopService(EPGService.class);
		ServiceManager.stopService(SpectarDataService.class);
		ServiceManager.stopService(UserDataUpdater.class);
		ServiceManager.stopService(ReminderListUpdater.class);
		ServiceManager.stopService(EPGCleaner.class);
		finish();
	}

	public State getState() {
		return mState;
	}

	public void setFocusChangeListener(final FocusChangeListener listener) {
		mFocusChangeListener = listener;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mFocusChangeListener != null) {
			if (hasFocus) {
				mFocusChangeListener.onFocused(this);
			} else {
				mFocusChangeListener.onFocusLost(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mState = State.RUNNING;
	}

	@Override
	protected void onPause() {
		mState = State.PAUSED;
		super.onPause();
	}

	@Override
	protected void onStop() {
		mState = State.STOPPED;
		super.onStop();
	}
}
