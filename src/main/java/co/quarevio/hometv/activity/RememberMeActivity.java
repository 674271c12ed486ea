/*
 * Logs a remembered user back in with the username, password and subscriber ID kept in storage,
 * showing the home layout under a loader overlay meanwhile. Login starts at once when
 * AppData.sessionId is set, or when LoginActivity.loginSync reports that the device has been
 * identified. A successful login stores the new tokens and profile fields, sends an asynchronous
 * profile request and immediately calls proceed, which starts the background services and replaces
 * this screen with HomeActivity. Failures redirect to login and show an error or a retry dialog.
 * The live instance is kept in a static field exposed by getSelf.
 */
package co.quarevio.hometv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.XMLResponseHandler;
import co.quarevio.hometv.rest.xml.IdentifyResponse;
import co.quarevio.hometv.rest.xml.LoginResponse;
import co.quarevio.hometv.rest.xml.ProfileResponse;
import co.quarevio.hometv.service.ServiceManager;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.utilities.SynchronizationObserver;
import co.quarevio.hometv.utilities.Synchronizer;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.SpectarData;
import co.quarevio.hometv.widget.base.SelectorMenu;

import com.crashlytics.android.Crashlytics;

public class RememberMeActivity extends BaseActivity {

    /**
     * Holds the most recently created instance; onDestroy clears it only when that same instance
     * is destroyed, so a destroyed older instance never wipes a newer one.
     */
    private static RememberMeActivity sInstance;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate so getSelf already returns this instance while the base
        // class sets itself up.
        sInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Setting up menu
        setupActivitySelector((SelectorMenu) findViewById(R.id.main_menu));
        // The stored app language, or "en" when none is stored, is selected before any label below
        // is looked up.
        L10N.selectLanguage(App.getStorage().readString("app-lang", "en"));
        final TextView menuTitle = (TextView) findViewById(R.id.menu_caption);
        if(menuTitle != null) {
            menuTitle.setText(L10N.getTarget("home/lbl_title", "Naslovnica"));
        }
        // The loader view is inflated only when none exists yet and is then reused by showOverlay.
        if(mOverlay == null){
            mOverlay = getLayoutInflater().inflate(R.layout.loader_animation, null);
        }
        showOverlay(R.drawable.login_logo);

