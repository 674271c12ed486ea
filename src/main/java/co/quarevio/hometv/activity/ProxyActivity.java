/*
 * Routes each launch: when the launcher re-opens the app inside an already running task it just
 * finishes, otherwise it reinitialises the image and REST clients, resets the PIN state and picks
 * the next screen. With no network it opens login flagged no_connection. When
 * AppData.restore(true) succeeds it reloads stored bitrates, languages and localisation, starts
 * four background services and opens the previous activity's class or HomeActivity. Otherwise it
 * asks Starter to identify the client and opens login flagged wait_starter. Both top-level
 * branches end in finish(), so this activity never stays in the task.
 */
package co.quarevio.hometv.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.application.Starter;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.service.ServiceManager;
import co.quarevio.hometv.utilities.BitrateList;
import co.quarevio.hometv.utilities.LanguageList;
import co.quarevio.hometv.widget.Data;
import co.quarevio.xliff.LocalizationManager;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ProxyActivity extends BaseActivity {
    private static final String TAG = "ProxyActivity";
    List<ActivityManager.AppTask> taskList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        App.getStorage().storeBoolean("appStarted", true);
        super.onCreate(savedInstanceState);

        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            taskList = am.getAppTasks();

        }



        boolean isTaskRoot = isTaskRoot();
        boolean hasLauncherCategory = getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
        boolean isActionNull =  getIntent().getAction() == null;
        // The action is compared only when it is non-null, so equals is never called on a null
        // action.
        boolean isActionMain = !isActionNull && getIntent().getAction().equals(Intent.ACTION_MAIN);


        Log.e(TAG, "Check intent: isTaskRoot:" + isTaskRoot +
                " hasLauncherCategory:" + hasLauncherCategory
                + " isActionNull:" + isActionNull
                + " isActionMain:" + isActionMain)

                ;


        // A launch that creates the task makes this activity its root and takes the else branch; a
        // launcher MAIN intent arriving while another activity is already the root matches here.
        if (!isTaskRoot && hasLauncherCategory && !isActionNull && isActionMain) {
            // Android launched another instance of the root activity into an existing task
            //so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie: the last state of this task)
            finish();
            getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
            Log.e(TAG, "onCreate after finish()");

        } else {

            // Image and REST clients are rebuilt before any request or service below can use them.
            Starter.setupWebImageHelper();
            SpectarRestClient.reinitClients();

            Log.d(TAG, "Network connection: " + Network.getConnectionStatus(this).getString());

            Log.d(TAG, "Network connection details: " + Network.getConnectionStatus(this).getDetailsString());



        // The PIN flag is cleared both in storage and in the in-memory JustData copy, so the two
        // agree that no PIN has been entered since this launch.
        App.getStorage().storeLong("timeLostFocus", System.currentTimeMillis());
        App.getStorage().storeBoolean("pinEntered", false);
        JustData.pinEntered = false;


        // Connectivity is checked before restore, so without a network the saved session is not
        // restored and login is told why through no_connection.
        if (Network.getConnectionStatus(this).equals(Network.ConnectionStatus.NO_CONNECTION)) {
            startActivity(new Intent(App.getContext(), LoginActivity.class).putExtra("no_connection", true));
        } else {
            if (AppData.restore(true)) {
                Log.d(TAG, "restore");
                App.isActive = true;

                // Bitrate and language lists are rebuilt from storage into the static Data holder
                // before any service starts.
                BitrateList bitrates = new BitrateList();
                bitrates.getFromStorage(App.getStorage());
                Data.bitrates = bitrates;
                LanguageList languages = new LanguageList();
                languages.getFromStorage(App.getStorage());
                Data.languages = languages;

                // Falls back to "en" when no language was stored; the localisation is refreshed
                // from the restored AppData.localizationUrl before the language is selected.
                String appLang = App.getStorage().readString("app-lang", "en");
                LocalizationManager.updateLocalization(AppData.localizationUrl);
                L10N.selectLanguage(appLang);

                App.keepUserLoggedIn = true;

                // The database URL comes from the restored AppData and is set before the services
                // below are started.
                SpectarRestClient.Database.setURL(AppData.dbUrl);

                ServiceManager.startService(EPGService.class);
                ServiceManager.startService(SpectarDataService.class);
                ServiceManager.startService(UserDataUpdater.class);
                ServiceManager.startService(ReminderListUpdater.class);

                Crashlytics.setUserName("Profile ID: " + AppData.profileId);
                Crashlytics.setUserEmail("AppPublication ID: home_tv_mobile_android");
                Crashlytics.setUserIdentifier("UUID: " + AppData.UUID);
                // Starts a new instance of the previous activity's class, not the instance itself;
                // with no previous activity HomeActivity opens and is asked to set up push
                // notifications.
                if(App.getPreviousActivity() != null){
                    Log.e(TAG, "App.getPreviousActivity():" + App.getPreviousActivity());
                    startActivity(new Intent(App.getContext(), App.getPreviousActivity().getClass()));
                }else {
                    startActivity(new Intent(App.getContext(), HomeActivity.class).putExtra("setup-push-notifications",true));
                }
            } else {
                // No restorable session: client identification is started and LoginActivity is
                // told through wait_starter to wait for it.
                Starter.identifyClient();

                startActivity(new Intent(App.getContext(), LoginActivity.class).putExtra("wait_starter", true));
            }
        }
            // Runs after every path of the else branch, closing this activity whichever screen was
            // started.
            finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // An intent delivered to an existing instance is only logged; none of the routing in
        // onCreate runs again.
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
    }

}
