/*
 * A background task fills a programme's genre ids from the epg_program_genre table of
 * DatabaseHelper's database, querying only while emptyGenres is set. On the main thread it writes
 * the genre names into a text view, shows or hides that view and its title together, and loads the
 * genre icon by URL.
 */
package co.quarevio.hometv.epg;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.quarevio.hometv.davor.DatabaseHelper;
import co.quarevio.hometv.model.ProgrammeItem;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Reads a programme's genres from the EPG database once, then shows them.
 * Parameters: the programme (may be null), then optionally the genre text view, its title view
 * (shown or hidden with the text) and the genre icon view.
 */
public class LoadGenres extends DatabaseAsyncTask<Object, Void, ProgrammeItem> {

    private TextView mType, mTitle;
    private ImageView mIcon;

    @Override
    protected ProgrammeItem doInBackground(Object... params) {
        // At least one parameter must be passed. Each later view is optional, and the views are
        // used only in onPostExecute.
        ProgrammeItem programme = (ProgrammeItem) params[0];
        mType = params.length > 1 ? (TextView) params[1] : null;
        mTitle = params.length > 2 ? (TextView) params[2] : null;
        mIcon = params.length > 3 ? (ImageView) params[3] : null;

        // emptyGenres marks genres as not yet loaded. After the first load the cached list is
        // reused.
        if (programme != null && programme.emptyGenres) {
            ArrayList<Integer> genres = new ArrayList<Integer>();
            Cursor cursor = DatabaseHelper.getDB().query("epg_program_genre", new String[] {"genre_id"},
                    "epg_program_id = ?", new String[] {String.valueOf(programme.dbId)}, null, null, "id");
            while (cursor.moveToNext()) {
                genres.add(getValue(cursor, Integer.class, 0));
            }
            cursor.close();

            programme.genres = genres;
            // The flag is cleared only after the list has been set.
            programme.emptyGenres = false;
        }
        return programme;
    }

    @Override
    protected void onPostExecute(ProgrammeItem programme) {
        // Without the text view nothing is updated, not even the icon.
        if (programme == null || mType == null) {
            return;
        }

        mType.setText(FiltersHelper.getGenreNamesString(programme.genres));

        if (mTitle != null) {
            // Empty genre text hides both the text and its title, and otherwise both are shown.
            // Without a title view, the text's visibility is left as it was.
            int visibility = mType.getText().length() == 0 ? View.GONE : View.VISIBLE;
            mType.setVisibility(visibility);
            mTitle.setVisibility(visibility);
        }
        if (mIcon != null) {
            // The icon is loaded from the programme's genre icon URL into the view.
            UrlImageViewHelper.setUrlDrawable(mIcon, programme.getGenreIconUrl());
        }
    }
}
