package co.quarevio.hometv.rest;

import android.util.Log;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.rest.response.BinaryResponseHandler;
import co.quarevio.hometv.rest.response.HeadResponseHandler;
import co.quarevio.hometv.rest.response.HeldResponseHandler;
import co.quarevio.hometv.rest.response.XMLResponseHandler;
import co.quarevio.hometv.utilities.Utilities;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Static entry points for the client API, grouped by resource. Each nested class builds
 * "/<resource>/<action>" paths and sends them through the single shared restClient.
 */
public final class SpectarRestClient {

    /**
     * This stays null until init() runs. Only reinitClients, Channel.home/list and
     * Error.reportException check for null. Every other call throws NullPointerException before
     * init.
     */
    private static RestClient restClient = null;

    private static final String PRODUCTION_API_URL = "https://player.tvservice.example/";
    private static final String HT_URL = "http://staging-partner.lb.example/";
    private static final String OLD_API_URL = "http://staging-old-api.pool.example/";
    private static final String NEW_API_URL = "http://staging-new-api.lb.example/";

    /**
     * Does nothing before init().
     */
    public static void reinitClients() {
        if (restClient != null) restClient.reinitClient();
    }

    public static void init() {
        // Every relative action path, such as "/user/login", is sent through this client, built on
        // the API URL (system property hometv.api.url, else the production URL) plus "client_api.php".
        restClient = new RestClient(App.getContext(), System.getProperty("hometv.api.url", PRODUCTION_API_URL) + "client_api.php", 2);
    }

    public static String getProductionApiUrl() {
        return PRODUCTION_API_URL;
    }

    /**
     * Built from the client's current API URL, so it follows that value rather than
     * PRODUCTION_API_URL. It throws before init().
     */
    public static String getImageProcessingUrl() {
        return restClient.getAPIUrl() + "client_api.php/image/transform/";
    }

    public static class User {
        private static final String baseUrl = "/user";

        /**
         * The path uses the same "/user/<action>" form that the request methods below use.
         */
        public static APIRequest action(String actionName) {
            return APIRequest.forAction(User.class, actionName, urlForAction(actionName));
        }

        /**
         * Logs the user in.
         * All parameters are required.
         *
         * @param sessionId ID of the current Configuration session
         * @param username Username
         * @param password Password
         * @param responseHandler Response handler for the events, that should occur after completion of this POST request
         */
        public static void login(@Required      String sessionId,
                                 @Required      String username, 
                                 @Required      String password,
                                 AsyncHttpResponseHandler responseHandler) {

            // The session id travels as a query parameter, while username and password go in the
            // XML body.
            final RequestParams urlParams = new RequestParams("session_id", sessionId);

            @Root
            class Request {
                @Element            private String username;
                @Element            private String password;
                public Request(@Required String username, @Required String password) {
                    this.username = username;
                    this.password = password;
                }
            }

            Request requestData = new Request(username, password);
            restClient.post(urlForAction("login"), urlParams, requestData, responseHandler);
        }

        /**
         * Logout user
         *
         * @param sessionId ID of the current Config session
         * @param responseHandler Response handler for the events, that should occur after completion of this POST request
         */
        public static void logout(@Required String sessionId, AsyncHttpResponseHandler responseHandler) {
            final RequestParams urlParams = new RequestParams("session_id", sessionId);
            restClient.post(urlForAction("logout"), urlParams, responseHandler);
        }

