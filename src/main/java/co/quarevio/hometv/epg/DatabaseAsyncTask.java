/*
 * Base for AsyncTasks reading EPG database rows: it reads typed column values by index, or by name
 * through EPGData.getValue, and turns database time text into epoch seconds with each task's own
 * UTC formatter.
 */
package co.quarevio.hometv.epg;

import android.database.Cursor;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * AsyncTask reading rows of the EPG database.
 */
public abstract class DatabaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Format of the EPG database times, in UTC: "2015-03-01 20:15:00".
     */
    private final SimpleDateFormat mDBTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    {
        // The stored times carry no zone, so without this they would be parsed in the device's
        // zone and shifted.
        mDBTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    protected static <T> T getValue(Cursor cursor, Class<T> type, int columnIndex) {
        // Only String, Integer and Long are read; any other type gives null.
        if (type == String.class) {
            return (T) cursor.getString(columnIndex);
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(cursor.getInt(columnIndex));
        } else if (type == Long.class) {
            return (T) Long.valueOf(cursor.getLong(columnIndex));
        }
        return null;
    }

    protected <T> T getValue(Cursor cursor, Class<T> type, String columnName) {
        return EPGData.getValue(cursor, type, columnName);
    }

    /**
     * Database time text to epoch seconds; 0 when the text can't be read.
     */
    protected long getUTCTime(String dbTime) {
        try {
            // getTime() is in milliseconds, so "1970-01-01 00:01:40" gives 100000 / 1000 = 100.
            return mDBTimeFormat.parse(dbTime).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
