/*
 * A background task fills a programme's actors, directors and writers from the epg_program_credit
 * table of the shared database in DatabaseHelper. It queries only while the programme's
 * emptyCredits flag is set. On the main thread it then hands the programme to a Credits view
 * and/or tells the player to refill its credits panel.
 */
package co.quarevio.hometv.epg;

import android.database.Cursor;

import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.davor.DatabaseHelper;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.widget.base.Credits;

import java.util.ArrayList;

/**
 * Reads a programme's actors, directors and writers from the EPG database once, then shows them.
 * Parameters: the programme (may be null), the Credits view (or null), optionally the player
 * whose credits panel shows that programme.
 */
public class LoadCredits extends DatabaseAsyncTask<Object, Void, ProgrammeItem> {

    private Credits mCredits;
    private MainActivity mPlayer;

    @Override
    protected ProgrammeItem doInBackground(Object... params) {
        // At least one parameter must be passed, although the programme itself may be null.
        ProgrammeItem programme = (ProgrammeItem) params[0];
        // The views are only kept here. They are used in onPostExecute on the main thread.
        mCredits = params.length > 1 ? (Credits) params[1] : null;
        mPlayer = params.length > 2 ? (MainActivity) params[2] : null;

        // emptyCredits marks credits as not yet loaded. Once it is cleared, later runs skip the
        // query and reuse the lists already on the programme.
        if (programme != null && programme.emptyCredits) {
            ArrayList<String> actors = new ArrayList<String>();
            ArrayList<String> directors = new ArrayList<String>();
            ArrayList<String> writers = new ArrayList<String>();
            // Ordering by id keeps the names in database order within each role.
            Cursor cursor = DatabaseHelper.getDB().query("epg_program_credit", new String[] {"role", "name"},
                    "epg_program_id = ?", new String[] {String.valueOf(programme.dbId)}, null, null, "id");
            while (cursor.moveToNext()) {
                String role = getValue(cursor, String.class, 0);
                String name = getValue(cursor, String.class, 1);
                // The constant is compared first, so a null role does not throw. Roles other than
                // these three are ignored.
                if ("actor".equals(role)) {
                    actors.add(name);
                } else if ("director".equals(role)) {
                    directors.add(name);
                } else if ("writer".equals(role)) {
                    writers.add(name);
                }
            }
            cursor.close();

            // The lists are set only after the cursor is fully read, and the flag is cleared last.
            programme.actors = actors;
            programme.directors = directors;
            programme.writers = writers;
            programme.emptyCredits = false;
        }
        return programme;
    }

    @Override
    protected void onPostExecute(ProgrammeItem programme) {
        // Without a programme nothing is shown.
        if (programme == null) {
            return;
        }
        if (mCredits != null) {
            mCredits.fill(programme);
        }
        if (mPlayer != null) {
            // The player's static flag is cleared before it is asked to fill its panel.
            MainActivity.emptyCredits = false;
            mPlayer.fillCredits();
        }
    }
}
