/*
 * Builds an in-memory SQLite database from the schema resource and inserts programme rows with
 * their times written as UTC text.
 */
package co.quarevio.hometv.epg;

import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/** An in-memory EPG database built from the app's schema file. */
final class EpgTestDb {

    static SQLiteDatabase create() {
        // A null path gives an in-memory database, which is new for each call.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        InputStream in = EpgTestDb.class.getResourceAsStream("/co/quarevio/hometv/epg/schema.sql");
        // The "\\A" delimiter reads the whole resource as one token. Comments are stripped before
        // splitting, so a ";" inside a comment cannot split a statement; statements themselves
        // must contain no ";".
        String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
        for (String statement : sql.split(";")) {
            // Empty pieces, such as the text after the last ";", are skipped.
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
        return db;
    }

    /** Epoch seconds as the database writes them. */
    static String time(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Times are formatted in UTC, so time(0) gives "1970-01-01 00:00:00" whatever the device's
        // zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    static void programme(SQLiteDatabase db, long id, long epgChannelId, long start, long stop, String title, Integer category) {
        // The program ID is "p" followed by the row ID, the rating and description are fixed, and
        // a null category is stored as NULL.
        db.execSQL("INSERT INTO epg_program (id, program_id, epg_channel_id, start, stop, title, rating, epg_program_category_id, description)"
                + " VALUES (?, ?, ?, ?, ?, ?, '', ?, 'd')",
                new Object[] {id, "p" + id, epgChannelId, time(start), time(stop), title, category});
    }
}
