package co.quarevio.hometv.epg;

import android.database.sqlite.SQLiteDatabase;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.SynchronizationObserver;
import co.quarevio.hometv.utilities.Synchronizer;
import co.quarevio.hometv.utilities.Utilities;

import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EPGDataCollectorManager {

    /**
     * Insertion order is kept: today first, then the following days, wrapping around.
     */
    private static LinkedHashMap<Day, EPGDataCollector> mDataCollectors = new LinkedHashMap<>();

    private static Synchronizer mCollectorSync;

    private static Observer mObserver;

    private static SQLiteDatabase mDB;

    private static ChannelMap mChannelMap;

    private static Day today;

    public static boolean filtersCollected = false;
    public static boolean genresCollected = false;

    public static EPGDataCollector getDataCollector4Timespan(final Utilities.Timespan timespan, final ChannelMap channelMap) {
        return new EPGDataCollector(mDB, channelMap,
                new DataCollectorListener() {
                    @Override
                    public void onDataCollected(ChannelMap channelMap) {
                        // Only today's collector reports onFinished. Every collector, including
                        // today's, notifies the synchronizer.
                        if (timespan.day == today && mObserver != null) {
                            mObserver.onFinished(channelMap);
                        }

                        mCollectorSync.notifySync();
                    }
                }, timespan);
    }

    public static void init(SQLiteDatabase db, ChannelMap channelMap) {
        mDB = db;
        mChannelMap = channelMap;
        today = Utilities.getTodaysDay();
        // one collector per day, starting from today
        int cursor = today.ordinal();
        Day[] List = Day.values();
        int Len = List.length;
        do {
            Day key = List[cursor];
            Utilities.Timespan timespan = Utilities.getTimespan(key);
            EPGDataCollector DC = getDataCollector4Timespan(timespan, channelMap);
            mDataCollectors.put(key, DC);
            cursor = (cursor + 1) % Len;
        } while (cursor != today.ordinal());
        // The count 7 is meant to match one notification per collector before onFinshedAll fires.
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
        // An AsyncTask can run only once, so a day is rerun with a fresh collector built from the
        // old one's timespan and channel map.
        mDataCollectors.put(day, getDataCollector4Timespan(mDataCollectors.get(day).getTimespan(), mDataCollectors.get(day).getChannelMap()));
    }

    public static void executeAll(EPGService.IDsMap... IDs) {
        executeAll(null, IDs);
    }

    public static void executeAll(Observer observer, EPGService.IDsMap... IDs) {
        mObserver = observer;
        for(EPGDataCollector DC : mDataCollectors.values()) {

            Utilities.executeTask(DC, IDs);
        }
    }

    public static void executeInOrder(Observer observer, final EPGService.IDsMap... IDs)
    {
        mObserver = observer;
        final Day day = Utilities.getTodaysDay();

        final BlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingQueue<Runnable>(10);

        // Core size 3, maximum 128, and a queue of 10. Tasks beyond 128 running threads plus 10
        // queued are rejected.
        final Executor THREAD_POOL_EXECUTOR =new ThreadPoolExecutor(3, 128, 1, TimeUnit.SECONDS, sPoolWorkQueue);
        // A new pool is made on every call, so its idle core threads end too.
        ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).allowCoreThreadTimeOut(true);
        final EPGDataCollector today = mDataCollectors.get(day);
        // When loadOnlyOne is true, only today's collector runs.
        if(!App.loadOnlyOne())
        {
            // Today is taken out so nextDays starts only the other days. It is put back
            // afterwards, which moves it to the end of the iteration order.
            mDataCollectors.remove(day);
            today.startNextDay(new EPGDataCollector.onEnd() {
                @Override
                public void nextDays() {
                    for (EPGDataCollector DC : mDataCollectors.values()) {
                        DC.resetNextDays();
                        DC.executeOnExecutor(THREAD_POOL_EXECUTOR, IDs);
                    }
                    mDataCollectors.put(day, today);
                }
            });
        }
        today.executeOnExecutor(THREAD_POOL_EXECUTOR, IDs);
    }

    public static boolean setTaskObserver(AsyncTaskObserver observer) {
        // Uses the day captured at init, so this returns false if that day's collector has been
        // removed, such as while executeInOrder is running.
        EPGDataCollector DC = mDataCollectors.get(today);
        if (DC == null) {
            return false;
        }
        DC.setTaskObserver(observer);
        return true;
    }

    public static void cancelTasks() {
        for (EPGDataCollector DC : mDataCollectors.values()) {
            DC.cancel(true);
        }
    }

    public static interface Observer {
        public void onFinished(ChannelMap channelMap);
        public void onFinshedAll(ChannelMap channelMap);
    }
}