        /**
         * Get user profile settings from the user profile service, if one is set
         *
         * @param sessionId ID of the current Config session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void profile(@Required String sessionId, @Required String accessToken, XMLResponseHandler responseHandler) {
            final RequestParams urlParams = new RequestParams(
                    "session_id", sessionId,
                    "access_token", accessToken
            );

            // The request is sent only when a profile service URL is known. Otherwise nothing is
            // sent and the handler is never called. The GET goes to that URL as stored, with the
            // session and token appended.
            if (AppData.userProfileService != null) {
                restClient.get(AppData.userProfileService, urlParams, responseHandler, true);
            }
        }

        /**
         * Update user settings
         *
         * @param sessionId ID of the current Config session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this PUT request
         */
        public static void update(@Required String sessionId, @Required String accessToken,
                                  @Required long profileId,
                                  boolean use3g, long bitrate, boolean usePushNotifications,
                                  boolean forceFullscreen, AsyncHttpResponseHandler responseHandler) {
            final RequestParams urlParams = new RequestParams(
                    "id", profileId,
                    "session_id", sessionId,
                    "access_token", accessToken
            );

            // Body for the "update" action. Booleans go on the wire as 1/0, and the language and
            // active filters are read when the body is built, not passed in by the caller.
            @Root class Request {
                @Element(name = "use_mobile_networks")      private int use3g;
                @Element(name = "bitrate")                  private long bitrate;
                @Element(name = "push_notifications")       private int usePushNotifications;
                @Element(name = "application_language")     private String appLanguage;
                @Element(name = "active_filters")           private String activeFilters;
                @Element(name = "picture_format")           private String pictureFormat;
                /**
                 * true becomes 1 and false becomes 0.
                 */
                private int bool2int(boolean b) { return b ? 1 : 0; }
                Request(boolean use3g, long bitrate,
                        boolean usePushNotifications, boolean forceFullscreen) {
                    this.use3g = bool2int(use3g);
                    this.bitrate = bitrate;
                    this.usePushNotifications = bool2int(usePushNotifications);
                    // Uses the stored "app-lang" value, or "en" when nothing is stored.
                    this.appLanguage = App.getStorage().readString("app-lang", "en");
                    this.activeFilters = FiltersHelper.getActiveFilters();
                    // forceFullscreen true sends "full_screen", and false sends "original".
                    this.pictureFormat = (forceFullscreen ? "full_screen" : "original") ;
                }
            }

            Request requestData = new Request(use3g, bitrate, usePushNotifications, forceFullscreen);
            restClient.put(urlForAction("update"), urlParams, requestData, responseHandler);
        }

        /**
         * Just updates user's bitrate value
         *
         * @param sessionId ID of the current Config session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this PUT request
         */
        public static void updateBitrate(@Required String sessionId, @Required String accessToken,
                                  @Required long profileId,
                                  @Required int bitRate, AsyncHttpResponseHandler responseHandler) {

            // This goes to the same "update" action as update(), but the body holds only the
            // bitrate element.
            final RequestParams urlParams = new RequestParams(
                    "id", profileId,
                    "session_id", sessionId,
                    "access_token", accessToken
            );

            @Root class Request {
                @Element(name = "bitrate")                  private int bitrate;
                Request(int bitRate) {
                    this.bitrate = bitRate;
                }
            }

            Request requestData = new Request(bitRate);
            Log.d("bitrate", "bitrate: "+bitRate);
            restClient.put(urlForAction("update"), urlParams, requestData, responseHandler);
        }

        /**
         * Just updates user's filters values
         *
         * @param sessionId ID of the current Config session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this PUT request
         */
        public static void updateFilters(@Required String sessionId, @Required String accessToken,
                                  @Required long profileId, AsyncHttpResponseHandler responseHandler) {

            // Same "update" action and query params as update(), with only active_filters in the
            // body.
            final RequestParams urlParams = new RequestParams(
                    "id", profileId,
                    "session_id", sessionId,
                    "access_token", accessToken
            );

            @Root class Request {
                /**
                 * The field initializer runs when the Request is built, so the body is a snapshot
                 * of the filters at that moment. The log line below reads the filters again on its
                 * own.
                 */
                @Element(name = "active_filters")           private String activeFilters =
                        FiltersHelper.getActiveFilters();
            }

            Request requestData = new Request();
            Log.d("filters", "filters: "+FiltersHelper.getActiveFilters());
            restClient.put(urlForAction("update"), urlParams, requestData, responseHandler);
        }

