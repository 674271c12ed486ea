package co.quarevio.hometv.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import co.quarevio.hometv.application.App;

/**
 * The device's network connection, and a listener told when it changes.
 */
public final class Network {

	private static ConnectionStatus sLastStatus;
	private static ConnectionStatusListener sListener;

	private Network() {
	}

	public enum ConnectionStatus {
		NO_CONNECTION("none", "no"),
		WIFI_CONNECTION("wifi", "no"),
		MOBILE_DATA_CONNECTION("mobile", "yes"),
		OTHER_CONNECTION("other", "no");

		private final String mName;
		private final String mDetails;

		ConnectionStatus(String name, String details) {
			mName = name;
			mDetails = details;
		}

		/**
		 * The connection type: "none", "wifi", "mobile" or "other".
		 */
		public String getString() {
			return mName;
		}

		/**
		 * Whether the connection uses mobile data: "yes" or "no".
		 */
		public String getDetailsString() {
			return mDetails;
		}
	}

	public interface ConnectionStatusListener {
		void onStatusChanged(ConnectionStatus oldConnectionStatus, ConnectionStatus newConnectionStatus, String extraInfo);
	}

	/**
	 * A null context stands for the application's.
	 */
	public static ConnectionStatus getConnectionStatus(Context context) {
		if (context == null)
			context = App.getContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return ConnectionStatus.NO_CONNECTION;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return ConnectionStatus.WIFI_CONNECTION;
			case ConnectivityManager.TYPE_MOBILE:
				return ConnectionStatus.MOBILE_DATA_CONNECTION;
			default:
				return ConnectionStatus.OTHER_CONNECTION;
		}
	}

	/**
	 * Replaces the previous listener. Changes are counted from the status at this call.
	 */
	public static void setConnectionStatusListener(Context context, ConnectionStatusListener listener) {
		sLastStatus = getConnectionStatus(context);
		sListener = listener;
	}

	/**
	 * Opens the system's Wi-Fi settings. A null context stands for the application's.
	 */
	public static void openWifiChooser(Context context) {
		if (context == null)
			context = App.getContext();
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Registered for connectivity and Wi-Fi state broadcasts; tells the listener when the
	 * connection status differs from the last one seen.
	 */
	public static class StateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectionStatus status = getConnectionStatus(context);
			ConnectionStatus old = sLastStatus;
			sLastStatus = status;
			if (sListener != null && status != old)
				sListener.onStatusChanged(old, status, intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
		}
	}
}
