package co.quarevio.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.utilities.KeyValueStorage;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Register app to Google Cloud Messaging Service
 */
public final class PushNotifications {

    private static final String TAG = "PushNotifications";

    /**
     * This is a process-wide singleton, and the Context given on the first call is the one kept.
     */
    private static PushNotifications self;

    // Registration data
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
    private static String KEY_GCM_REGISTERED_VERSION = "gcm_registered_version";

    private KeyValueStorage mAppStorage;

    private Context mContext;
    private GoogleCloudMessaging gcm;

    /**
     * These counters are static and never reset here. After the first registration attempt,
     * registerGCMAsync fails immediately for the rest of the process.
     */
    private static int maxRetries = 5;
    private static int retryCounter = 0;

    private PushNotifications(Context context) {

        mContext = context;
        /* save last registration id in global storage */
        mAppStorage = App.getStorage();
        gcm = GoogleCloudMessaging.getInstance(context);
    }

    public static PushNotifications getInstance(Context context) {

        if (self == null) {
            self = new PushNotifications(context);
        }
        return self;
    }
    
    public enum MessageType {

        MESSAGE_TYPE_OTHER("other"),
        MESSAGE_TYPE_DELETED("deleted_messages"),
        MESSAGE_TYPE_MESSAGE("gcm"),
        MESSAGE_TYPE_SEND_ERROR("send_error");

        private String value;

        public String getValue() {

            return this.value;
        }

        MessageType(String value) {

            this.value = value;
        }

        /**
         * A null value or any unrecognised value maps to MESSAGE_TYPE_OTHER.
         */
        public static MessageType from(String value) {

            if (value == null) {
                return MESSAGE_TYPE_OTHER;
            }
            if (value.equals(MESSAGE_TYPE_DELETED.getValue())) {
                return MESSAGE_TYPE_DELETED;
            } else if (value.equals(MESSAGE_TYPE_MESSAGE.getValue())) {
                return MESSAGE_TYPE_MESSAGE;
            } else if (value.equals(MESSAGE_TYPE_SEND_ERROR.getValue())) {
                return MESSAGE_TYPE_SEND_ERROR;
            }
            return MESSAGE_TYPE_OTHER;
        }
    }

    public MessageType getMessageType(Intent intent) {

        if (gcm == null) {
            return MessageType.MESSAGE_TYPE_OTHER;
        } else {
            return MessageType.from(gcm.getMessageType(intent));
        }
    }

    /**
     * Returns the stored registration ID, or null if none is stored or the app version
     * changed since it was stored.
     */
    public String getRegistarationID() {

        /* Check if is already registered in GCM service and retrieve registration ID */
        String registrationID = mAppStorage.readString(KEY_GCM_REGISTRATION_ID, null);

        if (registrationID == null) {
            Log.v(TAG, "GCM registration not found.");
            return null;
        }
        
        /* Check if app was updated; if so, must clear registration ID since the existing
         * regID is not guaranteed to work with the new app version. */
        String registeredVersion = mAppStorage.readString(KEY_GCM_REGISTERED_VERSION, "");

        // A registration stored under another app version counts as none.
        if (!registeredVersion.equals(App.getVersion())) {
            Log.v(TAG, "App version changed.");
            return null;
        }

        return registrationID;
    }

    private String setRegistrationID(String registrationID) {

        // A null or empty ID is not stored, so any previously stored ID and version stay.
        if (registrationID == null || registrationID.length() == 0) {
            registrationID = null;
        } else {
            /* save last registration id in global storage */
            mAppStorage.storeString(KEY_GCM_REGISTRATION_ID, registrationID);
            mAppStorage.storeString(KEY_GCM_REGISTERED_VERSION, App.getVersion());
        }
        return registrationID;
    }

    /**
     * Starts asynchronous registration with the GCM service, unless a registration
     * was already attempted.
     */
    public void registerGCMAsync(RegistrationCallback callback) {

        if (retryCounter != 0) {
            callback.onFailure(new Exception("Registration is already made!"));
        } else {
            new GCMRegisterTask(callback).execute();
        }
    }


    /**
     * Registers the application with GCM servers asynchronously.
     *
     * Stores the registration ID and the app version in the app storage.
     */
    class GCMRegisterTask extends AsyncTask<Void, Void, Boolean> {

        GCMRegisterTask(RegistrationCallback callback) {

            this.callback = callback;
        }

        private RegistrationCallback callback;
        private String registrationId;
        private Exception error;

        @Override
        protected Boolean doInBackground(Void... params) {

            // The counter counts attempts: the first try is 1.
            retryCounter++;

            Log.i(TAG, "Registering device with GCM, " + retryCounter + ". try");

            try {
                if (gcm == null) {
                    Log.e(TAG, "Registration failed, cannot obtain GCM instance!");

                    error = new Exception("Cannot obtain GCM instance");

                    return false;
                }
                
                /* registers if success stores the registration ID to storage */
                registrationId = gcm.register(SENDER_ID);

                // The return value is not used, so onSuccess receives the raw ID even when it is
                // empty.
                setRegistrationID(registrationId);

                Log.i(TAG, "Device successfully registered");

                /* if an error happens and the retry limit is not passed, it returns true */
            } catch (Exception ex) {
                // Failed attempts 1–4 request a retry without logging. On attempt 5, 5+1 > 5, so
                // the error is logged and reported. That makes at most 5 attempts.
                if (retryCounter + 1 <= maxRetries) {
                    return true;
                }
                Log.e(TAG, "Error registering app with GCM: " + ex);

                error = ex;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean retry) {

            // Each retry starts a fresh task right away from the UI thread, with no delay between
            // attempts. The callback is answered here, on the UI thread.
            if (retry) {
                new GCMRegisterTask(callback).execute();
            } else if (callback != null) {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(registrationId);
                }
            }
        }
    }

    public interface RegistrationCallback {

        void onSuccess(String registrationId);
        void onFailure(Exception e);
    }
}
