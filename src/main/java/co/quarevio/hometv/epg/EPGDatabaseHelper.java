/*
 * Keeps the local programme-guide database in step with a server copy, replacing the whole file
 * rather than building a schema, since onCreate and onUpgrade do nothing. syncDatabase asks the
 * server for its Last-Modified header and compares that time with the version and dirty flag kept
 * in App storage. When a download is needed, DownloadTask streams the file into the app's
 * databases directory, shows progress of up to 49% in the current activity, then records the new
 * version and clears the flag. Both outcomes end in onDatabaseSynced, which notifies EPGService. A
 * failed check or download offers a retry dialog, and cancelling it terminates the activity.
 */
package co.quarevio.hometv.epg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.HeadResponseHandler;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.TextField;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.InputSource;

public class EPGDatabaseHelper extends SQLiteOpenHelper {
	
	private static final boolean FORCE_LOCAL_DATABASE = false;

    private static final String TAG = "EPGDatabaseHelper";

    /**
     * Storage key set to true before each download and back to false only after a download fully
     * succeeds; readBoolean defaults it to true, so a first run with nothing stored always
     * downloads.
     */
    private static final String DB_DIRTY = "db-dirty";
    /**
     * Storage key holding the server Last-Modified time of the last completed download; it
     * defaults to 0 when nothing is stored.
     */
    private static final String EPG_DB_VERSION = "epg-db-version";
	
	private final String mName;
	private final String mDatabasePath;

	/**
	 * Create a helper object to create, open, and/or manage a database. The
	 * database is not actually created or opened until one of
	 * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
	 *
	 * @param context to use to open or create the database
	 * @param name    of the database file, or null for an in-memory database
	 */
	public EPGDatabaseHelper(final Context context, final String name) {
		// Version is fixed at 1 and both schema callbacks are empty, so the tables come only from
		// the downloaded file.
		super(context, name, null, 1);
		mName = name;
		mDatabasePath = context.getApplicationInfo().dataDir + "/databases/";
		// The directory must exist before DownloadTask opens its FileOutputStream there, because
		// that stream does not create parent directories.
		Utilities.createDirectory(mDatabasePath);
	}
	
	/**
	 * Start the database update process; EPGService is notified once the local
	 * database is synced.
	 */
	public void syncDatabase() {
		// Returns at once; the result arrives later through onDatabaseSynced, or through an error
		// dialog.
		checkServerVersion();
	}
	
	private long getLocalVersion() {
        return App.getStorage().readLong(EPG_DB_VERSION, 0);
	}

