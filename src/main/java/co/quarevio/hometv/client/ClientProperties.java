package co.quarevio.hometv.client;

import android.app.Activity;
import android.os.Build;

/**
 * Properties of this client: the media player the player screen uses, the screen and the device.
 */
public class ClientProperties {

	/**
	 * A screen that plays media; getPlayer() names its public field holding the player.
	 */
	public interface PlayerActivity {
		String getPlayer();

		Activity getActivity();
	}

	private final Activity mActivity;
	private final MediaPlayerConf mPlayerConf;

	private ClientProperties(PlayerActivity playerActivity) {
		mActivity = playerActivity.getActivity();
		String playerClass = null;
		try {
			Object player = mActivity.getClass().getField(playerActivity.getPlayer()).get(mActivity);
			playerClass = player.getClass().getName();
		} catch (Exception e) {
			// no such player field, or no player yet: the default player is assumed
		}
		mPlayerConf = MediaPlayerConf.forType(playerClass);
	}

	public static ClientProperties obtain(PlayerActivity playerActivity) {
		return new ClientProperties(playerActivity);
	}

	public String getMediaPlayerSignature() {
		return mPlayerConf.signature;
	}

	/**
	 * The native player comes with the system, so its version is the system's.
	 */
	public String getMediaPlayerVersion() {
		return Build.VERSION.RELEASE;
	}

	public ScreenInfo getScreenInfo() {
		return new ScreenInfo(mActivity.getWindowManager().getDefaultDisplay());
	}

	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
