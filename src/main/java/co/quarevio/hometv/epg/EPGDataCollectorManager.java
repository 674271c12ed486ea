/*
 * A static registry of one EPGDataCollector per Day, built by init starting from today and
 * wrapping through all Day values. init must run first, since it sets the database, map, today and
 * the Synchronizer that the listeners use. Each collector's listener reports onFinished only for
 * today's day, and every completion calls notifySync. The Synchronizer, created with a count of 7,
 * reports onFinshedAll. executeAll starts every collector, while executeInOrder runs today first
 * and starts the rest from its completion hook.
 */
package co.quarevio.hometv.epg;

import android.database.sqlite.SQLiteDatabase;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.SynchronizationObserver;
import co.quarevio.hometv.utilities.Synchronizer;
import co.quarevio.hometv.utilities.Utilities;

import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EPGDataCollectorManager {

    /**
     * Insertion order is today first, then the following days with wrap-around.
     */
    private static LinkedHashMap<Day, EPGDataCollector> mDataCollectors = new LinkedHashMap<>();

    private static Synchronizer mCollectorSync;

    private static Observer mObserver;

    private static SQLiteDatabase mDB;

    private static ChannelMap mChannelMap;

    private static Day today;

    /**
     * Shared with collectors so categories and genres are read from the database once.
     */
    public static boolean filtersCollected = false;
    public static boolean genresCollected = false;

    public static EPGDataCollector getDataCollector4Timespan(final Utilities.Timespan timespan, final ChannelMap channelMap) {
        return new EPGDataCollector(mDB, channelMap,
                new DataCollectorListener() {
                    @Override
                    public void onDataCollected(ChannelMap channelMap) {
                        // Enum constants compare by identity, so only the collector for the day
                        // saved by init triggers onFinished.
                        if (timespan.day == today && mObserver != null) {
                            mObserver.onFinished(channelMap);
                        }

                        // Every collector's completion counts toward the synchronizer, whatever
                        // its day.
                        mCollectorSync.notifySync();
                    }
                }, timespan);
    }

    public static void init(SQLiteDatabase db, ChannelMap channelMap) {
        mDB = db;
        mChannelMap = channelMap;
        today = Utilities.getTodaysDay();
        // one collector per day, starting from today
        int dayIndex = today.ordinal();
        Day[] days = Day.values();
        int dayCount = days.length;
        // The do-while visits every Day value once. If there are 7 values and today's ordinal is
        // 5, the order is 5, 6, 0, 1, 2, 3, 4.
        do {
            Day key = days[dayIndex];
            Utilities.Timespan timespan = Utilities.getTimespan(key);
            EPGDataCollector collector = getDataCollector4Timespan(timespan, channelMap);
            mDataCollectors.put(key, collector);
            dayIndex = (dayIndex + 1) % dayCount;
        } while (dayIndex != today.ordinal());
        // Created after the collectors but before any of them runs, so their listeners find it
        // set.
        mCollectorSync = new Synchronizer(7, new SynchronizationObserver() {
            @Override
            public void onSynced(Synchronizer instance) {
                if (mObserver != null) {
                    mObserver.onFinshedAll(mChannelMap);
                }
            }
        });
    }

    public static EPGDataCollector getDataCollector(Day day) {
        return mDataCollectors.get(day);
    }

    public static void resetDataCollector(Day day) {
        // An AsyncTask can execute only once, so rerunning a day needs a fresh collector with the
        // same timespan and map. The new one has no task observer and no nextDays hook.
        mDataCollectors.put(day, getDataCollector4Timespan(mDataCollectors.get(day).getTimespan(), mDataCollectors.get(day).getChannelMap()));
    }

    public static void executeAll(EPGService.IDsMap... IDs) {
        executeAll(null, IDs);
    }

    public static void executeAll(Observer observer, EPGService.IDsMap... IDs) {
        // Replaces any previous observer; passing null silences onFinished and onFinshedAll.
        mObserver = observer;
        for(EPGDataCollector collector : mDataCollectors.values()) {

            Utilities.executeTask(collector, IDs);
        }
    }

    public static void executeInOrder(Observer observer, final EPGService.IDsMap... IDs)
    {
        mObserver = observer;
        final Day day = Utilities.getTodaysDay();

        // The pool has 3 core threads, up to 128, and a queue of 10 tasks. Threads idle for one
        // second may end.
        final BlockingQueue<Runnable> poolWorkQueue =
                new LinkedBlockingQueue<Runnable>(10);

        final ThreadPoolExecutor executor =new ThreadPoolExecutor(3, 128, 1, TimeUnit.SECONDS, poolWorkQueue);
        // A new pool is made on every call, so its idle core threads end too.
        executor.allowCoreThreadTimeOut(true);
        final EPGDataCollector todayCollector = mDataCollectors.get(day);
        // When only one day should load, today's collector runs alone and the others stay
        // unexecuted.
        if(!App.loadOnlyOne())
        {
            // Today's collector is taken out so the hook's loop does not execute it a second time.
            // It is put back afterwards, now at the end of the iteration order.
            mDataCollectors.remove(day);
            todayCollector.startNextDay(new EPGDataCollector.onEnd() {
                @Override
                public void nextDays() {
                    for (EPGDataCollector collector : mDataCollectors.values()) {
                        // The hook is cleared so the other collectors do not chain again.
                        collector.resetNextDays();
                        collector.executeOnExecutor(executor, IDs);
                    }
                    mDataCollectors.put(day, todayCollector);
                }
            });
        }
        todayCollector.executeOnExecutor(executor, IDs);
    }

    public static boolean setTaskObserver(AsyncTaskObserver observer) {
        // Returns false when no collector is stored for today, including the window in
        // executeInOrder while today's collector is removed.
        EPGDataCollector collector = mDataCollectors.get(today);
        if (collector == null) {
            return false;
        }
        collector.setTaskObserver(observer);
        return true;
    }

    public static void cancelTasks() {
        for (EPGDataCollector collector : mDataCollectors.values()) {
            // Requests cancellation with interruption for each stored collector.
            collector.cancel(true);
        }
    }

    /**
     * Receives today's result, and the whole map once the synchronizer completes. The method name
     * onFinshedAll is used as spelled by callers.
     */
    public static interface Observer {
        public void onFinished(ChannelMap channelMap);
        public void onFinshedAll(ChannelMap channelMap);
    }
}