    private void checkServerVersion() {
    	
    	Log.d("Testing", "EPGDataBaseHelper / Check database");
    	
        // Captured because inside the anonymous handler below, this refers to the handler.
        final EPGDatabaseHelper helper = this;
        SpectarRestClient.Database.check(new HeadResponseHandler() {
            public void handleError() {
                final BaseActivity currentActivity = App.getCurrentActivity();
                // With no current activity, nothing is shown and the sync stops without retrying.
                if (currentActivity != null) {
                    currentActivity.hideOverlay();
                    // Retrying with this same handler keeps its error path, so the user can retry
                    // any number of times.
                    final HeadResponseHandler retryHandler = this;
                    currentActivity.showYesNo(L10N.getTarget("messages/lbl_error_db_check_title", "Greška"),
                            L10N.getTarget("messages/lbl_error_db_check_content", "Došlo je do greške prilikom kontaktiranja udaljenog poslužitelja!"),
                            L10N.getTarget("messages/lbl_error_db_check_btn_ok", "Pokušaj ponovo"),
                            L10N.getTarget("messages/lbl_error_db_check_btn_cancel", "Odustani"),
                            new BaseActivity.PopupCallback() {
                                @Override
                                public void onSuccess() {
                                    currentActivity.showOverlay();
                                    SpectarRestClient.Database.check(retryHandler);
                                }

                                @Override
                                public void onFailure() {
                                    App.getCurrentActivity().terminate();
                                }
                            });
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Log.e(TAG, "Error checking db version online: " + throwable.toString());
                handleError();
            }

            @Override
            public void onHeaders(HashMap<String, String> headers, int statusCode) {
                // The parsed header time serves as the server version; it is compared with the
                // stored one and stored after a download.
                helper.onServerVersionReceived(Utilities.getUTCTime(headers.get("Last-Modified")));
            }
        });
    }
	
	private void downloadFromServer(long version) {
		
		Log.d("Testing", "EPGDataBaseHelper / Download database from server");
		
		// Marked dirty before the transfer, so an interrupted or failed download forces a full
		// download on the next sync whatever the versions say.
		App.getStorage().storeBoolean(DB_DIRTY, true);
		
		// The parameters go in as URL string, boxed Long version and helper; doInBackground casts
		// them in this same order.
		new DownloadTask(App.getContext()).execute(SpectarRestClient.Database.getDbUrl(), version, this);
	}
	
	private void onServerVersionReceived(long serverVersion) {
		
		Log.d("Testing", "EPGDataBaseHelper / Checked database, server version received");
		
		final long localVersion = getLocalVersion();
		// The dirty check comes first and overrides the version test.
		if (App.getStorage().readBoolean(DB_DIRTY, true)) {
			Log.i(TAG, "Current db file is dirty, downloading server version... (serverVer = " + serverVersion + ")");
			downloadFromServer(serverVersion);
		} else {
			Log.i(TAG, "Checking database version: localVer = " + localVersion + ", serverVer = " + serverVersion);
			// Strictly greater: equal versions count as up to date. Example: local 1000, server
			// 2000 downloads; server 1000 goes straight to synced.
			if (serverVersion > localVersion) {
				Log.i(TAG, "Starting database download...");
				downloadFromServer(serverVersion);
			} else {
				Log.i(TAG, "Local version is newest...");
				onDatabaseSynced();
			}
		}
	}
	
	private void onDatabaseSynced() {
		
		Log.d("Testing", "EPGDataBaseHelper / Local database is synced");
		
		Log.d(TAG, "Local database synced");
		// Both outcomes, an up-to-date file and a finished download, end here.
		EPGService.getSelf().notifyDataSync();
	}
	
	/**
     * Called when the database is created for the first time. This is called
     * after the database connection is configured, and may execute PRAGMA
     * statements and query the database.
     * <p/>
     * call syncDatabase() yourself if you need fresh database!
     *
     * @param db the database.
     */
	@Override
	public final void onCreate(SQLiteDatabase db) {
    }
	
	/**
     * Called when the database needs to be upgraded.
     * <p>
     * call syncDatabase() yourself if changes has been made
     * </p>
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
	
	/**
	 * Raw AsyncTask: doInBackground fills the fields below from its parameters, and onPostExecute
	 * and the retry path read them afterwards.
	 */
	public class DownloadTask extends AsyncTask {

		private Context context;
        private EPGDatabaseHelper helper;
        private Long version;
        private String surl;

        public DownloadTask(Context context) {
			this.context = context;
		}

        public void handleError() {
            final BaseActivity currentActivity = App.getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.hideOverlay();
                currentActivity.showYesNo(L10N.getTarget("messages/lbl_error_db_download_title", "Greška"),
                        L10N.getTarget("messages/lbl_error_db_download_content", "Došlo je do greške prilikom preuzimanja tv vodiča!"),
                        L10N.getTarget("messages/lbl_error_db_download_btn_ok", "Pokušaj ponovo"),
                        L10N.getTarget("messages/lbl_error_db_download_btn_cancel", "Odustani"),
                        new BaseActivity.PopupCallback() {
                            @Override
                            public void onSuccess() {
                                currentActivity.showOverlay();
                                // A new task is created because an AsyncTask instance can be
                                // executed only once; it reuses the URL, version and helper saved
                                // by this run.
                                DownloadTask dt = new DownloadTask(App.getContext());
                                dt.execute(surl, version, helper);
                            }

                            @Override
                            public void onFailure() {
                                App.getCurrentActivity().terminate();
                            }
                        });
            }
        }

		@Override
		protected String doInBackground(Object... params) {
			HttpURLConnection connection = null;

			surl = (String)params[0];
            version = (Long)params[1];
            helper = (EPGDatabaseHelper)params[2];

            final LoadingUtilities loadUtils = new LoadingUtilities();

			try {
                URL url = new URL(surl);
				connection = (HttpURLConnection) url.openConnection();
				InputStream stream = connection.getInputStream();

                InputSource inputSource = new InputSource(stream);
				InputStream input = new BufferedInputStream(inputSource.getByteStream());
				// Opened with append false, so the existing database file is truncated and
				// rewritten in place.
				OutputStream output = new FileOutputStream(context.getApplicationInfo().dataDir + "/databases/" + SpectarRestClient.Database.getDBName(), false);

                byte data[] = new byte[65536];
                long total = 0;
                int count;
                // Default size estimate, used when the server gives no usable length.
                int totalData = 16000000;
                try {
                    // getContentLength gives -1 when the length is unknown, and the check below
                    // treats any value under 1000 as unknown.
                    totalData = connection.getContentLength();

                    if (totalData < 1000) {
                        totalData = 16000000;
                    } else {
                        // Scales the estimate up. Example: a length of 2,870,000 gives 2,870,000 /
                        // 0.287 = 10,000,000.
                        totalData = (int)(totalData/0.287f);
                    }
                    Log.d("databasesize", "database size: " + totalData);
                } catch (Exception e) {

                }

                // Views are touched only on the UI thread, so the change is posted there; it shows
                // the percent text and hides the logo.
                if (App.getCurrentActivity() != null) {
                    App.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUtils.setPercentVisibility(true);
                        }
                    });
                }
                // Final copies are needed so the anonymous Runnables can capture the values.
                final int finalTotalData = totalData;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    final long finalTotal = total;
                    if (App.getCurrentActivity() != null) {
                        App.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Maps bytes to 0–50 and caps the result at 49. Example: 5,000,000
                                // of 10,000,000 gives 25.
                                float percentage = ((float) finalTotal / finalTotalData) * 50f;
                                if (percentage > 49) {
                                    percentage = 49;
                                }
                                loadUtils.setLoadingPercent(percentage);
                            }
                        });
                    }
                }

                output.flush();
				output.close();
				input.close();
				// A null result means success; onPostExecute treats only the string "error" as
				// failure.
				return null;
			} catch (Exception e) {
				Log.e(TAG, "doInBackground exception occurred: " + e);
				// Any exception, from network, file or casts alike, becomes "error" and leads to
				// the retry dialog.
				return "error";
			} finally {
				if (connection != null) {
					// Runs on both success and failure.
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Object error) {
			if ("error".equals(error)) {
                handleError();
			} else {
				// The flag and version are stored before EPGService is notified, so a later sync
				// sees the file as clean and current.
				App.getStorage().storeBoolean(DB_DIRTY, false);
                App.getStorage().storeLong(EPG_DB_VERSION, version);
                helper.onDatabaseSynced();
			}
		}
	}

    /**
     * Caches the first non-null current activity, and later calls keep using that one even after
     * the current activity changes.
     */
    class LoadingUtilities {

        private BaseActivity currentActivity;

        private BaseActivity getCurrentActivity() {
            if (currentActivity == null) {
                currentActivity = App.getCurrentActivity();
            }
            return currentActivity;
        }

        public void setPercentVisibility(boolean showed) {
            // findViewById returns null when the view is absent; only progressBox is checked
            // before use.
            final TextField progressBox = ((TextField)getCurrentActivity().findViewById(R.id.progress_text));
            final ImageView centralImage = (ImageView)getCurrentActivity().findViewById(R.id.logo_loader);
            if (progressBox != null) {
                if (showed) {
                    // The logo is hidden only when showing the percent text; hiding the text
                    // leaves the logo as it is.
                    centralImage.setVisibility(View.GONE);
                }
                progressBox.setVisibility(showed ? View.VISIBLE : View.GONE);
            }
        }

        public void setLoadingPercent(float percent) {
            final TextField progressBox = ((TextField)getCurrentActivity().findViewById(R.id.progress_text));
            if (progressBox != null) {
                // The text must be an integer once the percent signs are removed, or parseInt
                // throws NumberFormatException.
                final int currentVal = Integer.parseInt(progressBox.getText().toString().replace("%", ""));
                // Keeps the shown value from going down. Example: with 30% shown, a percent of
                // 29.6 rounds to 30 and stays 30%, while 31.4 gives 31%.
                final int newVal = Math.max(Math.round(percent), currentVal);
                progressBox.setText(String.valueOf(newVal) + "%");
            }
        }
    }
}