        /**
         * For example, "login" gives "/user/login".
         */
        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class Config {
        private static final String baseUrl = "/config";

        public static APIRequest action(String actionName) {
            return APIRequest.forAction(Config.class, actionName, urlForAction(actionName));
        }

        /**
         * Sends the application publication ID and the UUID to the identify action.
         *
         * @param appPubId  Application publication ID
         * @param uuid      Unique Universal Identifier of the device, on which the app is installed
         * @param responseHandler Response handler for the events, that should occur after completion of this PUT request
         */
        public static void checkUUID(String appPubId, String uuid, AsyncHttpResponseHandler responseHandler) {
            // This is a PUT to the same "identify" action, with the two-field body that identify()
            // uses for POST.
            restClient.put(urlForAction("identify"), new POSTRequest(appPubId, uuid), responseHandler);
        }

        /**
         * Retrieves this configuration
         *
         * @param method 0 - POST, otherwise PUT
         * @param appPubId  Application publication ID
         * @param uuid      Unique Universal Identifier of the device, on which the app is installed
         * @param timezone  Device's timezone
         * @param deviceModel Phone/tablet 's device model
         * @param os        Android/etc
         * @param osVer     4.3/etc
         * @param apiVer    API version - 16/etc
         * @param appVersion version of the application
         * @param pushNotificationToken  token, in order to receive Push Notifications
         * @param screenWidth   device's screen width
         * @param screenHeight  device's screen height
         * @param screenDpiX    device's screen DPI.x
         * @param screenDpiY    device's screen DPI.y
         * @param HWdecoding    boolean
         * @param deviceStorageCapacity device storage capacity
         * @param deviceStorageFree     free device storage
         * @param deviceMemoryCapacity  device memory capacity
         * @param deviceMemoryFree      free device memory
         * @param responseHandler Response handler for the events, that should occur after completion of this request
         */
        public static void identify(@Required int method,
                                    @Required String appPubId,
                                    String timezone,
                                    String deviceModel,

                                    String os,
                                    String osVer,
                                    String apiVer,

                                    @Required String appVersion,
                                    @Required String pushNotificationToken,

                                    String uuid,

                                    @Required int screenWidth,
                                    @Required int screenHeight,
                                    @Required int screenDpiX,
                                    @Required int screenDpiY,
                                    @Required boolean HWdecoding,

                                    @Required long deviceStorageCapacity,
                                    @Required long deviceStorageFree,
                                    @Required long deviceMemoryCapacity,
                                    @Required long deviceMemoryFree,

                                    AsyncHttpResponseHandler responseHandler) {

            // The PUT body's uuid element is required, so a null uuid becomes an empty string. The
            // POST body below gets the raw uuid instead.
            Request requestData = new Request(appPubId, timezone, deviceModel, os, osVer, apiVer, appVersion,
                    pushNotificationToken, uuid==null ? "" : uuid, screenWidth, screenHeight, screenDpiX,
                    screenDpiY, HWdecoding, deviceStorageCapacity, deviceStorageFree, deviceMemoryCapacity,
                    deviceMemoryFree);

            // POST sends only the application publication id and the uuid as given, which may be
            // null. The full device description in requestData is sent only with PUT.
            if (method == 0) { // POST
                restClient.post(urlForAction("identify"), new POSTRequest(appPubId, uuid), responseHandler);
            } else {          // PUT
                restClient.put(urlForAction("identify"), requestData, responseHandler);
            }
        }

        @Root(name = "request")
        private static class SimpleRequest {
            @Element(name = "application_publication_id")   private String appPubId;

            public SimpleRequest(@Required String appPubId) {
                this.appPubId = appPubId;
            }
        }
        @Root(name = "request")
        private static class POSTRequest {
            @Element(name = "application_publication_id")   private String appPubId;
            @Element                                        private String uuid;

            public POSTRequest(@Required String appPubId, String uuid) {
                this.appPubId = appPubId;
                this.uuid = uuid;
            }
        }
        /**
         * Elements marked required = false (os, os_version, api_version) may be null and are then
         * left out. Every other element here is required, so its value must not be null when
         * serialized.
         */
        @Root(name = "request")
        private static class Request {
            @Element(name = "application_publication_id")   private String appPubId;
            @Element(name = "timezone")                     private String timezone;
            @Element(name = "device_model_string_id")       private String deviceModel;

            /**
             * These optional elements may be null and are then left out of the body.
             */
            @Element(name = "os", required = false)         private String os;
            @Element(name = "os_version", required = false) private String osVer;
            @Element(name = "api_version", required = false)private String apiVer;

            @Element(name = "application_version")          private String appVersion;
            @Element(name = "push_notification_token")      private String pushNotificationToken;

            @Element(name = "uuid")                         private String UUID;

            @Element(name = "screen_width")                 private int screenWidth;
            @Element(name = "screen_height")                private int screenHeight;
            @Element(name = "screen_dpi_x")                 private int screenDpiX;
            @Element(name = "screen_dpi_y")                 private int screenDpiY;
            @Element(name = "hardware_decoding")            private boolean HWdecoding;

            @Element(name = "device_storage_capacity")      private long deviceStorageCapacity;
            @Element(name = "device_storage_free")          private long deviceStorageFree;
            @Element(name = "device_memory_capacity")       private long deviceMemoryCapacity;
            @Element(name = "device_memory_free")           private long deviceMemoryFree;


            public Request(@Required String appPubId,
                                   String timezone,
                                   String deviceModel,

                                   String os,
                                   String osVer,
                                   String apiVer,

                                   @Required String appVersion,
                                   @Required String pushNotificationToken,

                                   @Required String uuid,

                                   @Required int screenWidth,
                                   @Required int screenHeight,
                                   @Required int screenDpiX,
                                   @Required int screenDpiY,
                                   @Required boolean HWdecoding,

                                   @Required long deviceStorageCapacity,
                                   @Required long deviceStorageFree,
                                   @Required long deviceMemoryCapacity,
                                   @Required long deviceMemoryFree) {
                this.appPubId = appPubId;
                this.timezone = timezone;
                this.deviceModel = deviceModel;

                this.os = os;
                this.osVer = osVer;
                this.apiVer = apiVer;

                this.appVersion = appVersion;
                this.pushNotificationToken = pushNotificationToken;

                this.UUID = uuid;

                this.screenWidth = screenWidth;
                this.screenHeight = screenHeight;
                this.screenDpiX = screenDpiX;
                this.screenDpiY = screenDpiY;
                this.HWdecoding = HWdecoding;

                this.deviceStorageCapacity = deviceStorageCapacity;
                this.deviceStorageFree = deviceStorageFree;
                this.deviceMemoryCapacity = deviceMemoryCapacity;
                this.deviceMemoryFree = deviceMemoryFree;
            }
        }

        /**
         * [OLD] Retrieves it's configuration based Identifiers
         *
         * @param method        0 - POST, otherwise PUT
         * @param playerId      player ID
         * @param playerVer     player version
         * @param device        device make / model
         * @param deviceVersion hardware version
         * @param os            operating system
         * @param osVer         operating system version
         * @param apiVer        operating system version code
         * @param UUID          Unique Universal Identifier of the device, on which the app is installed
         * @param screenResolution screen resolution
         * @param screenWidth   device's screen width
         * @param screenHeight  device's screen height
         * @param screenDPI     device's screen density
         * @param HWdecoding    boolean.
         * @param deviceStorageCapacity device storage capacity
         * @param deviceRAMmemory 	device RAM memory
         * @param deviceStorageFree	free device storage
         * @param responseHandler Response handler for the events, that should occur after completion of this request
         */
        public static void oldIdentify(@Required int method,
                                       @Required String playerId,
                                       @Required String playerVer,
                                       String device,
                                       String deviceVersion,
                                       String os,
                                       String osVer,
                                       String apiVer,
                                       @Required String UUID,
                                       String screenResolution,
                                       @Required int screenWidth,
                                       @Required int screenHeight,
                                       @Required int screenDPI,
                                       @Required boolean HWdecoding,
                                       @Required int deviceStorageCapacity,
                                       @Required int deviceRAMmemory,
                                       @Required int deviceStorageFree,
                                       AsyncHttpResponseHandler responseHandler) {

            OldRequest requestData = new OldRequest(playerId, playerVer, device, deviceVersion, os, osVer, apiVer, UUID,
                    screenResolution, screenWidth, screenHeight, screenDPI, HWdecoding, deviceStorageCapacity,
                    deviceRAMmemory, deviceStorageFree);

            // Unlike identify(), both methods send the same full OldRequest body.
            if (method == 0) { // POST
                restClient.post(urlForAction("identify"), requestData, responseHandler);
            } else {          // PUT
                restClient.put(urlForAction("identify"), requestData, responseHandler);
            }
        }

        /**
         * The element names and widths differ from Request: screen_w, screen_h and screen_dpi, and
         * int rather than long storage sizes. Keep each class matched to the action version it is
         * sent with.
         */
        @Root(name = "request")
        private static class OldRequest {
            @Element(name = "player_id")                    private String playerId;
            @Element(name = "player_version")               private String playerVer;
            @Element(name = "device", required = false)     private String device;
            @Element(name = "device_version", required = false) private String deviceVersion;
            @Element(name = "os", required = false)         private String os;
            @Element(name = "os_version", required = false) private String osVer;
            @Element(name = "api_version", required = false)private String apiVer;
            @Element(name = "uuid")                         private String UUID;
            @Element(name = "screen_resolution",required = false)private String screenResolution;
            @Element(name = "screen_w")                     private int screenWidth;
            @Element(name = "screen_h")                     private int screenHeight;
            @Element(name = "screen_dpi")                   private int screenDPI;
            @Element(name = "hardware_decoding")            private boolean HWdecoding;
            @Element(name = "device_storage_capacity")      private int deviceStorageCapacity;
            @Element(name = "device_ram_memory")            private int deviceRAMmemory;
            @Element(name = "device_storage_free")          private int deviceStorageFree;

            public OldRequest(@Required String playerId,
                              @Required String playerVer,
                              String device,
                              String deviceVersion,
                              String os,
                              String osVer,
                              String apiVer,
                              @Required String UUID,
                              String screenResolution,
                              @Required int screenWidth,
                              @Required int screenHeight,
                              @Required int screenDPI,
                              @Required boolean HWdecoding,
                              @Required int deviceStorageCapacity,
                              @Required int deviceRAMmemory,
                              @Required int deviceStorageFree) {
                this.playerId = playerId;
                this.playerVer = playerVer;
                this.device = device;
                this.deviceVersion = deviceVersion;
                this.os = os;
                this.osVer = osVer;
                this.apiVer = apiVer;
                this.UUID = UUID;
                this.screenResolution = screenResolution;
                this.screenWidth = screenWidth;
                this.screenHeight = screenHeight;
                this.screenDPI = screenDPI;
                this.HWdecoding = HWdecoding;
                this.deviceStorageCapacity = deviceStorageCapacity;
                this.deviceRAMmemory = deviceRAMmemory;
                this.deviceStorageFree = deviceStorageFree;
            }
        }

        /**
         * For example, "identify" gives "/config/identify".
         */
        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class Channel {
        private static final String baseUrl = "/channel";

        public static APIRequest action(String actionName) {
            return APIRequest.forAction(Channel.class, actionName, urlForAction(actionName));
        }

        /**
         * Gets a Home Channel with all of it's properties
         *
         * @param sessionId ID of the current Configuration session
         * @param accessToken Payed users Access Token
         * @param dmHome Delivery method for the Home Channel
         * @param id    Home channel id
         * @param number    Home channel number
         * @param channelName    Home channel name
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void home(@Required String sessionId, @Required String accessToken,
                                String dmHome, long id, int number, String channelName,
                                AsyncHttpResponseHandler responseHandler) {

            // id and number are always sent as strings, so a 0 goes out as "0" rather than being
            // omitted.
            final RequestParams urlParams = new RequestParams();
            urlParams.put("session_id", sessionId);
            urlParams.put("access_token", accessToken);
            urlParams.put("dm", dmHome);
            urlParams.put("id", String.valueOf(id));
            urlParams.put("number", String.valueOf(number));
            urlParams.put("name", channelName);

            // Before init() the call is skipped and the handler is never called.
            if (restClient != null) restClient.get(urlForAction("home"), urlParams, responseHandler);
        }

        /**
         * Gets a list of all available channels with all of their properties
         *
         * @param sessionId ID of the current Configuration session
         * @param accessToken Payed users Access Token
         * @param dmList    Delivery method for the all channels list request
         * @param id    Channel id
         * @param number    Channel number
         * @param channelName    Channel name
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void list(@Required String sessionId, @Required String accessToken,
                                String dmList, long id, int number, String channelName,
                                AsyncHttpResponseHandler responseHandler) {

            final RequestParams urlParams = new RequestParams();
            urlParams.put("session_id", sessionId);
            urlParams.put("access_token", accessToken);
            urlParams.put("dm", dmList);
            urlParams.put("id", String.valueOf(id));
            urlParams.put("number", String.valueOf(number));
            urlParams.put("name", channelName);
            // Same null guard as home(). Before init() nothing is sent and the handler is not
            // called.
            if (restClient != null) restClient.get(urlForAction("list"), urlParams, responseHandler);
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class FavouriteChannel {
        private static final String baseUrl = "/favorite_channel";

        /**
         * Gets all favorited channels
         *
         * @param sessionId ID of the current Configuration session
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void list(@Required String sessionId,
                                @Required String accessToken,
                                AsyncHttpResponseHandler responseHandler) {

            final RequestParams urlParams = new RequestParams("session_id", sessionId, "access_token", accessToken);
            restClient.get(urlForAction("list"), urlParams, responseHandler);
        }

        /**
         * Creates a Favorite channel.
         * All parameters are required.
         *
         * @param channelId Channel ID
         * @param sessionId ID of the current Configuration session
         * @param responseHandler Response handler for the events, that should occur after completion of this POST request
         */
        public static void create(@Required long channelId,
                                  @Required String sessionId,
                                  @Required String accessToken,
                                  AsyncHttpResponseHandler responseHandler) {

            // The channel id goes in the XML body, while the session id and token go in the query
            // string.
            @Root class Request {
                @Element(name = "channel_id")   private long channelId;
                public Request(@Required long channelId) {
                    this.channelId = channelId;
                }
            }

            Request requestData = new Request(channelId);
            final RequestParams urlParams = new RequestParams("session_id", sessionId, "access_token", accessToken);
            restClient.post(urlForAction("create"), urlParams, requestData, responseHandler);
        }

        /**
         * Deletes a Favorite channel.
         * All parameters are required.
         *
         * @param channelId Channel ID
         * @param sessionId ID of the current Configuration session
         * @param responseHandler Response handler for the events, that should occur after completion of this DELETE request
         */
        public static void delete(@Required long channelId,
                                  @Required String sessionId,
                                  @Required String accessToken,
                                  AsyncHttpResponseHandler responseHandler) {

            final RequestParams urlParams = new RequestParams();
            // For delete, the channel id goes in the query string together with the session id and
            // token.
            urlParams.put("channel_id", String.valueOf(channelId));
            urlParams.put("session_id", sessionId);
            urlParams.put("access_token", accessToken);

            restClient.delete(urlForAction("delete"), urlParams, responseHandler);
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class Reminder {
        private static final String baseUrl = "/reminder";

        public static APIRequest action(String actionName) {
            return APIRequest.forAction(Reminder.class, actionName, urlForAction(actionName));
        }

        /**
         * Creates a reminder.
         * All parameters are required.
         *
         * @param sessionId ID of the current Configuration session
         * @param accessToken Payed users Access Token
         * @param programId The ID of the programme for which the user want to be reminded
         * @param channelId The ID of the channel which broadcasts programme_id
         * @param responseHandler Response handler for the events, that should occur after completion of this POST request
         */
        public static void create(@Required String sessionId,
                                  @Required String accessToken,
                                  @Required long programId,
                                  @Required long channelId,
                                  AsyncHttpResponseHandler responseHandler) {

            // The programme id and channel id go in the XML body, while the session id and token
            // go in the query string.
            @Root class Request {
                @Element(name = "programe_id")   private long programmeId;
                @Element(name = "channel_id")   private long channelId;
                public Request(@Required long programmeId, long channelId) {
                    this.programmeId = programmeId;
                    this.channelId = channelId;
                }
            }

            Request requestData = new Request(programId, channelId);
            final RequestParams urlParams = new RequestParams("session_id", sessionId, "access_token", accessToken);
            restClient.post(urlForAction("create"), urlParams, requestData, responseHandler);
        }

        /**
         * Deletes a reminder.
         * All parameters are required.
         *
         * @param reminderId The ID of the reminder.
         * @param sessionId ID of the current Configuration session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this DELETE request
         */
        public static void delete(@Required long reminderId,
                                  @Required String sessionId,
                                  @Required String accessToken,
                                  AsyncHttpResponseHandler responseHandler) {

            final RequestParams urlParams = new RequestParams();
            urlParams.put("id", String.valueOf(reminderId));
            urlParams.put("session_id", sessionId);
            urlParams.put("access_token", accessToken);
            restClient.delete(urlForAction("delete"), urlParams, responseHandler);
        }


        /**
         * Gets all reminders
         *
         * @param reminderId The ID of the reminder.
         * @param sessionId ID of the current Configuration session
         * @param accessToken Payed users Access Token
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void list(long reminderId,
                                @Required String sessionId,
                                @Required String accessToken,
                                AsyncHttpResponseHandler responseHandler) {

            // reminderId is always sent as "id", even when it is 0.
            final RequestParams urlParams = new RequestParams();
            urlParams.put("id", String.valueOf(reminderId));
            urlParams.put("session_id", sessionId);
            urlParams.put("access_token", accessToken);
            restClient.get(urlForAction("list"), urlParams, responseHandler);
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class EPG {
        private static final String baseUrl = "/epg";

        /**
         * Gets a list of EPG programmes.
         *
         * @param sessionId ID of the current Configuration session, required
         * @param accessToken Payed users Access Token, required
         * @param programmeId Program ID
         * @param channelId The ID of the channel which broadcasts programme_id;
         * @param start The beginning of the timespan which the program is broadcast.
         * @param stop The end of the timespan which the program is broadcast
         * @param title Program title
         * @param subtitle Program sub title
         * @param category Program category
         * @param year Program date
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void list(@Required String sessionId,
                                @Required String accessToken,
                                long programmeId,
                                long channelId,
                                long start,
                                long stop,
                                String title,
                                String subtitle,
                                String category,
                                int year,
                                AsyncHttpResponseHandler responseHandler) {

            // Times are sent as UTC strings in the yyyyMMddHHmmss pattern. Numeric ids are always
            // sent, including 0.
            final RequestParams urlParams = new RequestParams("session_id", sessionId, "access_token", accessToken);
            urlParams.put("id", String.valueOf(programmeId));
            urlParams.put("channel_id", String.valueOf(channelId));
            urlParams.put("start", Utilities.getUTCTime(start, "yyyyMMddHHmmss"));
            urlParams.put("stop", Utilities.getUTCTime(stop, "yyyyMMddHHmmss"));
            urlParams.put("title", title);
            urlParams.put("subtitle", subtitle);
            urlParams.put("category", category);
            // The year parameter is sent under the "date" key.
            urlParams.put("date", String.valueOf(year));

            restClient.get(urlForAction("list"), urlParams, responseHandler);
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }
    public static class EPGCategory {
        public static final String baseUrl = "/epg_program_category";

        /**
         * Gets Program categories
         * All parameters are required.
         *
         * @param sessionId ID of the current Configuration session, required
         * @param accessToken Payed users Access Token, required
         * @param id The ID of the category
         * @param name Category name
         * @param responseHandler Response handler for the events, that should occur after completion of this GET request
         */
        public static void list(@Required String sessionId,
                                @Required String accessToken,
                                @Required long id,
                                @Required String name,
                                AsyncHttpResponseHandler responseHandler) {

            final RequestParams urlParams = new RequestParams("session_id", sessionId, "access_token", accessToken);
            urlParams.put("id", String.valueOf(id));
            urlParams.put("name", name);

            restClient.get(urlForAction("list"), urlParams, responseHandler);
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class Error {
        private static final String baseUrl = "/error";
        /**
         * This queue is shared and static, and it holds reports that are waiting to be sent or
         * sent again. ArrayDeque is not synchronized, so it is only consistent when calls reach it
         * one at a time.
         */
        public static Queue<Request> reportsQueue = new ArrayDeque<Request>();
        private static ArrayList<Request> failedRequests = new ArrayList<Request>();

        /**
         * Severity levels in syslog order, where 0 (EMERG) is the most severe and 7 (DEBUG) the
         * least.
         */
        public static enum Level {
            EMERG(0), ALERT(1), CRIT(2), ERR(3), WARNING(4), NOTICE(5), INFO(6), DEBUG(7);
            private int level = 0;
            Level(int val) {
                level = val;
            }

            int toInt() {
                return level;
            }
        }

        @Root(name = "request")
        public static class Request {
            @Element        @Path("error")     private int level;
            @Element        @Path("error")     private String description;
            /**
             * Because this element is not required, a null channel id leaves it out of the body.
             */
            @Element(name = "channel_id", required = false)
                            @Path("error")     private Long channelId;  // can be null if not related to some channel
            @Element        @Path("error")     private String datetime;
            @Element(name = "internet_connection_type")
                            @Path("error")     private String netConnectionType;
            @Element(name = "mobile_data_connection")
                            @Path("error")     private String mobileDataConnectionType;
            @Element        @Path("error")     private String trace;

            public Request(Long channelId, int level, String description, StackTraceElement[] stacktrace) {
                this.level = level;
                this.description = description;
                this.channelId = channelId;
                // The current time is passed in whole seconds, so the millisecond clock is divided
                // by 1000.
                this.datetime = Utilities.getLocalTime(System.currentTimeMillis() / 1000, "yyyy-MM-dd HH:mm:ss z");
                // The connection type and mobile data details are recorded when the report is
                // built, not when it is sent.
                Network.ConnectionStatus connectionStatus = Network.getConnectionStatus(App.getContext());
                this.netConnectionType = connectionStatus.getString();
                this.mobileDataConnectionType = connectionStatus.getDetailsString();

                // Each stack frame becomes one line ending in "\n". An empty array gives "", and a
                // null array throws NullPointerException.
                trace = "";
                for(StackTraceElement ste : stacktrace) {
                    trace += ste.toString() + "\n";
                }
            }

            /**
             * Use this for reports with no related channel; the channel_id element is then left
             * out.
             */
            public Request(int level, String description, StackTraceElement[] stacktrace) {
                this(null, level, description, stacktrace);
            }
        }

        /**
         * report Exception to server.
         *
         * @param channelId Related channel ID, may be null
         * @param level Error level
         * @param description Error title
         * @param stacktrace Error stack trace
         * @param responseHandler Response handler, not used
         */
        public static void reportException(Long channelId, @Required Level level,
                                           @Required String description,
                                           @Required StackTraceElement[] stacktrace,
                                           AsyncHttpResponseHandler responseHandler) {
            // A new report is queued, then the whole queue is drained and each report is posted
            // with its own handler. Reports whose post fails are collected in failedRequests by
            // that handler and put back into the queue at the end, so a later call sends them
            // again. The responseHandler argument is not passed on, so callers get no callback. If
            // restClient is still null, the queue is drained anyway and those reports are not
            // sent.
            final Request reportRequest = new Request(channelId, level.toInt(), description, stacktrace);
            reportsQueue.offer(reportRequest);

            while (!reportsQueue.isEmpty()) {
                final Request report = reportsQueue.poll();
                if (restClient != null) restClient.post(urlForAction("report_exception"), report, new HeldResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        failedRequests.add(report);
                    }
                });
            }

            // This runs right after the posts are started, so only failures already recorded by
            // then are queued again. Failures reported later wait for the next reportException
            // call.
            reportsQueue.addAll(failedRequests);
            failedRequests.clear();
        }

        private static String urlForAction(String action) {
            return baseUrl + "/"+ action;
        }
    }

    public static class Database {
        private static String dbUrl = null;

        public static String getDbUrl() {
            return dbUrl;
        }

        /**
         * Sets the Database URL, removing the '.zip' suffix from it.
         *
         * @param url   Database service URL
         */
        public static void setURL(String url) {
            // Cuts the URL at its last ".zip" and drops the rest. For example, "h/db.zip" becomes
            // "h/db", and "h/db.zip?v=2" also becomes "h/db".
            dbUrl = url;

            try {
                // With no ".zip", lastIndexOf returns -1 and substring(0, -1) throws, so the catch
                // keeps the URL unchanged. A null url throws here too, and dbUrl stays null.
                dbUrl = url.substring(0, url.lastIndexOf(".zip"));
            } catch (Exception e) {
                dbUrl = url;
            }
        }

        public static String getDBName() {
            // Falls back to AppData.dbUrl the first time it is needed. That value is used as is
            // and does not go through the ".zip" trimming in setURL.
            if (dbUrl == null) dbUrl = AppData.dbUrl;
            return dbUrl == null ? "" : dbUrl.substring(dbUrl.lastIndexOf('/') + 1);
        }

        /**
         * No request is made and the handler is never called while dbUrl is null. A call to
         * getDBName() can fill dbUrl first.
         */
        public static void check(HeadResponseHandler responseHandler) {
            if (dbUrl != null) restClient.head(dbUrl, responseHandler);
        }

        /**
         * Same null rule as check(). The download goes through the handler's inner handler, not
         * the BinaryResponseHandler itself.
         */
        public static void download(BinaryResponseHandler responseHandler) {
            if (dbUrl != null) restClient.download(dbUrl, responseHandler.getHandler());
        }
    }
}
