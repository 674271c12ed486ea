/*
 * Runs the login screen. onCreate prefills and locks the subscriber field from storage and wires
 * the login button. A click validates the three fields and makes sure a session id exists, waiting
 * on the shared loginSync after Starter.identifyClient if needed, before executeLogin calls the
 * REST login action. On success the returned tokens and user data are stored, a profile request is
 * fired, and proceed() starts the background services and opens HomeActivity. The static sInstance
 * lets other code reach the live screen through getSelf, and the finishedStarter and
 * setSubscriberID callbacks update the form on the UI thread.
 */
package co.quarevio.hometv.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.application.Starter;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.client.Network.ConnectionStatus;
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

import com.crashlytics.android.Crashlytics;

/**
 * Class containing the Activity for showing the app's login screen.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "HomeTV Login";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer login screen created before the old one is destroyed keeps its reference; getSelf can
     * therefore return null.
     */
    private static LoginActivity sInstance;
    /**
     * When true and no session id exists, onCreate clears the UUID and restarts client
     * identification; onDestroy resets it, so the flag only affects one screen instance.
     */
    public static boolean calledFromLogout  = false;
    /**
     * Shared across instances: the click handler registers an observer whose onSynced runs
     * executeLogin. onCreate and each login attempt clear its observers and recycle it, so an
     * observer left from an earlier attempt cannot start a second login.
     */
    public static Synchronizer loginSync = new Synchronizer(1);

    private EditText mUsernameBox;
    private EditText mPasswordBox;
    private EditText mSubscriberID;

    /**
     * Public copy of the button listener, assigned at the end of onCreate, so the same validation
     * and login path can be triggered from outside this class.
     */
    public OnClickListener loginClickL;
    private Button mLoginBtn;
    private LinearLayout mLoginForm;
    private LinearLayout mFooter;
    /**
     * Mirrors the last value passed to hideInterFace.
     */
    private boolean formHidden=false;

    /**
     * Looks the checkbox up on each call; executeLogin reads the same checkbox to decide whether
     * the credentials are kept.
     */
    public void setRememberMe(boolean state) {
        CheckBox cb = (CheckBox) findViewById(R.id.cbRememberMe);
        cb.setChecked(state);
    }

    /**
     * Leaves the subscriber field untouched, so a login triggered afterwards still uses whatever
     * subscriber id is shown.
     */
    public void setLoginForm(String username, String password) {
        mUsernameBox.setText(username);
        mPasswordBox.setText(password);
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so the screen does not reflow when the
     * form returns. onCreate hides the form before opening RememberMeActivity, and handleError
     * shows it again.
     */
    public void hideInterFace(boolean hide){
        if(hide)  {
            mLoginForm.setVisibility(View.INVISIBLE);
            mFooter.setVisibility(View.INVISIBLE);
        } else {
            mLoginForm.setVisibility(View.VISIBLE);
            mFooter.setVisibility(View.VISIBLE);
        }
        formHidden = hide;

    }

    /**
     * Method executed after a successful login with valid credentials.
     * Will close current activity and start main Home activity.*/
    private void proceed() {
        Log.d("Testing", "LoginActivity / Starting up services and going to Home activity");
        // The services start before HomeActivity launches, so their data loading is already under
        // way when the home screen opens.
        ServiceManager.startService(EPGService.class);
        ServiceManager.startService(SpectarDataService.class);
        ServiceManager.startService(UserDataUpdater.class);
        ServiceManager.startService(ReminderListUpdater.class);

        Intent i = new Intent(App.getContext(), HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are removed and that
        // instance is reused instead of a new one being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The static flag is set before startActivity so that HomeActivity can see it when it
        // starts.
        HomeActivity.showLoading = true;
        startActivity(i);
        finish(); // Close the activity so the user won't able to go back this
        // activity pressing Back button
    }

    @Override
    protected void onStart() {
        // The offline check repeats each time the screen becomes visible, but only when no popup
        // is active, so an error is not stacked on top of another popup.
        if(getActivePopup() == null)
            if(Network.getConnectionStatus(this).equals(Network.ConnectionStatus.NO_CONNECTION))
                showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));

        super.onStart();
    }

    /**
     * Activity logic start point
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so getSelf already returns this screen while setup and
        // the starter callbacks run.
        sInstance = this;

        // Drops any observer left from a previous screen, so a pending sync cannot call
        // executeLogin on a destroyed instance.
        loginSync.removeAllObservers();
        loginSync.recycle();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Starter.setupTouchEvents();


        // Captured once and reused both for the extras checks and for the remember-me decision at
        // the end of onCreate.
        ConnectionStatus networkStatus = Network.getConnectionStatus(LoginActivity.this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "no_connection" extra shows the error only if the device is still offline.
            // "wait_starter" with no session shows the logo overlay until finishedStarter hides
            // it.
            if (extras.getBoolean("no_connection") && networkStatus.equals(ConnectionStatus.NO_CONNECTION))
                showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));

            else if (extras.getBoolean("wait_starter") && AppData.sessionId == null) {
                // Inflated lazily, so an overlay view that already exists is reused.
                if(mOverlay == null)
                    mOverlay = getLayoutInflater().inflate(R.layout.loader_animation, null);

                showOverlay(R.drawable.login_logo);
            }
        } else if (AppData.UUID == null)    {
            // Without extras and without a UUID, the overlay is only prepared, not shown; the
            // click handler shows it later.
            mOverlay = getLayoutInflater().inflate(R.layout.loader_animation, null);
        }

        // Show version number
        echoVersionData();

        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mUsernameBox = (EditText) findViewById(R.id.username);
        mPasswordBox = (EditText) findViewById(R.id.password);
        mSubscriberID = (EditText) findViewById(R.id.subscriber_id);
        mLoginForm = (LinearLayout)findViewById(R.id.login_form);
        mFooter = (LinearLayout)findViewById(R.id.footer);

        // The class and variation flags mask the password. The typeface is reset because the
        // password variation switches the field to a monospace font.
        mPasswordBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordBox.setTypeface(Typeface.DEFAULT);


        Log.d("TestingLogin", "get sid");
        // use a saved external_id, else a saved subscriber_id, and disable the field
        if (!TextUtils.isEmpty(App.getStorage().readString("externalId", null))) {
            mSubscriberID.setText(App.getStorage().readString("externalId", ""));
            mUsernameBox.setNextFocusForwardId(R.id.password);
            mSubscriberID.setEnabled(false);
        } else if (!TextUtils.isEmpty(App.getStorage().readString("subscriberId", null))) {
            mSubscriberID.setText(App.getStorage().readString("subscriberId", ""));
            mUsernameBox.setNextFocusForwardId(R.id.password);
            mSubscriberID.setEnabled(false);
        }  else {
            mUsernameBox.setNextFocusDownId(R.id.subscriber_id);
            mSubscriberID.setNextFocusDownId(R.id.password);
            mSubscriberID.setEnabled(true);
        }

        Log.d("TestingLogin", "got sid");

        // Done or Next on the username field moves focus to the subscriber field when it is
        // editable, else to the password; returning false lets the default IME action still run.
        mUsernameBox.setOnEditorActionListener(new OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    if(mSubscriberID.isEnabled())
                    {
                        // Making the field focusable in touch mode lets requestFocus succeed on a
                        // touch screen, where it fails otherwise.
                        mSubscriberID.setFocusableInTouchMode(true);
                        mSubscriberID.requestFocus();
                   }
                    else
                    {
                        mPasswordBox.setFocusableInTouchMode(true);
                        mPasswordBox.requestFocus();
                    }
                }
                return false;
            }
        });



        Log.d("Testing:", "Pass 2");
        // Login button logic
        final OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("Testing", "LoginActivity / Clicked on login");

                // Fields are checked in order username, password, subscriber; the first empty one
                // shows its error and no request is sent. For example, "ana" with an empty
                // password gets the password message.
                final String username = mUsernameBox.getText().toString();
                final String password = mPasswordBox.getText().toString();
                final String subscriber = mSubscriberID.getText().toString();

                if (username.length() <= 0) {
                    showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_login_username_empty", "Niste upisali profil"));}
                else if (password.length() <= 0)    {
                    showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_login_password_empty", "Molimo upisali lozinku"));
                }
                else if(subscriber.length() <= 0) {
                     showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_login_subscriber_id_empty", "Niste upisali korisničko ime!"));
                     mSubscriberID.setFocusableInTouchMode(true);
                     mSubscriberID.requestFocus();
                    }
                    else    {
                        // The UUID is read before any request because the access token built in
                        // executeLogin is hashed from AppData.UUID.
                        Starter.readUUID();

                        if(mOverlay == null)
                            mOverlay = getLayoutInflater().inflate(R.layout.loader_animation, null);

                        showOverlay(R.drawable.login_logo);

                        Log.d("Testing:", "Pass 3");
                        // Without a session id, client identification must finish first. The
                        // observer is added before identifyClient so a sync is not missed. The
                        // login name joins username and subscriber, e.g. "ana" and "12345" give
                        // "ana@12345".
                        if (AppData.sessionId == null) {
                            Log.d("Testing:", "sessionid is null");
                            Log.d("Testing", "LoginActivity / Starting client identification");
                            loginSync.removeAllObservers();
                            loginSync.recycle();
                            // The listener is captured so the error handlers in executeLogin can
                            // reattach it to the button.
                            final OnClickListener loginListener = this;
                            loginSync.addObserver(new SynchronizationObserver() {

                                @Override
                                public void onSynced(Synchronizer origin) {
                                    Log.d("Testing", "LoginActivity / Client identified");
                                    executeLogin(loginListener, username + "@" + subscriber, password, subscriber);
                                }

                            });
                            Starter.identifyClient();
                        } else {
                            // With a session already present, the button listener is detached so
                            // repeated taps during the request cannot start a second login; the
                            // error paths in executeLogin put it back.
                            v.setOnClickListener(null);
                            executeLogin(this, username + "@" + subscriber, password, subscriber);
                        }
                    }
            }
        };

        // After a logout that left no session, the UUID is cleared and identification restarted so
        // a new one is obtained.
        if(AppData.sessionId == null && calledFromLogout ) {
            AppData.UUID = null;
            Starter.identifyClient();
        }
        mLoginBtn.setOnClickListener(loginClickListener);
        loginClickL = loginClickListener;

        // Automatic remember-me login runs only when the flag is stored, the screen was started
        // with extras, the "no_connection" extra is false and the network is up; the form is then
        // hidden and RememberMeActivity opened over it. In every other case the stored flag is
        // cleared.
        if (App.getStorage().readBoolean("remember_me", false) && extras != null && !extras.getBoolean("no_connection") && !networkStatus.equals(ConnectionStatus.NO_CONNECTION)) {
                hideInterFace(true);
                startActivity(new Intent(App.getContext(), RememberMeActivity.class));

        } else {
            App.getStorage().storeBoolean("remember_me", false);
        }
    }


    public void finishedStarter() {
        // The overlay is hidden 2500 ms later through a Handler bound to the calling thread, which
        // must therefore have a Looper; setSubscriberID calls this from the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideOverlay();
            }
        }, 2500);

    }

    /**
     * Schedules the overlay hide on the caller's thread, then, for a wrong UUID, clears and
     * unlocks the subscriber field on the UI thread, restores the username, subscriber, password
     * focus order and deletes the stored subscriberId. With cleanData the stored and in-memory
     * UUID are also cleared, so the next identification starts fresh.
     */
    public void finishedStarter(boolean wrongUUID, final boolean cleanData) {
        finishedStarter();

        if(wrongUUID) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSubscriberID.setText("");

                    mUsernameBox.setNextFocusForwardId(R.id.subscriber_id);
                    mUsernameBox.invalidate();
                    mSubscriberID.setNextFocusForwardId(R.id.password);
                    mSubscriberID.invalidate();

                    mSubscriberID.setEnabled(true);
                    mSubscriberID.requestLayout();
                    App.getStorage().storeString("subscriberId", null);

                    if(cleanData) {
                        Starter.storeUUID("");
                        AppData.UUID = null;
                    }

                }
            });
        }

    }

    public void setSubscriberID(final String sID) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("TestingLogin", "set sid");

                finishedStarter();
                if(sID != null)
                {
                    mSubscriberID.setText(sID);

                    mUsernameBox.setNextFocusForwardId(R.id.password);
                    mUsernameBox.invalidate();

                    mSubscriberID.setEnabled(false);
                    mSubscriberID.requestLayout();

                    ((TextView)findViewById(R.id.copyright)).setText(L10N.getTarget("login/lbl_copyright", "Home tv copyright"));


                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Help and legal texts are reloaded from storage only when the in-memory values are empty,
        // so fresher values already in memory are kept.
        if (TextUtils.isEmpty(AppData.helpData)) {
            AppData.helpData = App.getStorage().readString("help_data", null);
        }

        if (TextUtils.isEmpty(AppData.legalData)) {
            AppData.legalData = App.getStorage().readString("legal_data", null);
        }
    }

    /**
     * Function to trigger login. It will call an API service to login and bind with
     * provided credentials.
     * @param username - username to use for login
     * @param password - password to use for login
     */
    public void executeLogin(final OnClickListener loginListener, final String username, final String password, final String  subscriberId) {
        // The request sends the current session id, the joined username@subscriber name and the
        // password; loginListener is the button listener that the error paths reattach.
        Log.d("Testing", "LoginActivity / Starting login execute");
        SpectarRestClient.User.action("login")
            .withParams(AppData.sessionId, username, password)
            .withHandler(new XMLResponseHandler<LoginResponse>(LoginResponse.class) {

                @Override
                public void onSuccessWithData(LoginResponse data) {
                    Log.d("Testing login", "LoginActivity / User successfully logged in");
                    Log.d("Testing login", "User successfully logged in...");

                    App.getSelf().setLastUsername(mUsernameBox.getText().toString());

                    AppData.sessionToken = data.sessionToken;
                    AppData.streamingToken = data.streamingToken;
                    // The access token is a SHA-1 hash of the UUID and the session token, so it
                    // must be computed after sessionToken is assigned above; the profile request
                    // below sends it.
                    AppData.accessToken = Utilities.hashWith("SHA-1", AppData.UUID, AppData.sessionToken);

                    AppData.profileId = String.valueOf(data.id);

                    // The profile service is taken from the identify response's resources and is
                    // left unchanged when those resources are null.
                    if(IdentifyResponse.userResources != null)
                        AppData.userProfileService = IdentifyResponse.userResources.getValueByName("profile");

                    // Runs only after the tokens and profile id above are assigned.
                    AppData.store();

                    Crashlytics.setUserName("Profile ID: " + AppData.profileId);
                    Crashlytics.setUserEmail("AppPublication ID: home_tv_mobile_android");
                    Crashlytics.setUserIdentifier("UUID: " + AppData.UUID);

                    final KeyValueStorage storage = App.getStorage();

                    CheckBox checkBox = (CheckBox) findViewById(R.id.cbRememberMe);
                    // When remember-me is checked, the username and password are stored so a later
                    // launch can log in again; when unchecked, only the flag is cleared and
                    // previously stored credentials stay.
                    if(checkBox.isChecked())
                    {
                        App.keepUserLoggedIn = true;
                        App.getStorage().storeBoolean("remember_me", true);

                        App.getStorage().storeString("username", mUsernameBox.getText().toString());
                        App.getStorage().storeString("password", password);

                    }
                    else
                        App.getStorage().storeBoolean("remember_me", false);

                        // These values are stored whether or not remember-me is checked;
                        // pinEntered is reset to false in both storage and JustData on every
                        // login.
                        storage.storeBoolean("data3g", data.use3g.value);
                        storage.storeBoolean("data3g_readonly", data.use3g.isReadOnly);
                        storage.storeString("pin", data.pin);
                        storage.storeString("name", data.firstName);
                        storage.storeString("surname", data.lastName);
                        storage.storeString("email", data.email);
                        storage.storeString("userRating", data.rating);
                        JustData.setRating(data.rating);
                        storage.storeBoolean("pinEntered", false);
                        JustData.pinEntered = false;
                        storage.storeString("pin", data.pin);
                        JustData.pin = data.pin;
                        storage.storeString("subscriberId", subscriberId);
                        storage.storeBoolean("hidePrograms", data.hidePrograms());
                        JustData.setHidePrograms(data.hidePrograms());


                    Log.d("Testing", "LoginActivity / Stored user data");
                    Log.d("Testing", "LoginActivity / Starting getting user profile.");

                    // The profile request is asynchronous and proceed() runs right after it is
                    // sent, so HomeActivity can start before these profile values are stored.
                    // Profile errors are only logged.
                    SpectarRestClient.User.profile(AppData.sessionId, AppData.accessToken, new XMLResponseHandler<ProfileResponse>(ProfileResponse.class) {

                            @Override
                            public void onSuccessWithError(String data, int code) {
                                Log.e("RestClient", "Error obtaining profile info: " + data);
                            }

                            @Override
                            public void onFailure(Throwable e, String data) {
                                Log.e("RestClient", "Error obtaining profile info: " + e);
                                Log.e("RestClient", "Server responded with: " + data);
                            }

                            @Override
                            public void onSuccessWithData(ProfileResponse data) {
                                Log.d("Testing", "LoginActivity / Got user profile");
                                //Locally store data from profile
                                storage.storeString("subscriptionExpirationDate", data.subscriptionExpirationDate);

                                if(data.profileUpdateDate != null)
                                    storage.storeLong("profileUpdatedAt", data.profileUpdateDate.getTime());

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

                                FiltersHelper.setupFilters(data.activeFilters);

                                storage.storeBoolean("hidePrograms", data.hidePrograms());
                                JustData.setHidePrograms(data.hidePrograms());

                                // The language falls back to "en" when the profile has none, even
                                // though a null value was already written to "app-lang" above.
                                L10N.selectLanguage(data.activeLanuage != null ? data.activeLanuage : "en");

                                Log.d("filters", "got and setuped filters: " + data.activeFilters);

                                SpectarData.packages = data.packages;
                            }
                        });

                    // Called without waiting for the profile response, which keeps the move to the
                    // home screen independent of that request.
                    proceed();
                }

                @Override
                public void onSuccessWithError(String message, int code) {
                    Log.d("Testing login", "Error logging in: " + message);
                    Log.d("Testing login", "Status:" + code);

                    // The button listener is reattached and the overlay hidden before the message,
                    // so the user can retry. Offline gives the connection error; otherwise the
                    // server's message is shown.
                    mLoginBtn.setOnClickListener(loginListener);
                    hideOverlay();
                    if(Network.getConnectionStatus(LoginActivity.getSelf()).equals(ConnectionStatus.NO_CONNECTION))
                        showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));

                    else
                        Utilities.showErrorMessage(message);
                }

                @Override
                public void onFailure(Throwable e, String data) {
                    Log.d("Testing login", String.valueOf(data));
                    Log.d("Testing login", "Error code" + e.toString());

                     //if server returns with error code, but it doesn't contain the message
                    // something went wrong, we'll handle it as if somethings went wrong
                    if(failureHasNoMessage(data)) {
                        SpectarRestClient.Error.reportException(null, SpectarRestClient.Error.Level.ERR, "Error during login: " + data, Utilities.getStackTrace(), null);

                        Log.d("Login", "Error logging in: " + e.toString());
                        Log.d("Login", "Server responded with: " + data);

                        mLoginBtn.setOnClickListener(loginListener);

                        handleError();
                    }
                }


                /**
                 * Handles server error
                 * */
                public void handleError() {
                    // Shows the form again, since the remember-me flow may have hidden it. The
                    // dialog goes to the current activity, which may be RememberMeActivity, and
                    // nothing is shown when there is none.
                    hideInterFace(false);

                    final BaseActivity currentActivity = App.getCurrentActivity();

                    if (currentActivity == null)
                        return;

                    ConnectionStatus networkStatus = Network.getConnectionStatus(LoginActivity.getSelf());

                    Log.d("Login", "Active connection: " + networkStatus.getString());

                    // Offline gives the connection error. Otherwise the yes/no dialog either shows
                    // the overlay and resends the same login request through the handler, or hides
                    // this screen's overlay.
                    if (networkStatus.equals(ConnectionStatus.NO_CONNECTION))

                        showError(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_no_internet_connection", "Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno"));
                        else
                            currentActivity.showYesNo(L10N.getTarget("messages/lbl_error_login_title", "Greška"), L10N.getTarget("messages/lbl_error_login_content", "Došlo je do greške prilikom prijave!"), L10N.getTarget("messages/lbl_error_login_btn_ok", "Pokušaj ponovo"), L10N.getTarget("messages/lbl_error_login_btn_cancel", "Odustani"),

                                new BaseActivity.PopupCallback() {

                                @Override
                                public void onSuccess() {

                                    currentActivity.showOverlay(R.drawable.login_logo);

                                    handler.resendRequest();
                                }

                                @Override
                                public void onFailure() {
                                    Log.d("Testing login", "login failure");
                                    hideOverlay();
                                }
                            });
                }
        }).execute();
    }

    /**
     * Function to display the app version on the UI
     */
    private void echoVersionData() {
        // The version box may be missing from the layout, hence the null check.
        TextView verBox = (TextView) findViewById(R.id.ver_box);
        if (verBox != null) {
            verBox.setText("(ver: " + App.getVersion() + ")");
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the logout flag so a later login screen does not redo identification.
        calledFromLogout = false;

        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackKeyPressed() {
        // Back closes the login screen; returning true marks the key as consumed.
        finish();

        return true;
    }

    /**
     * Returns the live login screen, or null when none exists or it was destroyed.
     */
    public static LoginActivity getSelf() {
        return sInstance;
    }
}