        // Logs in once the device is identified.
        if (AppData.sessionId != null) {
            executeLogin();
        } else {
            // Without a session ID the login is deferred: the observer calls executeLogin on this
            // instance once loginSync reports a sync.
            LoginActivity.loginSync.addObserver(new SynchronizationObserver() {
                @Override
                public void onSynced(Synchronizer origin) {
                    executeLogin();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // The offline check runs only when no popup is already showing, so coming back to the
        // screen with a popup open does not stack a second error.
        if (getActivePopup() == null) {
            if (Network.getConnectionStatus(this).equals(Network.ConnectionStatus.NO_CONNECTION)) {
                showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"),
                        L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));

                redirectLogin();
            }

        }
        super.onStart();
    }

    /**
     * Each stored credential defaults to an empty string; the login name joins username and
     * subscriber ID with "@", so username "user1" and subscriberId "123" are sent as "user1@123"
     * together with the session ID and password.
     */
    public void executeLogin() {
        Log.d("Testing", "LoginActivity / Starting login execute");
        final String username = App.getStorage().readString("username", "");
        final String password = App.getStorage().readString("password", "");
        final String subscriberId = App.getStorage().readString("subscriberId", "");

        SpectarRestClient.User.action("login").withParams(AppData.sessionId, username + "@" + subscriberId, password).withHandler(new XMLResponseHandler<LoginResponse>(LoginResponse.class) {
            // Shared failure path: it first redirects to login, then, if an activity is in front,
            // shows either the no-internet error or a retry dialog whose confirm button shows the
            // overlay again and resends the same login request through handler.
            public void handleError() {
                redirectLogin();
                final BaseActivity current = App.getCurrentActivity();
                if (current != null) {
                    final Network.ConnectionStatus connStatus = Network.getConnectionStatus(LoginActivity.getSelf());
                    // Reporting a connection error. First thing, maybe we don't have internet access ?
                    Log.d("Login", "Active connection: " + connStatus.getString());
                    if (connStatus.equals(Network.ConnectionStatus.NO_CONNECTION)) {
                        showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"),
                                L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));
                    } else {
                        current.showYesNo(L10N.getTarget("messages/lbl_error_login_title", "Greška"),
                                L10N.getTarget("messages/lbl_error_login_content", "Došlo je do greške prilikom prijave!"),
                                L10N.getTarget("messages/lbl_error_login_btn_ok", "Pokušaj ponovo"),
                                L10N.getTarget("messages/lbl_error_login_btn_cancel", "Odustani"), new BaseActivity.PopupCallback() {
                            @Override
                            public void onSuccess() {
                                current.showOverlay(R.drawable.login_logo);
                                handler.resendRequest();
                            }

                            @Override
                            public void onFailure() {
                                Log.d("Testing login","login failure");
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(final Throwable error, final String content) {
                Log.d("Testing login",String.valueOf(content));
                Log.d("Testing login","Error code" +error.toString());
                // if we have no message, we need to report this KO exception
                if (failureHasNoMessage(content)) {
                    SpectarRestClient.Error.reportException(null, SpectarRestClient.Error.Level.ERR, "Error during login: " + content, Utilities.getStackTrace(), null);
                    Log.d("Login", "Error logging in: " + error.toString());
                    Log.d("Login", "Server responded with: " + content);

                    handleError();
                }
            }

            @Override
            public void onSuccessWithData(final LoginResponse profileInformation) {
                Log.d("Testing login", "LoginActivity / User successfully logged in");
                Log.d("Testing login", "User successfully logged in...");
                AppData.sessionToken = profileInformation.sessionToken;
                AppData.streamingToken = profileInformation.streamingToken;
                // The access token is a SHA-1 hash of the device UUID and the new session token,
                // so it changes with every login; the profile request below is authenticated with
                // it.
                AppData.accessToken = Utilities.hashWith("SHA-1", AppData.UUID, AppData.sessionToken);
                AppData.profileId = String.valueOf(profileInformation.id);

                // userResources is static state left by the identify response; when it is null,
                // userProfileService keeps whatever value it had before.
                if (IdentifyResponse.userResources != null) {
                    AppData.userProfileService = IdentifyResponse.userResources.getValueByName("profile");
                }

                // AppData is persisted before the profile request is sent, so the new tokens are
                // saved whatever that request returns.
                AppData.store();

                Crashlytics.setUserName("Profile ID: " + AppData.profileId);
                Crashlytics.setUserEmail("AppPublication ID: home_tv_mobile_android");
                Crashlytics.setUserIdentifier("UUID: " + AppData.UUID);

                // Login fields go to persistent storage, and rating, PIN and hidePrograms are also
                // mirrored into JustData so in-memory checks see the same values without reading
                // storage.
                final KeyValueStorage storage = App.getStorage();
                storage.storeBoolean("data3g", profileInformation.use3g.value);
                storage.storeBoolean("data3g_readonly", profileInformation.use3g.isReadOnly);
                storage.storeString("pin", profileInformation.pin);
                storage.storeString("name", profileInformation.firstName);
                storage.storeString("surname", profileInformation.lastName);
                storage.storeString("email", profileInformation.email);
                storage.storeString("userRating", profileInformation.rating);
                JustData.setRating(profileInformation.rating);
                storage.storeBoolean("pinEntered", false);
                JustData.pinEntered = false;
                storage.storeString("pin", profileInformation.pin);
                JustData.pin = profileInformation.pin;
                // The subscriber ID read at the start of executeLogin is written back here; the
                // profile reply may replace it later.
                storage.storeString("subscriberId", subscriberId);
                storage.storeBoolean("hidePrograms", profileInformation.hidePrograms());
                JustData.setHidePrograms(profileInformation.hidePrograms());

                // get remaining profile settings
                Log.d("Testing", "LoginActivity / Stored user data");

                Log.d("Testing", "LoginActivity / Starting getting user profile.");
                // The profile request is asynchronous and proceed runs right after it is sent, so
                // HomeActivity can start before these fields arrive; the callbacks write only to
                // storage, JustData, FiltersHelper and SpectarData, never to this activity's
                // views.
                SpectarRestClient.User.profile(AppData.sessionId, AppData.accessToken, new XMLResponseHandler<ProfileResponse>(ProfileResponse.class) {
                    @Override
                    public void onFailure(final Throwable error, final String content) {
                        Log.e("RestClient", "Error obtaining profile info: " + error);
                        Log.e("RestClient", "Server responded with: " + content);
                        // We didn't really got a reply ...
                    }

                    @Override
                    public void onSuccessWithError(final String message, final int status) {
                        Log.e("RestClient", "Error obtaining profile info: " + message);
                        // We will not handle it ...
                    }

                    @Override
                    public void onSuccessWithData(final ProfileResponse data) {
                        // And here, we do our setup, including filters and remaining infos

                        Log.d("Testing", "LoginActivity / Got user profile");
                        storage.storeString("subscriptionExpirationDate", data.subscriptionExpirationDate);
                        if (data.profileUpdateDate != null) {
                            storage.storeLong("profileUpdatedAt", data.profileUpdateDate.getTime());
                        }
                        storage.storeString("maxAllowedDevices", data.maxAllowedDevices);
                        storage.storeString("activeDevices", data.activeDevices);
                        storage.storeString("ratingType", data.ratingType);
                        storage.storeString("rating", data.rating);
                        storage.storeString("userRating", data.rating);
                        JustData.setRating(data.rating);
                        storage.storeString("subscriberId", data.subscriberId);
                        storage.storeString("subscriberId", data.externalId);
                        storage.storeString("externalId", data.externalId);
                        storage.storeString("username", data.username);
                        storage.storeString("pin", data.pin);
                        JustData.pin = data.pin;
                        storage.storeString("purchasePin", data.purchasePin);
                        JustData.purchasePin = data.purchasePin;
                        storage.storeString("app-lang", data.activeLanuage);
                        storage.storeBoolean("forceFullscreen", data.forceFullscreen());
                        // Filters are set up from the profile's active filters on every successful
                        // login.
                        FiltersHelper.setupFilters(data.activeFilters);
                        storage.storeBoolean("hidePrograms", data.hidePrograms());
                        JustData.setHidePrograms(data.hidePrograms());

                        // The language selection falls back to "en" when the profile has no active
                        // language, while the value stored under app-lang above is the raw one.
                        L10N.selectLanguage(data.activeLanuage != null ? data.activeLanuage : "en");

                        Log.d("filters", "got and setuped filters: " + data.activeFilters);
                        // Replaces the static package list with the one from this profile.
                        SpectarData.packages = data.packages;
                    }

                });
                // Called without waiting for the profile reply, so the switch to HomeActivity
                // starts as soon as the login data is stored.
                proceed();
            }

            @Override
            public void onSuccessWithError(final String errorMessage, final int status) {
                Log.d("Testing login", "Error logging in: " + errorMessage);
                Log.d("Testing login", "Status:" + status);
                if (Network.getConnectionStatus(LoginActivity.getSelf()).equals(Network.ConnectionStatus.NO_CONNECTION)) {
                    showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"),
                            L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));
                } else {
                    Utilities.showErrorMessage(errorMessage);
                }
            }

        }).execute();
    }

    /**
     * Starts the same four services as a restored launch in ProxyActivity before handing over to
     * HomeActivity.
     */
    private void proceed() {
        Log.d("Testing", "LoginActivity / Starting up services and going to Home activity");
        ServiceManager.startService(EPGService.class);
        ServiceManager.startService(SpectarDataService.class);
        ServiceManager.startService(UserDataUpdater.class);
        ServiceManager.startService(ReminderListUpdater.class);

        final Intent intent = new Intent(App.getContext(), HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and removes the
        // activities above it instead of stacking a new copy; NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // showLoading is set before the activity starts; finish() then removes this screen so Back
        // does not return to it.
        HomeActivity.showLoading = true;
        startActivity(intent);
        finish();
    }

    /**
     * Returns null when no instance exists or the latest one has been destroyed, so callers must
     * check the result.
     */
    public static RememberMeActivity getSelf() {
        return sInstance;
    }

    @Override
    public boolean onBackKeyPressed() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
