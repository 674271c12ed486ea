/*
 * An AsyncTask that fills one day's programme lists in a shared ChannelMap from the EPG SQLite
 * database. In the background it first loads categories and genres, once per process via flags in
 * EPGDataCollectorManager. It then queries programmes starting inside the timespan for the given
 * EPG channel ids, clears that day's lists, and attaches each row to every video channel mapped to
 * its EPG id. It finishes by applying the programme filters. Progress goes out as a percentage. On
 * completion it notifies the optional task observer, then the listener, then an optional nextDays
 * hook used to chain further collectors.
 */
package co.quarevio.hometv.epg;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import co.quarevio.hometv.davor.Categories;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DataCollector, collects data from EPG database for given Day (timespan)
 */
public class EPGDataCollector extends DatabaseAsyncTask<EPGService.IDsMap, Float, ChannelMap> {

    private final static String TAG = "EPGDataCollector";

    /**
     * Optional lifecycle receiver; every callback checks it for null.
     */
    private AsyncTaskObserver mTaskObserver;

    private SQLiteDatabase mDB;
    private ChannelMap mChannelMap;
    private DataCollectorListener mListener;

    /**
     * The day and its start/end strings are copied from the timespan. The strings are bound
     * directly as query arguments.
     */
    private Day mDay;
    private String mStartTime, mEndTime;
    private Utilities.Timespan timespan;

    /**
     * Hook run after completion to start further collectors. Null means nothing is chained.
     */
    private EPGDataCollector.onEnd nextDays;

    public Utilities.Timespan getTimespan() {
        return timespan;
    }

    public ChannelMap getChannelMap() {
        return mChannelMap;
    }

    public EPGDataCollector(SQLiteDatabase db, ChannelMap channelMap,
                            DataCollectorListener listener, Utilities.Timespan timespan) {
        this(db, channelMap, listener, timespan, null);
    }

    public EPGDataCollector(SQLiteDatabase db, ChannelMap channelMap,
                            DataCollectorListener listener, Utilities.Timespan timespan, AsyncTaskObserver observer) {
        this.timespan = timespan;

        mDB = db;
        mChannelMap = channelMap;
        mListener = listener;

        mDay = timespan.day;
        mStartTime = timespan.start;
        mEndTime = timespan.end;

        mTaskObserver = observer;
    }

    public void startNextDay(EPGDataCollector.onEnd nextDays){
        this.nextDays = nextDays;
    }

    /**
     * Clears the hook so this collector does not chain again when it finishes.
     */
    public void resetNextDays(){
        this.nextDays = null;
    }

    public void setTaskObserver(AsyncTaskObserver observer) {
        mTaskObserver = observer;
    }

    @Override
    protected void onPreExecute() {
        if (mTaskObserver != null) {
            mTaskObserver.onPreExecute();
        }
    }

