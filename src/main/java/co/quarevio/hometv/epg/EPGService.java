/*
 * Runs as a background service with a 90-minute repeat delay that fetches the channel list and the
 * reminder list through the REST client, then loads programme guide data per channel. Each list
 * handler stores its result in EPGData and calls notifyDataSync. The synchronizer's observer then
 * pairs channel ids with EPG channel ids, starts EPGDataCollectorManager and shows a percentage
 * text on the current activity. When today's programmes arrive, onDataCollected links them with
 * reminders, clears collectingData, answers a waiting DataRequester and starts EPGCleaner.
 * Handlers and collector callbacks reach the live instance through the static self and skip
 * notifying while it is null.
 */
package co.quarevio.hometv.epg;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.HomeActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.davor.DatabaseHelper;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.XMLListResponseHandler;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.rest.xml.ChannelList;
import co.quarevio.hometv.rest.xml.ErrorResponse;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.rest.xml.ReminderList;
import co.quarevio.hometv.service.BackgroundService;
import co.quarevio.hometv.service.ServiceManager;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.SynchronizationObserver;
import co.quarevio.hometv.utilities.Synchronizer;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.lucasr.twowayview.TwoWayView;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EPGService extends BackgroundService implements DataCollectorListener {

    private static final String TAG = "EPGService";

    private EPGDatabaseHelper mDbManager = new EPGDatabaseHelper(App.getContext(), SpectarRestClient.Database.getDBName());
    /**
     * Set in onCreate, cleared in onDestroy, and lazily created by getSelf; response handlers
     * check it before calling notifyDataSync, so results arriving after destruction do not trigger
     * a collection.
     */
    private static EPGService self = null;

    /**
     * Only one waiting requester is kept: a second getDataAsync call during collection replaces
     * the first, and the slot is cleared once onDataCollected answers it.
     */
    private DataRequester mDataRequester = null;

    /**
     * True from the start of run() until onDataCollected finishes matching reminders; getDataAsync
     * uses it to decide between answering at once and deferring.
     */
    private boolean collectingData = false;

    /**
     * Returns the instance stored by onCreate if there is one, otherwise constructs a new one that
     * is not started through the service lifecycle.
     */
    public static EPGService getSelf() {
        if (self == null)
            self = new EPGService();

        return self;
    }

    // data is uploaded after BOTH reminders and channels are obtained
    private Synchronizer dataSourceSync = new Synchronizer(3, new SynchronizationObserver() {

        @Override
        public void onSynced(Synchronizer syncronizer) {
            Log.d(TAG, "Starting sync");

            if (mDbManager.getReadableDatabase() == null || EPGData.channelMap == null || EPGData.channelMap.size() <= 0) {
                Log.d(TAG, "Something is wrong");
            }

            // Key view of channelMap, captured here and read by the progress callbacks below; with
            // no channels every progress update is skipped and the percentage text is never
            // touched.
            Set<Long> channelIds = EPGData.channelMap.keySet();
            List<IDsMap> epgChannelIds = new ArrayList<IDsMap>();

            // collecting pairs of channel id and EPG channel id
            for (Channel c : EPGData.channelMap.toArray()) {
                // The pair holds the channel id in videoID and the EPG channel id in epgChannelID.
                epgChannelIds.add(new IDsMap(c.id, c.epgChannelId));
            }
            long current = Utilities.getCurrentLocalTime();
            long tomorrow = Utilities.getTomorrowsStart();

            Utilities.formatTime(current, "yyyy-MM-dd HH:mm:ss");
            Utilities.formatTime(tomorrow, "yyyy-MM-dd HH:mm:ss");
            // collecting

            EPGDataCollectorManager.init(mDbManager.getReadableDatabase(), EPGData.channelMap);

            DatabaseHelper.setDB(mDbManager.getReadableDatabase());

            EPGDataCollectorManager.setTaskObserver(new AsyncTaskObserver() {

                // Cached on first lookup, so every later progress update in this collection run
                // goes to the activity that was current when progress began.
                private BaseActivity currentActivity = null;

                private BaseActivity getCurrentActivity()       {
                    if(currentActivity == null)
                        currentActivity = App.getCurrentActivity();

                    return currentActivity;
                }

                // Returns 0 on every path, so initVal stays 0 and progress maps straight onto
                // 0–100. A missing progress view, or any exception during lookup, leaves the
                // screen unchanged.
                private int setPercentVisibility(boolean showed) {

                    TextField progressBox;
                    ImageView imageLogo;

                    try {
                        progressBox = (TextField) getCurrentActivity().findViewById(R.id.progress_text);
                        imageLogo = (ImageView) getCurrentActivity().findViewById(R.id.logo_loader);

                        if (progressBox == null) {
                            return 0;
                        }
                    }
                    catch(Exception e) {
                        return 0;
                    }

                    progressBox.setVisibility(showed ? View.VISIBLE : View.GONE);
                    Integer.parseInt(progressBox.getText().toString().replace("%", ""));

                    if(showed) {
                        imageLogo.setVisibility(View.GONE);
                    }

                    return 0;
                }

                // Takes the larger of the new value and the number already shown, so the
                // percentage never moves backwards: with 55% shown, an update of 40 leaves 55%,
                // and an update of 61.6 rounds to 62%.
                private void setLoadingPercent(float value) {
                    TextField progressBox = (TextField) getCurrentActivity().findViewById(R.id.progress_text);
                    if (progressBox != null) {
                        int currentVal = Integer.parseInt(progressBox.getText().toString().replace("%", ""));
                        int newVal = Math.max(Math.round(value), currentVal);
                        progressBox.setText(String.valueOf(newVal) + "%");
                    }
                }

                private int initVal = 0;

                @Override
                public void onPreExecute() {
                    if (channelIds.size() != 0) {
                        initVal = setPercentVisibility(true);
                    }
                }

                @Override
                public void onProgressUpdate(float value) {
                    if (channelIds.size() != 0 && value < 100.0f) {
                        // With initVal 0, a collector value of 37.5 gives 0 + 0.375 × 100 = 37.5,
                        // shown as 38%. Values of 100 or more are skipped here; onPostExecute
                        // writes 100% and then hides the text.
                        setLoadingPercent(initVal + (value / 100.0f) * (100 - initVal));
                    }
                }

                @Override
                public void onPostExecute() {
                    if (channelIds.size() != 0) {
                        setLoadingPercent(100.0f);
                        setPercentVisibility(false);
                    }
                }
            });

            // The id pairs are passed as an array. onFinished carries the data the collector
            // reports as today's and is routed through self into onDataCollected. onFinshedAll
            // attaches reminders once all days are loaded.
            EPGDataCollectorManager.executeInOrder(
                    new EPGDataCollectorManager.Observer() {
                        @Override
                        public void onFinished(ChannelMap data) {
                            Log.i(TAG, "Today's EPG loaded!");

                            if (self != null)
                                self.onDataCollected(data);
                        }

                        @Override
                        public void onFinshedAll(ChannelMap data) {
                            Log.i(TAG, "EPG data is fully loaded!");

                            // attaching reminders
                            EPGData.attachReminders();
                        }
                    }, Utilities.<IDsMap>spreadList(epgChannelIds, IDsMap.class));

            // Runs as soon as executeInOrder returns and uses only the channel list, so reminders
            // get their channel logo URLs regardless of how far programme loading has got;
            // reminders whose channel is not in the map keep their current logo.
            for (Reminder r: EPGData.reminderMap.values()) {
                // adding all logo url's
                if (EPGData.channelMap.get(r.channelId) != null)
                    r.channelLogoUrl = EPGData.channelMap.get(r.channelId).logoUrl;
            }
        }
    });

    //
    // DATA COLLECTION
    //

    public static class IDsMap {
        public long videoID;
        public long epgChannelID;

        public IDsMap(long videoID, long epgChannelID) {
            this.videoID = videoID;
            this.epgChannelID = epgChannelID;
        }
    }

    /**
     * Runs when the collector reports today's programmes. It marks each programme with whether a
     * reminder exists, and links reminder and programme in both directions. The reminder lookup
     * uses the programme's dbId as the key into reminderMap.
     */
    @Override
    public void onDataCollected(ChannelMap channels) {

        for (Channel ch : channels.toArray()) {

            // Only the entry for today's day is walked; programmes of other days keep whatever
            // reminder state they already had.
            for (ProgrammeItem programme : ch.programmesMap.get(Utilities.getTodaysDay())) {
                Reminder reminder4programme = EPGData.reminderMap.get(programme.dbId);

                // ako je podsjetnik za ovaj program pronadjen, postavimo ovaj da ga ima,
                // vezemo podsjetnik i program skupa
                if (reminder4programme == null) {
                    programme.hasReminder = false;
                }
                else {
                    programme.hasReminder = true;

                    programme.reminder = reminder4programme;
                    reminder4programme.programme = programme;

                    // ISPRAVLJANJE NASTALOG PROBLEMA SA ENKODIRANJEM STRING-A
                    reminder4programme.description = StringEscapeUtils.unescapeHtml(reminder4programme.description);
                }
            }
        }

        // Cleared before the waiting requester is answered, so any getDataAsync call from then on
        // is served immediately with the current channel map.
        collectingData = false;

        // A recommended map, once made, is rebuilt from the reloaded channels.
        if (EPGData.recommendedChannelsMap != null)
            EPGData.recommendedChannelsMap = RecommendedChannelsHelper.recommend(EPGData.channelMap);

        // The requester is called once and then dropped, so it is not answered again on the next
        // 90-minute run.
        if (mDataRequester != null) {
            mDataRequester.onDataObtained(EPGData.channelMap);
            mDataRequester = null;
        }

        // A NullPointerException while starting the cleaner is printed and ignored, so the
        // collected data and the requester callback above are not affected.
        try {
            ServiceManager.startService(EPGCleaner.class);
        }
        catch(NullPointerException e) { e.printStackTrace(); }
    }

    //
    // DATA REQUESTING
    //

    public void getDataAsync(DataRequester requester) {

        // A null requester is ignored. While a collection is running the requester is parked in
        // mDataRequester; otherwise it gets EPGData.channelMap as it stands right now.
        if (requester != null) {
            if (!collectingData) {
                requester.onDataObtained(EPGData.channelMap);
            }
            else {
                mDataRequester = requester;
            }
        }
    }

    public void notifyDataSync() {
        Log.d(TAG, "NotifyDataSync");
        dataSourceSync.notifySync();
    }

    //
    // BACKGROUND SERVICE ELEMENTS
    //

    @Override
    public void onCreate() {
        super.onCreate();

        self = this;
    }

    @Override
    protected long getRepeatDelay() {
        // 90 × 60 × 1000 = 5,400,000 ms between runs.
        return 90 * 60 * 1000; // every 90 minutes we update data
    }

    @Override
    protected void run(boolean first) {

        collectingData = true;

        // additional call to synchronizer
        self.dataSourceSync.recycle(); // recycle it for additional potential call

        Log.d("Testing", "EPGService / Geting list of channels");

        SpectarRestClient.Channel.action("list").withParams(
                AppData.sessionId,  // session ID
                AppData.accessToken,    // access token
                "hls",              // format
                0,            // start
                0,           // count
                null                // only favorite
        ).withHandler(new XMLListResponseHandler<Channel>(ChannelList.class) {

            // Any channel-list failure other than the empty-response case ends up here and
            // terminates the current activity, if there is one.
            public void handleError() {

                BaseActivity currentActivity = App.getCurrentActivity();

                if (currentActivity != null) {
                    App.getCurrentActivity().terminate();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                /*
                    U slucaju da je odgovor servera "Response is empty!", mi nastavljamo sa radom normalno,
                    bez uneseni Kanala
                 */

                Log.d("Error testing","");

                // Both the exception message and the response body must equal the empty marker.
                // Without an activity the handler continues silently with no channels; otherwise
                // the user chooses between continuing and quitting.
                if ("Response is empty!".equals(e.getMessage()) && "Response is empty!".equals(errorResponse)) {

                    BaseActivity currentActivity = App.getCurrentActivity();

                    if (currentActivity == null) {
                        onSuccessWithData(new ArrayList<Channel>()); // returning no channels
                    }
                    else {
                        // The L10N keys are looked up with the given local-language texts as
                        // fallbacks. Continuing shows the overlay and feeds an empty list into
                        // onSuccessWithData, so the synchronizer is still notified; cancelling
                        // terminates the activity.
                        currentActivity.showYesNo(
                                L10N.getTarget("messages/lbl_error_epg_title", "Upozorenje"),
                                L10N.getTarget("messages/lbl_error_epg_content", "Programski vodič ne sadrži odgovarajuće podatke te stoga neće biti prikazan kao ni informacije o trenutnim programima!"),
                                L10N.getTarget("messages/lbl_error_epg_btn_ok", "Nastavi"),
                                L10N.getTarget("messages/lbl_error_epg_btn_cancel", "Odustani"),
                                new BaseActivity.PopupCallback() {

                                    @Override
                                    public void onSuccess() {

                                        currentActivity.showOverlay();
                                        onSuccessWithData(new ArrayList<Channel>());
                                    }

                                    @Override
                                    public void onFailure() {
                                        currentActivity.terminate();
                                    }
                                }
                        );
                    }
                }
                else {

                    Log.e("RestClient", "Error while downloading channels list: " + e);

                    // trying to reinit the client
                    if (e instanceof java.net.ConnectException)
                        SpectarRestClient.reinitClients();

                    Log.e("RestClient", "Server responded with: " + errorResponse);

                    // showing an error
                    handleError();
                }
            }

            @Override
            public void onSuccessWithData(List<Channel> result) {

                Log.d("Testing", "EPGService / Obtained list of channels");
                // The day's channel map is built from the server list as returned; the other-day
                // map below is built from separate copies.
                EPGData.channelMap = new ChannelMap(result);

                // duplicating channels for the other day map
                ArrayList<Channel> otherDayChannels = new ArrayList<Channel>();
                Channel duplicate;

                // The other-day map gets its own Channel objects with an empty programme list, so
                // days do not share programmes.
                for (Channel ch : result) {
                    // Every field except the programme list is copied one by one, so a field added
                    // to Channel reaches the other-day map only if it is also copied here.
                    duplicate = new Channel();

                    duplicate.id = ch.id;
                    duplicate.number = ch.number;
                    duplicate.streamUrl = ch.streamUrl;
                    duplicate.name = ch.name;
                    duplicate.logoUrl = ch.logoUrl;
                    duplicate.liveImageUrl = ch.liveImageUrl;
                    duplicate.description = ch.description;
                    duplicate.favorite = ch.favorite;
                    duplicate.shareUrl = ch.shareUrl;
                    duplicate.show = ch.show;
                    duplicate.programmes = new SafeList<>();
                    duplicate.displayAspectHeight = ch.displayAspectHeight;
                    duplicate.displayAspectWidth = ch.displayAspectWidth;
                    duplicate.available = ch.available;
                    duplicate.epgChannelId = ch.epgChannelId;
                    otherDayChannels.add(duplicate);
                }

                EPGData.otherDayChannelMap = new ChannelMap(otherDayChannels);

                Log.d("RestClient", "List of channels (" + result.size() + ") successfully acquired...");

                // checking if everything is done
                if (self != null)
                    self.notifyDataSync();
                else
                    Log.d("RestClient", "This won't load");
            }

            @Override
            public void onSuccessWithError(String errorMessage) {
                // Server-side errors delivered as a message take the same path as transport
                // failures: an optional client re-init, then termination through handleError.
                Log.e("RestClient", "Error while downloading channels list: " + errorMessage);

                // trying to reinit the client
                if (errorMessage.equals("java.net.ConnectException"))
                    SpectarRestClient.reinitClients();

                // showing an error
                handleError();
            }
        }).execute();

        SpectarRestClient.Reminder.action("list").withParams(
                0,
                AppData.sessionId,
                AppData.accessToken).withHandler(new XMLListResponseHandler<Reminder>(ReminderList.class) {

            // Offers a retry or a continue. Retry shows the overlay and resends the same reminder
            // request through the handler. Continue proceeds with no reminders, unless no
            // HomeActivity exists, in which case the current activity is terminated.
            public void handleError() {

                BaseActivity currentActivity = App.getCurrentActivity();

                if (currentActivity != null) {
                    currentActivity.showYesNo(L10N.getTarget("messages/lbl_error_reminders_title", "Greška"),
                            L10N.getTarget("messages/lbl_error_reminders_content", "Došlo je do greške prilikom prikupljanja programskih podsjetnika sa udaljenog poslužitelja!"),
                            L10N.getTarget("messages/lbl_error_reminders_btn_ok", "Pokušaj ponovo"),
                            L10N.getTarget("messages/lbl_error_reminders_btn_cancel", "Nastavi"), new BaseActivity.PopupCallback() {
                        @Override
                        public void onSuccess() {

                            currentActivity.showOverlay();
                            handler.resendRequest();
                        }

                        @Override
                        public void onFailure() {

                            HomeActivity homeActivity = HomeActivity.getSelf();

                            if (homeActivity == null) {
                                App.getCurrentActivity().terminate();
                            }
                            else {

                                TwoWayView coverTable = ((TwoWayView)homeActivity.findViewById(R.id.home_cover_table));

                                // The overlay is shown only when no popups are pending and the
                                // home cover table exists but has no adapter yet.
                                if ( ! homeActivity.checkPendingPopups() && coverTable != null && coverTable.getAdapter() == null)
                                    homeActivity.showOverlay();

                                // Continuing with an empty list still stores an empty reminder map
                                // and notifies the synchronizer, so the channel side is not left
                                // waiting.
                                onSuccessWithData(new ArrayList<Reminder>());
                            }
                        }
                    });
                }
            }

            // Logs the exception and the raw server body, then shows the retry/continue popup.
            public void echoError(Throwable e, String errorResponse) {
                Log.e("RestClient", "Error obtaining reminders " + e);
                Log.e("RestClient", "Server responded with: " + errorResponse);
                handleError();
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                /*
                    U slucaju da je odgovor servera "Response is empty!", mi nastavljamo sa radom normalno,
                    bez uneseni podsitnika
                 */

                if ("Response is empty!".equals(errorResponse)) {
                    // An empty response body alone counts as "no reminders"; unlike the channel
                    // handler, the exception message is not checked.
                    onSuccessWithData(new ArrayList<Reminder>());
                }
                else if (e instanceof HttpResponseException) {

                    HttpResponseException re = (HttpResponseException) e;

                    // on a 404 the server's error message is read from the ErrorResponse body
                    if (re.getStatusCode() == HttpStatus.SC_NOT_FOUND && re.getMessage().equals("Not Found")) {
                        // Simple XML's Persister parses the body into ErrorResponse, and its
                        // message is routed through onSuccessWithError so that the empty-list
                        // messages there are recognised. A parse failure falls back to the retry
                        // popup.
                        try {
                            Serializer xmlSerializer = new Persister();
                            ErrorResponse errorResp = xmlSerializer.read(ErrorResponse.class, errorResponse);
                            onSuccessWithError(errorResp.getMessage());
                        }
                        catch(Exception ex) {
                            Log.e("RestClient", "Error deserializing error response: " + ex.toString());
                            Log.e("RestClient", "Error obtaining reminders " + e);

                            // Compares the whole toString() of the exception with the class name,
                            // so a ConnectException carrying a message does not match.
                            if ("java.net.ConnectException".equals(e.toString())) {
                                SpectarRestClient.reinitClients();
                            }

                            Log.e("RestClient", "Server responded with: " + errorResponse);
                            handleError();
                        }
                    }
                    else {
                        echoError(e, errorResponse);
                    }
                }
                else {
                    echoError(e, errorResponse);
                }
            }

            @Override
            public void onSuccessWithData(List<Reminder> result) {

                if (result.size() <= 0) {
                    Log.d("RestClient", "Zero reminders obtained!");
                } else {
                    Log.d("RestClient", "List of " + result.size() + " remainders obtained");
                }

                // Replaces the reminder map on every run; onDataCollected and the logo loop in
                // onSynced read it afterwards.
                EPGData.reminderMap = new ReminderMap(result);

                // checking
                if (self != null)
                    self.notifyDataSync();
            }

            @Override
            public void onSuccessWithError(String errorMessage) {
                Log.e("RestClient", "Error obtaining reminders: " + errorMessage);

                if ("java.net.ConnectException".equals(errorMessage)) {
                    SpectarRestClient.reinitClients();
                }

                // Either language's "reminder list is empty" message is accepted as an empty
                // result. Any other message shows an error popup whose close terminates the
                // current activity, and in that case the synchronizer is never notified.
                if ("Reminder list is empty.".equals(errorMessage) || "Lista podsjetnika je prazna.".equals(errorMessage)) {
                    onSuccessWithData(new ArrayList<Reminder>());
                }
                else {
                    Utilities.showErrorMessage(L10N.getTarget("messages/lbl_server_error_reminders_content",
                            "Nije moguće prikupiti programske podsjetnike!"), new BaseActivity.ErrorPopupCallback() {

                        @Override
                        public void onClose() {
                            App.getCurrentActivity().terminate();
                        }
                    });
                }
            }
        }).execute();

        // Called right after both requests have been started with execute().
        mDbManager.syncDatabase(); // synchronizing database
    }

    @Override
    public void onDestroy() {

        // we also destroy the cleaner
        ServiceManager.stopService(EPGCleaner.class);

        self = null;

        super.onDestroy();
    }
}
