package co.quarevio.hometv.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.model.ProgrammeItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers. Times are epoch seconds throughout.
 */
public final class Utilities {

    /**
     * Text form of the EPG database times, in UTC, so that text order is time order.
     */
    private static final String DB_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * HTTP date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    private static final String HTTP_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * Logo heights asked from the image server, in dp.
     */
    private static final int LOGO_HEIGHT_DP = 48;
    private static final int LIST_LOGO_HEIGHT_DP = 32;

    /**
     * The age a rating starts with, e.g. 16 in "16+".
     */
    private static final Pattern RATING_AGE = Pattern.compile("^\\s*(\\d+)");

    /**
     * Generated ids stay far below aapt's resource ids (0x7f......).
     */
    private static final AtomicInteger sNextViewId = new AtomicInteger(1);

    /**
     * One day of the EPG database: times from start (included) to end (excluded) in the database's
     * text form.
     */
    public static class Timespan {
        public final Day day;
        public final String start;
        public final String end;

        Timespan(Day day, String start, String end) {
            this.day = day;
            this.start = start;
            this.end = end;
        }
    }

    /* ****** *
     *  Time  *
     * ****** */

    public static long getCurrentLocalTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Tomorrow's local midnight.
     */
    public static long getTomorrowsStart() {
        Calendar tomorrow = getLocalMidnight();
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.getTimeInMillis() / 1000;
    }

    /**
     * The time in the device's time zone, e.g. "20:15" for "HH:mm".
     */
    public static String getLocalTime(long seconds, String pattern) {
        return format(seconds, pattern, TimeZone.getDefault());
    }

    public static String formatTime(long seconds, String pattern) {
        return getLocalTime(seconds, pattern);
    }

    public static String getUTCTime(long seconds, String pattern) {
        return format(seconds, pattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads an HTTP date such as a Last-Modified header; 0 when it can't be read.
     */
    public static long getUTCTime(String httpTime) {
        if (httpTime == null)
            return 0;
        SimpleDateFormat format = new SimpleDateFormat(HTTP_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(httpTime).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static Day getTodaysDay() {
        return Day.byDayNumber(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * The local day that falls on the given weekday, today or within the next six days, as
     * database times.
     */
    public static Timespan getTimespan(Day day) {
        int daysAhead = (day.ordinal() - getTodaysDay().ordinal() + Day.values().length) % Day.values().length;
        Calendar start = getLocalMidnight();
        start.add(Calendar.DATE, daysAhead);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        return new Timespan(day,
                getUTCTime(start.getTimeInMillis() / 1000, DB_TIME_FORMAT),
                getUTCTime(end.getTimeInMillis() / 1000, DB_TIME_FORMAT));
    }

    private static Calendar getLocalMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    private static String format(long seconds, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(seconds * 1000));
    }

    /* ******************** *
     *  Programmes, ratings  *
     * ******************** */

    /**
     * The programme on air now, or null when none is.
     */
    public static ProgrammeItem getFirstProgrammeItem(List<ProgrammeItem> programmes) {
        long now = getCurrentLocalTime();
        for (ProgrammeItem programme : programmes) {
            if (programme.start <= now && now < programme.stop) {
                return programme;
            }
        }
        return null;
    }

    /**
     * VISIBLE when the user's rating allows it; otherwise HIDDEN or LOCKED as the user's
     * hide-programmes setting says.
     */
    public static ParentState getStateForRating(String rating) {
        if (allowRating(JustData.getRating(), rating)) {
            return ParentState.VISIBLE;
        }
        return JustData.hidePrograms() ? ParentState.HIDDEN : ParentState.LOCKED;
    }

    /**
     * The stricter state of a programme and its channel.
     */
    public static ParentState getStateForRatings(String programmeRating, String channelRating) {
        ParentState programmeState = getStateForRating(programmeRating);
        ParentState channelState = getStateForRating(channelRating);
        return programmeState.compareTo(channelState) > 0 ? programmeState : channelState;
    }

    /**
     * Ratings are ages with an optional "+", e.g. "12" or "16+"; adult channels rate "99+".
     * Content without an age is allowed to everyone, and a user without an age sees only such
     * content.
     */
    public static boolean allowRating(String userRating, String contentRating) {
        int contentAge = getRatingAge(contentRating);
        int userAge = getRatingAge(userRating);
        return contentAge < 0 || contentAge <= Math.max(userAge, 0);
    }

    private static int getRatingAge(String rating) {
        if (rating == null) {
            return -1;
        }
        Matcher age = RATING_AGE.matcher(rating);
        return age.find() ? Integer.parseInt(age.group(1)) : -1;
    }

    /**
     * A rating label is shown only when there is a rating.
     */
    public static boolean showRating(String rating) {
        return rating != null && rating.trim().length() > 0;
    }

    /* ******* *
     *  Misc.  *
     * ******* */

    public static String capitilizeFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] spreadList(List<T> list, Class<T> type) {
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /**
     * Runs the task on the shared pool. A task that is already running or finished can't run
     * again, so it is left as it is.
     */
    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        if (task.getStatus() == AsyncTask.Status.PENDING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * The public static method of that name, or null.
     */
    public static Method getStaticMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    /**
     * False when any object is null, or is a Value holding null.
     */
    public static boolean eachNotNull(Object... objects) {
        for (Object object : objects) {
            if (object == null || (object instanceof Value && ((Value<?>) object).isNull())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-case hex digest of the parts joined without a separator.
     */
    public static String hashWith(String algorithm, String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (String part : parts) {
                digest.update(part.getBytes("UTF-8"));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static StackTraceElement[] getStackTrace() {
        return Thread.currentThread().getStackTrace();
    }

    public static void showErrorMessage(String message) {
        App.getCurrentActivity().showError(L10N.getTarget("messages/lbl_popup_error_title", "Upozorenje"), message);
    }

    public static void showErrorMessage(String message, BaseActivity.ErrorPopupCallback callback) {
        App.getCurrentActivity().showError(L10N.getTarget("messages/lbl_popup_error_title", "Upozorenje"), message, callback);
    }

    /**
     * Pixel height of a channel logo, for ".../tasks/thumbnail_h/height/" image URLs.
     */
    public static int getLogoSize() {
        return UnitConverter.withContext(App.getContext()).dp2px(LOGO_HEIGHT_DP);
    }

    /**
     * Pixel height of a channel logo in a list row.
     */
    public static int getListLogoSize() {
        return UnitConverter.withContext(App.getContext()).dp2px(LIST_LOGO_HEIGHT_DP);
    }

    public static ViewGroup getContentView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public static PackageInfo getPackageInfo() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static SoftwareVersion getSQLiteVersion() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            return new SoftwareVersion(db.compileStatement("SELECT sqlite_version()").simpleQueryForString());
        } finally {
            db.close();
        }
    }

    public static int generateViewId() {
        return sNextViewId.getAndIncrement();
    }

    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }
}