    private void collectAllProgramsData(EPGService.IDsMap... IDs) {
        Log.d(TAG, "[" + mDay + "] Collecting programmes between: " + mStartTime + " - " + mEndTime);
        Log.d("Testing", "EPGDataCollector / Started collectAllProgramsData for "+mDay);
        // With no ids the method returns before the query, leaving the day's lists untouched.
        if(IDs.length == 0) {
            return;
        }

        // "?, ?, ?, ...(depending on IDs length)"
        String commaSeparatedList = "";
        // Builds one placeholder per id. For example, three ids give "?, ?, ?".
        int c = 0;
        for (EPGService.IDsMap map : IDs) {
            commaSeparatedList += "?";
            c++;
            if (c < IDs.length) {
                commaSeparatedList += ", ";
            }
        }

        // The window is half-open: start >= begin and start < end. A programme that began before
        // the window is not included even if it is still running.
        String selection = "epg_channel_id IN (" + commaSeparatedList + ") " +
                "AND ( (start >= ? AND start < ?))";

        // select args
        String[] selectionArgs = new String[IDs.length + 2];

        // Argument order must match the placeholders: all channel ids first, then the two times.
        // Two ids give four arguments.
        int index = 0;
        for (EPGService.IDsMap map : IDs) {
            selectionArgs[index++] = String.valueOf(map.epgChannelID);
        }

        selectionArgs[index++] = mStartTime;
        selectionArgs[index++] = mEndTime;

        String having = null;

        SQLiteQueryBuilder programQuery = new SQLiteQueryBuilder();
        programQuery.setTables("epg_program");
        Log.d("Testing", "EPGDataCollector / Querying database");

        Cursor cursor = null;
        try {
            // Rows come sorted by start. If the query throws, the day's lists keep what they held.
            cursor = programQuery.query(mDB, null, selection, selectionArgs, null, having, "start"); // setting sorting on database level
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
            return;
        }

        Log.d("Testing", "EPGDataCollector / Finished database query");

        // Avoiding duplications
        for (Channel channel : mChannelMap.values()) {
            // Every channel's list for this day is cleared, including channels not in IDs, and
            // only after the query has succeeded.
            channel.programmesMap.get(mDay).clear();
        }

        Log.d("Testing", "EPGDataCollector / Got count");

        // Maps each EPG id to all video ids that share it. Pairs (7, 101) and (7, 102) give 7 →
        // [101, 102], so one row is added to both channels.
        HashMap<Long, List<Long>> channels = new HashMap<Long, List<Long>>();
        for (EPGService.IDsMap map : IDs) {
            long id = map.epgChannelID;
            long videoId = map.videoID;
            List<Long> relatedVideoIds = channels.get(id);
            if (relatedVideoIds == null) {
                relatedVideoIds = new ArrayList<Long>();
                relatedVideoIds.add(videoId);
                channels.put(id, relatedVideoIds);
            } else {
                relatedVideoIds.add(videoId);
            }
        }

        Log.d(TAG, "[" + mDay + "] queried database");

        if (cursor != null) {
            int count = cursor.getCount();
            // indexes of database fields
            int epgIdx = -1, pidx = -1, idIdx = -1, startIdx = -1,
                    stopIdx = -1, titleIdx = -1, ratingIdx = -1,
                    categoryIdx = -1, descriptionIdx = -1;
            Log.d("Testing", "EPGDataCollector / starting while loop");
            while (cursor.moveToNext()) {
                // find indexes
                if (epgIdx == -1) {
                    epgIdx = cursor.getColumnIndex("epg_channel_id");
                    pidx = cursor.getColumnIndex("program_id");
                    idIdx = cursor.getColumnIndex("id");
                    startIdx = cursor.getColumnIndex("start");
                    stopIdx = cursor.getColumnIndex("stop");
                    titleIdx = cursor.getColumnIndex("title");
                    ratingIdx = cursor.getColumnIndex("rating");
                    categoryIdx = cursor.getColumnIndex("epg_program_category_id");
                    descriptionIdx = cursor.getColumnIndex("description");
                }

                // generate programme item
                Long epgId = getValue(cursor, Long.class, epgIdx);
                // ids is null for an EPG id that was not requested. The loop below then throws,
                // and the row is dropped.
                List<Long> ids = channels.get(epgId);

                // One item is created per row and the same instance is shared by every matching
                // channel.
                ProgrammeItem item = new ProgrammeItem();

                item.dbId = getValue(cursor, Long.class, idIdx);
                item.id = getValue(cursor, String.class, pidx);
                item.start = getUTCTime(getValue(cursor, String.class, startIdx));
                item.stop = getUTCTime(getValue(cursor, String.class, stopIdx));
                item.title = getValue(cursor, String.class, titleIdx);
                item.ageRating = getValue(cursor, String.class, ratingIdx);
                // A null category becomes -1 before the name and icon lookups.
                item.categoryID = cursor.isNull(categoryIdx) ? -1 : getValue(cursor, Integer.class, categoryIdx);
                item.categoryName = Categories.getCategoryNameById(item.categoryID);
                item.categoryIcon = Categories.getCategoryIconById(item.categoryID);
                item.description = getValue(cursor, String.class, descriptionIdx);

                // add programme item to channel
                try {
                    // item.channel is overwritten on each pass, so it ends up pointing at the last
                    // video channel. An exception stops the remaining additions for this row only.
                    for(Long videoId : ids) {
                        item.channel = mChannelMap.get(videoId);
                        mChannelMap.get(videoId).programmesMap.get(mDay).add(item);
                    }
                } catch (Exception ex) {
                    // no channel for this EPG id
                }

                // The percentage uses the zero-based position, so with 4 rows it reports 0, 25, 50
                // and 75.
                publishProgress(((float)cursor.getPosition()/count)*100.0f);
            }


            // The cursor is closed only when the loop runs to its end.
            cursor.close();
        }
        Log.d("Testing", "EPGDataCollector / Finished parsing programs for "+mDay);
    }

