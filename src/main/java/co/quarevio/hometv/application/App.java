/*
 * Serves as the application singleton: onCreate stores the instance in sInstance and builds the
 * context, preference storage, version and device id that the static getters hand out, and those
 * getters return null until then. It registers ApplicationObserver for activity lifecycle
 * callbacks, which is how getCurrentActivity and getPreviousActivity are answered, and it
 * registers a network state receiver for connectivity and Wi-Fi changes. Queued REST error reports
 * can be written to a file in the app's files directory and read back. The rest handles teardown
 * (logout, receiver removal, stopping background services), memory logging on trim events, media
 * player cleanup on a crash and wiping of app data.
 */
package co.quarevio.hometv.application;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.epg.EPGCleaner;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.service.ServiceManager;
import co.quarevio.hometv.utilities.DeviceID;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.utilities.Utilities;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class App extends MultiDexApplication implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "App";

	/**
	 * Set by the first onCreate; every static getter reads through it and yields null while it is
	 * unset.
	 */
	private static App sInstance;
	private Network.StateChangeReceiver mNetworkStateChangeReceiver;

	private ApplicationObserver appObserver = new ApplicationObserver();

	private static final String PREFS_NAME = "hometv-prefs-storage";
	private Context mAppContext;
	private KeyValueStorage mAppStorage;

	private String mDeviceId;
	private String mVer;

	/**
	 * Both flags are compile-time false and are exposed only through the getters below.
	 */
	private static final boolean loadOnlyOne = false;
	private static final boolean showTill6am = false;
	private static Thread.UncaughtExceptionHandler sDefaultUEH;

	public static boolean loadOnlyOne() {
		return loadOnlyOne;
	}

	public static boolean showTill6am() {
		return showTill6am;
	}

	/**
	 * Whether the user chose to stay logged in. If false, the user session
	 * is logged out when the application is destroyed.
	 */
	public static boolean keepUserLoggedIn = false;
	public static boolean isActive = false;

	public static App getSelf() {
		return sInstance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files before any code from them is loaded, so it must run
		// right after the base context is attached.
		MultiDex.install(this);
	}

	public static KeyValueStorage getStorage() {
		return (sInstance == null ? null : (sInstance.mAppStorage));
	}

	public static String getVersion() {
		return (sInstance == null ? null : (sInstance.mVer));
	}

	public static String getDeviceId_2() {
		return (sInstance == null ? null : sInstance.mDeviceId);
	}

	public static Context getContext() {
		return (sInstance == null ? null : sInstance.mAppContext);
	}

	public static BaseActivity getCurrentActivity() {
		BaseActivity act = null;
		try {
			// A null sInstance throws here and the catch turns that into a null result, so callers
			// get null before onCreate as well as when no activity is tracked.
			act = sInstance.appObserver.getCurrentActivity();
		} catch (Throwable ignore) {
		}
		return act;
	}

	public static BaseActivity getPreviousActivity() {
		BaseActivity act = null;
		try {
			act = sInstance.appObserver.getPreviousActivity();
		} catch (Throwable ignore) {
		}
		return act;
	}

	/**
	 * Points to error_reports.dat under the files directory; it is assigned in onCreate, so the
	 * error-report methods need onCreate to have run.
	 */
	private File errorReports;

	private boolean setupErrorReporting() {
		boolean success = true;
		// Only creates an empty file when none exists; an existing file is left untouched and the
		// method returns true.
		if (!errorReports.exists()) {
			try {
				errorReports.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Error creating error reports!");
				success = false;
			}
		}
		return success;
	}

	public boolean obtainErrorReports() {
		boolean success = true;
		try {
			FileInputStream fis = new FileInputStream(errorReports);
			// Reads the layout that saveErrorReports writes: an int count, then that many
			// serialized Request objects, each offered to the shared reportsQueue. An empty file
			// as created by setupErrorReporting has no object stream header, so the constructor
			// throws and false is returned.
			ObjectInputStream ois = new ObjectInputStream(fis);
			int count = ois.readInt();
			for (int x = 0; x < count; ++x) {
				SpectarRestClient.Error.reportsQueue
						.offer((SpectarRestClient.Error.Request) ois.readObject());
			}
			ois.close();
		} catch (Exception e) {
			Log.e(TAG, "Error reading error reports!");
			success = false;
		}
		return success;
	}

	public boolean saveErrorReports() {
		boolean success = true;
		try {
			FileOutputStream fos = new FileOutputStream(errorReports);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// The count is written first so obtainErrorReports knows how many objects follow; the
			// queue must not change between this size call and the loop, or the count and the
			// objects written would disagree.
			oos.writeInt(SpectarRestClient.Error.reportsQueue.size());
			for (SpectarRestClient.Error.Request request : SpectarRestClient.Error.reportsQueue) {
				oos.writeObject(request);
			}
			oos.close();
		} catch (Exception e) {
			Log.e(TAG, "Error reading error reports!");
			success = false;
		}
		return success;
	}

	public void setupTranslations() {
		// nothing to do here
	}

	/**
	 * Returns the stored name, or null when storage is not yet available, so callers can tell
	 * whether the write happened; the key is shared with getLastUsername.
	 */
	public String setLastUsername(String lastUsername) {
		KeyValueStorage storage = getStorage();
		if (storage == null) {
			lastUsername = null;
		} else {
			storage.storeString("last-username", lastUsername);
		}
		return lastUsername;
	}

	public String getLastUsername() {
		KeyValueStorage storage = getStorage();
		if (storage != null) {
			return storage.readString("last-username", null);
		}
		return null;
	}

	@Override
	public void onCreate() {
		// A second onCreate while an instance exists skips initialization and runs the onDestroy
		// teardown instead.
		if (sInstance != null) {
			Log.e(TAG, "ON_CREATE reenter");
			onDestroy();
		} else {
			// Keeps the handler that was installed before this one so uncaughtException can pass
			// the crash on to it.
			sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

			Log.d(TAG, "Application created");

			// Assigned before the lines below because getContext and App.getSelf read through
			// sInstance: assigning it later would give DeviceID a null context and throw a
			// NullPointerException at the registerReceiver call.
			sInstance = this;

			mAppContext = this.getApplicationContext();

			mAppStorage = new KeyValueStorage(this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE));

			// version is stored from manifest
			mVer = Utilities.getPackageInfo().versionName;

			// get device id
			mDeviceId = DeviceID.getID(getContext());

			errorReports = new File(getFilesDir() + "/error_reports.dat");
			setupErrorReporting();
			registerActivityLifecycleCallbacks(appObserver);
			mNetworkStateChangeReceiver = new Network.StateChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			App.getSelf().registerReceiver(mNetworkStateChangeReceiver, filter);

			super.onCreate();
			Fabric.with(this, new Crashlytics());
		}
	}

	/**
	 * Not an Application lifecycle callback; in this code it is reached only from a re-entered
	 * onCreate. It kills background processes of this package, logs the session out unless
	 * keepUserLoggedIn is set, drops the network receiver and stops four background services.
	 */
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(App.getSelf().getPackageName());

		if (!keepUserLoggedIn && AppData.sessionId != null) {
			SpectarRestClient.User.logout(AppData.sessionId, new AsyncHttpResponseHandler());
		}

		if (mNetworkStateChangeReceiver != null) {
			unregisterReceiver(mNetworkStateChangeReceiver);
		}

		// Stop all background services
		ServiceManager.stopService(EPGService.class);
		ServiceManager.stopService(SpectarDataService.class);
		ServiceManager.stopService(UserDataUpdater.class);
		ServiceManager.stopService(ReminderListUpdater.class);
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
		// Releases the MainActivity media player first so playback stops before the process dies;
		// getCurrentActivity is read again on each use.
		if (getCurrentActivity() != null) {
			if (getCurrentActivity() instanceof MainActivity && getCurrentActivity() != null) {
				if (((MainActivity) getCurrentActivity()).mMediaPlayer != null) {
					((MainActivity) getCurrentActivity()).mMediaPlayer.stop();
					((MainActivity) getCurrentActivity()).mMediaPlayer.release();
				}
			}
		}
		Log.e(TAG, "Application terminated!", throwable);

		// Delegates to the handler captured in onCreate, which must have run or this throws.
		sDefaultUEH.uncaughtException(thread, throwable);
	}

	@Override
	public void onTrimMemory(int level) {
		// Cases without a break fall through: TRIM_MEMORY_RUNNING_MODERATE logs the lines for 5,
		// 10 and 15, TRIM_MEMORY_BACKGROUND logs 40, 60 and 80, and UI_HIDDEN logs only 20.
		switch (level) {
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
				Log.e(TAG, "onTrimMemory level:5");
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
				Log.e(TAG, "onTrimMemory level:10");
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				Log.e(TAG, "onTrimMemory level:15");
				break;
			case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
				Log.e(TAG, "onTrimMemory level:20");
				break;
			case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
				Log.e(TAG, "onTrimMemory level:40");
			case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
				Log.e(TAG, "onTrimMemory level:60");
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				Log.e(TAG, "onTrimMemory level:80");
				break;
			default:
				break;
		}
		// Every level, including unlisted ones, ends with a memory dump before the framework call.
		logAppMemory();
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		Log.e(TAG, "onLowMemory");
		logAppMemory();
		super.onLowMemory();
	}

	/**
	 * Logs the large memory class, device memory totals on API 16 and up, and per-category memory
	 * stats of this process on API 23 and up; getSelf must be non-null.
	 */
	public static void logAppMemory() {
		ActivityManager am = (ActivityManager) getSelf().getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getLargeMemoryClass();
		Log.e(TAG, "App large memory size: " + memClass);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Log.e(TAG, "App memory info: " +
					"totalMem:" + memoryInfo.totalMem +
					" availMem:" + memoryInfo.availMem +
					" trashold:" + memoryInfo.threshold );
		}

		// getProcessMemoryInfo takes an array of pids and returns one entry per pid, so the loop
		// below runs once, for this process.
		int pid[] = new int[1];
		pid[0] = android.os.Process.myPid();
		Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pid);

		Log.e(TAG, "-------- memoryInfos --------");
		Log.e(TAG, "PID: " + pid[0]);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < memoryInfos.length; i++) {
				Log.e(TAG, "summary.java-heap:" + memoryInfos[i].getMemoryStat("summary.java-heap"));
				Log.e(TAG, "summary.native-heap:" + memoryInfos[i].getMemoryStat("summary.native-heap"));
				Log.e(TAG, "summary.code:" + memoryInfos[i].getMemoryStat("summary.code"));
				Log.e(TAG, "summary.stack:" + memoryInfos[i].getMemoryStat("summary.stack"));
				Log.e(TAG, "summary.graphics:" + memoryInfos[i].getMemoryStat("summary.graphics"));
				Log.e(TAG, "summary.private-other:" + memoryInfos[i].getMemoryStat("summary.private-other"));
				Log.e(TAG, "summary.system:" + memoryInfos[i].getMemoryStat("summary.system"));
				Log.e(TAG, "summary.total-pss:" + memoryInfos[i].getMemoryStat("summary.total-pss"));
				Log.e(TAG, "summary.total-swap:" + memoryInfos[i].getMemoryStat("summary.total-swap"));
			}
		}
	}

	public void clearApplicationData() {
		File cache = getCacheDir();
		// The cache directory's parent is taken as the app data directory, whose entries are
		// deleted after the cache entries.
		File appDir = new File(cache.getParent());
		String[] cacheChildren = cache.list();
		for (String child : cacheChildren) {
			deleteFile(new File(cache, child));
		}
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				// The lib entry is kept out of the deletion.
				if (!s.equals("lib")) {
					deleteFile(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Recurses into directories and deletes files; null input counts as success and returns true.
	 */
	public static boolean deleteFile(File file) {
		boolean deleted = true;
		if (file != null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					// The recursive call comes before && deleted so every child is still attempted
					// after an earlier failure, while the result stays false once any deletion
					// fails.
					deleted = deleteFile(new File(file, children[i])) && deleted;
				}
			} else {
				deleted = file.delete();
			}
		}
		return deleted;
	}

	private void killApp() {
		try {
			ServiceManager.stopService(EPGService.class);
			ServiceManager.stopService(SpectarDataService.class);
			ServiceManager.stopService(UserDataUpdater.class);
			ServiceManager.stopService(ReminderListUpdater.class);
			ServiceManager.stopService(EPGCleaner.class);
			if (App.getCurrentActivity() != null) {
				App.getCurrentActivity().finish();
			}
			System.runFinalization();
			System.exit(0);
		} catch (Exception ignore) {
		}
	}
}
