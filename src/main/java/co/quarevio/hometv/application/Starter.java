package co.quarevio.hometv.application;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.HeldResponseHandler;
import co.quarevio.hometv.rest.xml.IdentifyResponse;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.widget.Data;
import co.quarevio.notifications.PushNotifications;
import co.quarevio.xliff.LocalizationManager;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

/**
 * Start-up steps: the REST client, the device's UUID, its identification with the server and push
 * registration.
 */
public final class Starter {
	private static final String TAG = "Starter";
	private static final String UUID_KEY = "uuid";

	private Starter() {
	}

	/**
	 * Sets up the REST client; the web images' URLs (programme and genre images) are built on its
	 * API URL.
	 */
	public static void setupWebImageHelper() {
		SpectarRestClient.init();
	}

	/**
	 * Gestures are recognised by each TouchActivity itself; the app as a whole sets nothing up.
	 */
	public static void setupTouchEvents() {
	}

	/**
	 * Leaves the device's UUID in AppData.UUID: the one in memory, else the stored one, else a new
	 * one, which is stored. An empty UUID counts as none.
	 */
	public static void readUUID() {
		if (TextUtils.isEmpty(AppData.UUID))
			AppData.UUID = App.getStorage().readString(UUID_KEY, null);
		if (TextUtils.isEmpty(AppData.UUID)) {
			AppData.UUID = UUID.randomUUID().toString();
			storeUUID(AppData.UUID);
		}
	}

	/**
	 * Stores the device's UUID; "" wipes it, so that the next readUUID makes a new one.
	 */
	public static void storeUUID(String uuid) {
		App.getStorage().storeString(UUID_KEY, uuid);
	}

	/**
	 * Identifies this device with the server (a PUT with the device's description). The answer
	 * gives the session and the service URLs, copied into AppData; LoginActivity is then told on
	 * the main thread.
	 */
	public static void identifyClient() {
		readUUID();

		Context context = App.getContext();
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		File storage = Environment.getDataDirectory();
		String pushToken = PushNotifications.getInstance(context).getRegistarationID();

		SpectarRestClient.Config.identify(1, AppData.appPubId, TimeZone.getDefault().getID(), Build.MODEL,
				"Android", Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), App.getVersion(),
				pushToken == null ? "" : pushToken, AppData.UUID,
				screen.widthPixels, screen.heightPixels, (int) screen.xdpi, (int) screen.ydpi, true,
				storage.getTotalSpace(), storage.getFreeSpace(), memory.totalMem, memory.availMem,
				new HeldResponseHandler() {
					@Override
					public void onSuccess(String content) {
						IdentifyResponse identity;
						try {
							identity = new Persister().read(IdentifyResponse.class, content);
						} catch (Exception e) {
							onFailure(e, content);
							return;
						}
						onIdentified(identity);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.e(TAG, "Error identifying client: " + error);
						LoginActivity login = LoginActivity.getSelf();
						if (login != null)
							login.finishedStarter();
					}
				});
	}

	private static void onIdentified(IdentifyResponse identity) {
		AppData.sessionId = identity.sessionId;
		AppData.dbUrl = identity.dbUrl;
		AppData.localizationUrl = identity.localizationUrl;
		AppData.epgImagesBaseUrl = identity.epgImgBaseUrl;
		AppData.categoryIconsBaseUrl = identity.categoryIconBaseUrl;
		AppData.genresIconsBaseUrl = identity.genreIconBaseUrl;
		AppData.deliveryMethod = identity.deliveryMethod;
		AppData.defaultLanguage = identity.defaultLanguage;
		AppData.helpData = identity.helpData;
		AppData.legalData = identity.legalData;

		KeyValueStorage storage = App.getStorage();
		storage.storeString("help_data", identity.helpData);
		storage.storeString("legal_data", identity.legalData);
		if (identity.bitrates != null) {
			identity.bitrates.dumpToStorage(storage);
			Data.bitrates = identity.bitrates;
		}
		if (identity.languages != null) {
			identity.languages.dumpToStorage(storage);
			Data.languages = identity.languages;
		}
		// Kept for a login screen that opens after this answer: it fills the field from storage.
		if (identity.subscriberID != null)
			storage.storeString("subscriberId", identity.subscriberID);

		SpectarRestClient.Database.setURL(AppData.dbUrl);
		LocalizationManager.updateLocalization(AppData.localizationUrl);
		L10N.selectLanguage(storage.readString("app-lang", "en"));

		LoginActivity.loginSync.notifySync();
		LoginActivity login = LoginActivity.getSelf();
		if (login != null)
			login.setSubscriberID(identity.subscriberID);
	}

	/**
	 * Registers with the push service unless this app version already is; the registration id
	 * goes to the server with the next identification.
	 */
	public static void setupPushNotifications(Context context) {
		PushNotifications push = PushNotifications.getInstance(context);
		if (push.getRegistarationID() == null) {
			push.registerGCMAsync(new PushNotifications.RegistrationCallback() {
				@Override
				public void onSuccess(String registrationId) {
					Log.i(TAG, "Registered for push notifications");
				}

				@Override
				public void onFailure(Exception e) {
					Log.e(TAG, "Error registering for push notifications: " + e);
				}
			});
		}
	}
}