    private void collectCategories() {
        // The shared flag makes categories load once. It is set only after a run without an
        // exception, so a failure is retried by a later collector.
        if (EPGDataCollectorManager.filtersCollected)
            return;

        // Getting categories from database
        SQLiteQueryBuilder categoryQuery = new SQLiteQueryBuilder();
        categoryQuery.setTables("epg_program_category_set");

        try {
            Cursor cursor = categoryQuery.query(mDB, null, null, null, null, null, null);

            // An empty table skips the loop, but the flag is still set below.
            if (cursor != null && cursor.getCount() != 0) {

                while (cursor.moveToNext()) {
                    Integer useAsFilter = getValue(cursor, Integer.class, "use_as_filter");
                    Integer id = getValue(cursor, Integer.class, "id");
                    String name = getValue(cursor, String.class, "name");
                    String icon = getValue(cursor, String.class, "icon");
                    Categories.Category c = Categories.addCategory(id, name, icon);
                    if (useAsFilter == 1)
                        FiltersHelper.addFilter(id, name, c.getIcon());
                }
            }

            if (cursor != null)
                cursor.close();

            EPGDataCollectorManager.filtersCollected = true;
        } catch (Exception ex) {
            Log.e(TAG, "Error collecting category for given programme!", ex);
        }
    }

    /**
     * There is no local try: an exception propagates to doInBackground, and genresCollected stays
     * false.
     */
    private void collectGenres() {
        if (EPGDataCollectorManager.genresCollected) {
            return;
        }

        SQLiteQueryBuilder genreQuery = new SQLiteQueryBuilder();
        genreQuery.setTables("genre");
        Cursor cursor = genreQuery.query(mDB, null, null, null, null, null, null);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                Integer id = getValue(cursor, Integer.class, "id");
                String name = getValue(cursor, String.class, "name");

                FiltersHelper.addGenre(id, name);
            }
            cursor.close();
        }

        EPGDataCollectorManager.genresCollected = true;
        Log.d(TAG, "Genres collected!");
    }

    @Override
    protected ChannelMap doInBackground(EPGService.IDsMap... IDs) {

        // Category or genre failures are only logged, so programmes are still collected.
        try {

            collectCategories();
            collectGenres();
        } catch (Exception ex) {
            Log.e(TAG, "Error while collecting data from EPG db!", ex);
        }

        collectAllProgramsData(IDs);
        // Filters run on the freshly filled lists for this day only.
        FiltersHelper.filterOutProgrammes(mChannelMap, mDay);

        Log.d(TAG, "[" + mDay + "] Programmes between: " + mStartTime + " - "+ mEndTime + " collected!");

        // Returns the same shared map passed to the constructor, not a copy.
        return mChannelMap;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Forwards only the first value of each update.
        if (mTaskObserver != null && values.length >= 1) {
            mTaskObserver.onProgressUpdate(values[0]);
        }
    }

    /**
     * The order is observer, then listener, then the chained hook, so the listener sees this day's
     * data before other days start.
     */
    @Override
    protected void onPostExecute(ChannelMap channelMap) {
        if (mTaskObserver != null) {
            mTaskObserver.onPostExecute();
        }
        if (mListener != null) {
            mListener.onDataCollected(channelMap);
        }
        if(nextDays != null) {
            nextDays.nextDays();
        }
    }

    /**
     * Callback used to start the following days once this collector is done.
     */
    public interface onEnd{
        abstract public void nextDays();
    }

}
