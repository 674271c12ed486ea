/*
 * Stands in for the HomeTV API server (client_api.php and the files it points to), which cannot be
 * had: it answers every request SpectarRestClient sends from its own state and the data files under
 * /server/ on the class path, and serves the EPG SQLite database it builds at start, images, the
 * XLIFF localisation file and HLS playlists. Run it alone with main(port); JDBC needs sqlite-jdbc.
 */
package co.quarevio.hometv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final String XML = "application/xml; charset=UTF-8";
    private static final String API = "/client_api.php/";
    private static final String DB_PATH = "/epg/epg.sqlite";
    private static final String[] PROFILE = {"subscription_expiration_date", "max_allowed_devices", "rating_type",
            "rating", "subscriber_id", "external_id", "username", "pin", "purchase_pin", "application_language",
            "active_filters", "picture_format", "parental_control_mode", "adult_enable"};
    private static final String[] UPDATE = {"use_mobile_networks", "bitrate", "push_notifications",
            "application_language", "active_filters", "picture_format"};

    /** A row of epg_program; start and stop in epoch seconds. */
    private static final class Programme {
        long id, epgChannel, start, stop;
        String[] row;
    }

    private final HttpServer http;
    private final String base, api; // the server, and the API under it
    private final Properties user = load("user.properties"), config = load("config.properties");
    private final List<String[]> channels = table("channels.tsv"), categories = table("categories.tsv");
    private final Map<Long, Programme> programmes = new TreeMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // session id -> device uuid
    private final Map<String, String> tokens = new HashMap<>();   // logged-in session id -> session token
    private final Map<Long, String[]> reminders = new TreeMap<>(); // id -> programme id, channel id
    private final Set<String> favourites = new HashSet<>();
    private final List<String> errorReports = new ArrayList<>();
    private final byte[] png = bytes("placeholder.png");
    private byte[] database, xliff;
    private String lastModified, profileUpdated = time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss z");
    private long nextReminder = 1;

    private ApiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        api = base + API.substring(1);
        buildDatabase();
        buildXliff();
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Port 0 takes a free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("API server stand-in did not start", e);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in at " + server.baseUrl() + " (system property hometv.api.url)");
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The bodies of the error reports received, in order. */
    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    public List<String> streamUrls() {
        List<String> urls = new ArrayList<>();
        for (String[] c : channels)
            urls.add(stream(c[0]));
        return urls;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/uploads/") || path.startsWith(API + "image/")) {
                send(ex, 200, "image/png", png);
            } else if (path.equals(DB_PATH)) {
                ex.getResponseHeaders().set("Last-Modified", lastModified);
                send(ex, 200, "application/octet-stream", database);
            } else if (path.equals("/l10n/en.xlf")) {
                send(ex, 200, XML, xliff);
            } else if (path.matches("/stream/\\d+/index\\.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\nsegment0.ts\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(API) && path.split("/").length >= 4) {
                api(ex, path.substring(API.length()).split("/"));
            } else {
                error(ex, 404, "Not found.");
            }
        } catch (Exception e) {
            // an unexpected request: a server error without a message
            send(ex, 500, XML, new byte[0]);
        }
    }

    /** seg: resource, action, then key/value pairs in any order. */
    private void api(HttpExchange ex, String[] seg) throws IOException {
        String action = seg[0] + "/" + seg[1];
        Map<String, String> p = new HashMap<>();
        for (int i = 2; i + 1 < seg.length; i += 2)
            p.put(seg[i], seg[i + 1]);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String session = p.get("session_id");
        if (action.equals("user/login") && !sessions.containsKey(session)) {
            error(ex, 401, "Session is not valid.");
            return;
        }
        boolean open = action.equals("config/identify") || action.equals("error/report_exception") || action.equals("user/login");
        if (!open && !tokens.containsKey(session)) {
            error(ex, 401, "User is not logged in.");
            return;
        }
        switch (ex.getRequestMethod() + " " + action) {
            case "POST config/identify":
            case "PUT config/identify":
                identify(ex, element(body, "uuid"));
                break;
            case "POST user/login":
                String[] name = String.valueOf(element(body, "username")).split("@", 2);
                if (name.length < 2 || !name[0].equals(user.getProperty("username"))
                        || !name[1].equals(user.getProperty("subscriber_id"))
                        || !user.getProperty("password").equals(element(body, "password"))) {
                    error(ex, 401, "Wrong username, subscriber number or password.");
                } else {
                    tokens.put(session, UUID.randomUUID().toString().replace("-", ""));
                    ok(ex, login(session));
                }
                break;
            case "POST user/logout":
                tokens.remove(session);
                ok(ex, "");
                break;
            case "GET user/profile":
                ok(ex, profile());
                break;
            case "PUT user/update":
                for (String field : UPDATE)
                    if (element(body, field) != null)
                        user.setProperty(field, element(body, field));
                profileUpdated = time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss z");
                ok(ex, profile());
                break;
            case "GET channel/list":
            case "GET channel/home":
            case "GET favorite_channel/list":
                StringBuilder list = new StringBuilder();
                for (String[] c : channels)
                    if (seg[0].equals("channel") ? seg[1].equals("list") || matches(c, p) : favourites.contains(c[0]))
                        list.append(channel(c));
                if (seg[1].equals("home") && list.indexOf("</channel>") > 0)
                    list.setLength(list.indexOf("</channel>") + 10);
                ok(ex, list.toString());
                break;
            case "POST favorite_channel/create":
            case "DELETE favorite_channel/delete":
                String channelId = seg[1].equals("create") ? element(body, "channel_id") : p.get("channel_id");
                if (channel(channelId) == null) {
                    error(ex, 404, "Channel not found.");
                } else {
                    if (seg[1].equals("create")) favourites.add(channelId);
                    else favourites.remove(channelId);
                    ok(ex, channel(channel(channelId)));
                }
                break;
            case "POST reminder/create":
                Programme programme = programmes.get(number(element(body, "programe_id")));
                if (programme == null || channel(element(body, "channel_id")) == null) {
                    error(ex, 404, "Programme not found.");
                } else {
                    reminders.put(nextReminder, new String[] {String.valueOf(programme.id), element(body, "channel_id")});
                    ok(ex, reminder(nextReminder++));
                }
                break;
            case "DELETE reminder/delete":
                long id = number(p.get("id"));
                if (!reminders.containsKey(id)) {
                    error(ex, 404, "Reminder not found.");
                } else {
                    String deleted = reminder(id);
                    reminders.remove(id);
                    ok(ex, deleted);
                }
                break;
            case "GET reminder/list":
                StringBuilder found = new StringBuilder();
                for (long r : reminders.keySet())
                    if (!p.containsKey("id") || r == number(p.get("id")))
                        found.append(reminder(r));
                if (found.length() == 0) error(ex, 404, "Reminder list is empty.");
                else ok(ex, found.toString());
                break;
            case "GET epg/list":
                epg(ex, p);
                break;
            case "GET epg_program_category/list":
                StringBuilder set = new StringBuilder();
                for (String[] c : categories)
                    if ((!p.containsKey("id") || c[0].equals(p.get("id"))) && (!p.containsKey("name") || c[1].equals(p.get("name"))))
                        set.append("<epg_program_category>").append(el("id", c[0])).append(el("name", c[1]))
                                .append(el("icon", c[2])).append(el("use_as_filter", c[3])).append("</epg_program_category>");
                ok(ex, set.toString());
                break;
            case "POST error/report_exception":
                errorReports.add(body);
                ok(ex, "");
                break;
            default:
                error(ex, 404, "Unknown action.");
        }
    }

    private void identify(HttpExchange ex, String uuid) throws IOException {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, uuid == null ? "" : uuid);
        StringBuilder bitrates = new StringBuilder(), languages = new StringBuilder();
        for (String b : config.getProperty("bitrates").split(",")) {
            String[] v = b.split(" ");
            bitrates.append("<bitrate>").append(el("value", v[0])).append(el("bandwidth", v[1])).append(el("name", v[2])).append("</bitrate>");
        }
        for (String code : config.getProperty("languages").split(","))
            languages.append("<language>").append(el("code", code)).append(el("flag_url", base + "uploads/flags/" + code + ".png")).append("</language>");
        ok(ex, el("login_required", 1) + el("session_id", session) + el("delivery_method", "hls")
                + el("application_id", "home_tv_mobile_android") + el("subscriber_id", user.getProperty("subscriber_id"))
                + el("default_language", "en") + el("language_source", base + "l10n/en.xlf")
                + el("epg_icon_base_url", base + "uploads/epg/") + el("genre_icon_base_url", base + "uploads/genres/")
                + el("epg_program_category_icon_base_url", base + "uploads/categories/")
                + el("epg_sqlite_url", api + DB_PATH.substring(1) + ".zip") + el("error_reporting_level", 7)
                + el("help", config.getProperty("help")) + el("legal", config.getProperty("legal"))
                + "<bitrates>" + bitrates + "</bitrates><languages>" + languages + "</languages><modules>"
                + module("user", "profile", "login", "logout", "update") + module("channel", "list", "home")
                + module("image", "transform") + module("reminder", "list", "create", "delete") + "</modules>");
    }

    private String module(String name, String... actions) {
        StringBuilder m = new StringBuilder("<" + name + ">");
        for (String a : actions)
            m.append("<resource>").append(el("name", a)).append(el("value", api + name + "/" + a)).append("</resource>");
        return m + "</" + name + ">";
    }

    private String login(String session) {
        StringBuilder l = new StringBuilder();
        for (String k : new String[] {"id", "first_name", "last_name", "email", "pin", "rating", "rating_type", "parental_control_mode"})
            l.append(el(k, user.getProperty(k)));
        return l + el("session_token", tokens.get(session)) + el("secure_streaming_token", tokens.get(session))
                + "<use_mobile_networks read-only=\"" + user.getProperty("use_mobile_networks_read_only") + "\">"
                + user.getProperty("use_mobile_networks") + "</use_mobile_networks>";
    }

    private String profile() {
        Set<String> devices = new HashSet<>();
        for (String s : tokens.keySet())
            devices.add(sessions.get(s));
        StringBuilder pr = new StringBuilder(el("profile_update_date", profileUpdated) + el("active_devices", devices.size()));
        for (String k : PROFILE)
            pr.append(el(k, user.getProperty(k)));
        return pr.toString();
    }

    /** channel/home: the first channel matching the given id, number or name. */
    private static boolean matches(String[] c, Map<String, String> p) {
        return c[0].equals(p.get("id")) || c[1].equals(p.get("number")) || c[2].equals(p.get("name"))
                || !p.containsKey("id") && !p.containsKey("number") && !p.containsKey("name");
    }

    private String stream(String channelId) {
        return base + "stream/" + channelId + "/index.m3u8";
    }

    private String[] channel(String id) {
        for (String[] c : channels)
            if (c[0].equals(id)) return c;
        return null;
    }

    private String channel(String[] c) {
        return "<channel>" + el("id", c[0]) + el("number", c[1]) + el("name", c[2]) + el("favorite", favourites.contains(c[0]) ? 1 : 0)
                + el("description", c[6]) + el("url", stream(c[0]))
                + el("img", api + "image/transform/channel_id/" + c[0] + "/type/logo")
                + el("live_img", api + "image/transform/channel_id/" + c[0] + "/type/live")
                + el("available", 1) + (c[4].isEmpty() ? "" : el("rating", c[4])) + el("force_pin", c[5])
                + el("display_aspect_width", 16) + el("display_aspect_height", 9) + el("epg_channel_id", c[3]) + "</channel>";
    }

    private String reminder(long id) {
        Programme pr = programmes.get(Long.parseLong(reminders.get(id)[0]));
        String category = "";
        for (String[] c : categories)
            if (c[0].equals(pr.row[4])) category = c[1];
        return "<reminder>" + el("id", id) + el("programe_id", pr.id) + el("channel_id", reminders.get(id)[1])
                + el("start", pr.start) + el("title", pr.row[2]) + el("description", pr.row[7]) + el("category", category)
                + el("img", api + "image/transform/epg_program_id/" + pr.id) + "</reminder>";
    }

    /** Times as yyyyMMddHHmmss UTC; channel_id is the channel's id. */
    private void epg(HttpExchange ex, Map<String, String> p) throws IOException {
        String[] c = channel(p.get("channel_id"));
        String from = p.getOrDefault("start", "0"), to = p.getOrDefault("stop", "99999999999999");
        StringBuilder list = new StringBuilder();
        for (Programme pr : programmes.values()) {
            String start = time(pr.start * 1000, "yyyyMMddHHmmss"), stop = time(pr.stop * 1000, "yyyyMMddHHmmss");
            if ((!p.containsKey("id") || p.get("id").equals(String.valueOf(pr.id))) && (c == null || c[3].equals(pr.row[0]))
                    && stop.compareTo(from) > 0 && start.compareTo(to) < 0 && (!p.containsKey("title") || pr.row[2].equals(p.get("title")))
                    && (!p.containsKey("category") || pr.row[4].equals(p.get("category"))))
                list.append("<epg_program>").append(el("id", pr.id)).append(el("epg_channel_id", pr.epgChannel))
                        .append(el("start", start)).append(el("stop", stop)).append(el("title", pr.row[2]))
                        .append(el("rating", pr.row[3])).append(el("epg_program_category_id", pr.row[4]))
                        .append(el("description", pr.row[7])).append("</epg_program>");
        }
        ok(ex, list.toString());
    }

    /**
     * The day of programmes repeated on every UTC day from yesterday to a week ahead, so that
     * whatever the device's time zone, today and the next six days are full and something is on now.
     */
    private void buildDatabase() throws Exception {
        File file = File.createTempFile("epg", ".sqlite");
        Driver driver = null;
        for (Driver d : ServiceLoader.load(Driver.class, ApiServer.class.getClassLoader()))
            if (d.acceptsURL("jdbc:sqlite:")) driver = d;
        try (Connection db = driver.connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
            InputStream schema = ApiServer.class.getResourceAsStream("/co/quarevio/hometv/epg/schema.sql");
            for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";"))
                if (!sql.isBlank()) db.createStatement().execute(sql);
            db.setAutoCommit(false);
            for (String[] c : categories)
                insert(db, "INSERT INTO epg_program_category_set (id, name, icon, use_as_filter) VALUES (?, ?, ?, ?)", (Object[]) c);
            for (String[] g : table("genres.tsv"))
                insert(db, "INSERT INTO genre (id, name) VALUES (?, ?)", (Object[]) g);
            List<String[]> day = table("programmes.tsv");
            long today = System.currentTimeMillis() / 86400000L;
            for (long d = today - 1; d <= today + 7; d++) {
                for (int i = 0; i < day.size(); i++) {
                    String[] row = day.get(i);
                    boolean last = i + 1 == day.size() || !day.get(i + 1)[0].equals(row[0]);
                    Programme pr = new Programme();
                    pr.id = programmes.size() + 1;
                    pr.epgChannel = Long.parseLong(row[0]);
                    pr.start = d * 86400 + minutes(row[1]) * 60;
                    pr.stop = d * 86400 + (last ? 1440 : minutes(day.get(i + 1)[1])) * 60;
                    pr.row = row;
                    programmes.put(pr.id, pr);
                    insert(db, "INSERT INTO epg_program (id, program_id, epg_channel_id, start, stop, title, rating, "
                            + "epg_program_category_id, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", pr.id,
                            row[0] + "-" + time(pr.start * 1000, "yyyyMMddHHmm"), pr.epgChannel,
                            time(pr.start * 1000, "yyyy-MM-dd HH:mm:ss"), time(pr.stop * 1000, "yyyy-MM-dd HH:mm:ss"),
                            row[2], row[3], row[4].isEmpty() ? null : row[4], row[7]);
                    for (String g : row[5].split(","))
                        if (!g.isEmpty()) insert(db, "INSERT INTO epg_program_genre (epg_program_id, genre_id) VALUES (?, ?)", pr.id, g);
                    for (String credit : row[6].split(";"))
                        if (!credit.isEmpty()) insert(db, "INSERT INTO epg_program_credit (epg_program_id, role, name) VALUES (?, ?, ?)",
                                pr.id, credit.split(":")[0], credit.split(":")[1]);
                }
            }
            db.commit();
        }
        database = Files.readAllBytes(file.toPath());
        file.delete();
        lastModified = time(System.currentTimeMillis() / 1000 * 1000, "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
    }

    private static void insert(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            st.execute();
        }
    }

    /** en.properties as XLIFF 1.2: a group per key's group, a trans-unit per key. */
    private void buildXliff() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.2\">"
                + "<file original=\"hometv\" source-language=\"en\" target-language=\"en\" datatype=\"plaintext\"><body>");
        String group = null;
        for (Map.Entry<Object, Object> e : new TreeMap<>(load("en.properties")).entrySet()) {
            String[] key = e.getKey().toString().split("/");
            if (!key[0].equals(group))
                x.append(group == null ? "" : "</group>").append("<group id=\"").append(group = key[0]).append("\">");
            x.append("<trans-unit id=\"").append(key[1]).append("\">").append(el("source", e.getValue()))
                    .append(el("target", e.getValue())).append("</trans-unit>");
        }
        xliff = x.append("</group></body></file></xliff>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void ok(HttpExchange ex, String content) throws IOException {
        send(ex, 200, XML, ("<response>" + content + "</response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, XML, ("<error>" + el("code", status) + el("message", message) + "</error>").getBytes(StandardCharsets.UTF_8));
    }

    /** A HEAD gets the headers of the GET. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;") + "</" + name + ">";
    }

    /** The text of an element of a request body; "" for an empty one, null when absent. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:/>|>([^<]*)</" + name + ">)").matcher(xml);
        return !m.find() ? null : m.group(1) == null ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static long number(String s) {
        return s == null ? 0 : Long.parseLong(s.trim());
    }

    private static long minutes(String hhmm) {
        return Long.parseLong(hhmm.substring(0, 2)) * 60 + Long.parseLong(hhmm.substring(3));
    }

    private static String time(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static byte[] bytes(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream("/server/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties load(String name) {
        Properties p = new Properties();
        try {
            p.load(new InputStreamReader(new ByteArrayInputStream(bytes(name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** Tab-separated rows; lines starting with # are comments. */
    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(bytes(name), StandardCharsets.UTF_8).split("\n"))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }
}
