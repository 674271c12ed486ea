/*
 * Builds an EPG database from the schema with EpgTestDb and fills it with categories, genres and
 * two programmes a day for eight days on EPG channel 10. It adds one programme that runs now and
 * one on channel 20, which no channel maps to. Before each test, the static filter, category and
 * collector state is reset. The collectors are then run for two channels that both map to EPG
 * channel 10, and the main looper is pumped until they report all done. The tests then read the
 * per-day lists on the channels, apply filters, load genres and credits in the background, and ask
 * for the recommended channels before and after a reload.
 */
package co.quarevio.hometv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.davor.Categories;
import co.quarevio.hometv.davor.DatabaseHelper;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Loads an EPG database built from the schema file through the collectors, as EPGService does.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgDataTest {

    /**
     * All of these are rebuilt by load() before each test.
     */
    private SQLiteDatabase db;
    private Channel first, second;
    private long now, midnight;
    /**
     * A one-element array so the anonymous observer can set it.
     */
    private final boolean[] loaded = {false};

    /** Local midnight that starts the given day from today. */
    private static long dayStart(int days) {
        // Zeroing the time fields before adding days lets Calendar handle month ends and clock
        // changes. For example, dayStart(1) is tomorrow's local midnight in epoch seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis() / 1000;
    }

    private static Channel channel(long id, long epgChannelId) {
        Channel channel = new Channel();
        channel.id = id;
        channel.name = "Channel " + id;
        channel.epgChannelId = epgChannelId;
        return channel;
    }

    @Before
    public void load() {
        JustData.pinEntered = true;
        // filters and categories that earlier tests loaded
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FiltersHelper.class, "allFilters").clear();
        Categories.categoriesMap.clear();
        FiltersHelper.searchTerm = "";
        // Reset so the collectors read filters and genres again from this database and not from an
        // earlier one.
        EPGDataCollectorManager.filtersCollected = false;
        EPGDataCollectorManager.genresCollected = false;
        now = System.currentTimeMillis() / 1000;
        midnight = dayStart(0);

        db = EpgTestDb.create();
        // Category 3 has no icon and is later expected to give no filter.
        db.execSQL("INSERT INTO epg_program_category_set VALUES (1, 'news', 'news.png', 1), (2, 'film', 'film.png', 1), (3, 'other', NULL, 0)");
        db.execSQL("INSERT INTO genre VALUES (1, 'drama'), (2, 'comedy')");
        long id = 1;
        // Eight days are inserted, but the week check covers only days 0 to 6.
        for (int d = 0; d < 8; d++) {
            // inserted late first: the day's list must come out in start order
            EpgTestDb.programme(db, id++, 10, dayStart(d) + 20 * 3600, dayStart(d) + 21 * 3600, "Film " + d, 2);
            EpgTestDb.programme(db, id++, 10, dayStart(d), dayStart(d) + 3600, "News " + d, 1);
        }
        // Starting at midnight + 1 at the earliest keeps the programme inside today. At 00:05, now
        // − 600 would fall on yesterday, so midnight + 1 is used instead. It has no category.
        EpgTestDb.programme(db, 100, 10, Math.max(now - 600, midnight + 1), now + 3000, "On now", null);
        // No channel maps to EPG channel 20, so this programme must not appear.
        EpgTestDb.programme(db, 101, 20, midnight, midnight + 3600, "Not mapped", 1);
        DatabaseHelper.setDB(db);

        // Both channels point at EPG channel 10, so they should end up with equal lists.
        first = channel(1, 10);
        second = channel(2, 10);
        EPGData.channelMap = new ChannelMap(Arrays.asList(first, second));
        EPGDataCollectorManager.init(db, EPGData.channelMap);
        EPGDataCollectorManager.executeInOrder(new EPGDataCollectorManager.Observer() {
            public void onFinished(ChannelMap channelMap) {
            }

            public void onFinshedAll(ChannelMap channelMap) {
                loaded[0] = true;
            }
        }, new EPGService.IDsMap(1, 10), new EPGService.IDsMap(2, 10));
        waitFor(loaded);
    }

    /**
     * Runs the main looper and yields until the flag is set or 10 seconds pass. The final assert
     * turns a hang into a "timed out" failure.
     */
    private static void waitFor(boolean[] done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("timed out", done[0]);
    }

    private List<ProgrammeItem> today() {
        // The list the collectors stored on the first channel for today's Day.
        return first.programmesMap.get(Utilities.getTodaysDay());
    }

    private ProgrammeItem titled(String title) {
        for (ProgrammeItem item : today()) {
            if (title.equals(item.title)) return item;
        }
        return null;
    }

    @Test
    public void loadsTheWeekInStartOrderForEveryMappedChannel() {
        Day day = Utilities.getTodaysDay();
        for (int d = 0; d < 7; d++, day = day.getNextDay()) {
            SafeList<ProgrammeItem> list = first.programmesMap.get(day);
            // Today holds News 0, Film 0 and "On now"; every other day has only its news and film.
            assertEquals("day " + d, d == 0 ? 3 : 2, list.size());
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                titles.add(list.get(i).title);
                // Each start falls within its local day, and the next assert checks that starts
                // never decrease.
                assertTrue(list.get(i).start >= dayStart(d) && list.get(i).start < dayStart(d + 1));
                assertTrue(i == 0 || list.get(i - 1).start <= list.get(i).start);
            }
            assertTrue(titles.containsAll(Arrays.asList("News " + d, "Film " + d)));
            assertEquals(list, second.programmesMap.get(day));
        }
        // The today list on the channel is the same object as the one in the map.
        assertSame(first.todayProgrammes, today());
        assertNull(titled("Not mapped"));

        ProgrammeItem film = titled("Film 0");
        assertEquals(dayStart(0) + 20 * 3600, film.start);
        assertEquals("film", film.categoryName);
        assertTrue(film.categoryIcon.endsWith("film.png"));
        // A programme with no category gets −1.
        assertEquals(-1, titled("On now").categoryID);
        assertEquals("drama", FiltersHelper.getGenreById(1).getName());
    }

    @Test
    public void aCategoryFilterHidesItsProgrammesAndAllShowsThemAgain() {
        Day day = Utilities.getTodaysDay();
        // Category 2 is "film", so only the film is hidden once the filter runs.
        FiltersHelper.getFilterById(2).setInactive();
        FiltersHelper.filterOutProgrammes(EPGData.channelMap, day);
        assertFalse(titled("Film 0").show);
        assertTrue(titled("News 0").show);
        assertTrue(titled("On now").show);
        assertFalse(FiltersHelper.isAllActive());

        // "all", with a search that meets an earlier programme without a title
        FiltersHelper.setAllActive();
        // A null title must not break the search; that programme is simply hidden.
        ProgrammeItem untitled = titled("News 0");
        untitled.title = null;
        FiltersHelper.searchTerm = "film";
        FiltersHelper.filterOutProgrammes(EPGData.channelMap, day);
        assertTrue(titled("Film 0").show);
        assertFalse(untitled.show);
        // Category 3 gives no filter.
        assertNull(FiltersHelper.getFilterById(3));
    }

    @Test
    public void creditsAndGenresComeFromTheDatabase() throws Exception {
        // Genre 99 has no row in the genre table; the IDs keep their insertion order.
        db.execSQL("INSERT INTO epg_program_genre (epg_program_id, genre_id) VALUES (1, 2), (1, 1), (1, 99)");
        db.execSQL("INSERT INTO epg_program_credit (epg_program_id, role, name) VALUES "
                + "(1, 'actor', 'Ann'), (1, 'director', 'Dan'), (1, 'actor', 'Al'), (1, 'writer', 'Wes'), (2, 'actor', 'Other')");
        ProgrammeItem film = titled("Film 0");
        TextView type = new TextView(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        // Starts hidden, so the later VISIBLE check shows that the genre load revealed it.
        title.setVisibility(View.GONE);

        LoadGenres genres = new LoadGenres();
        genres.execute(film, type, title);
        LoadCredits credits = new LoadCredits();
        credits.execute(film, null);
        // get() waits for the background work, and idle() then runs the results it posted to the
        // main thread.
        genres.get();
        credits.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(2, 1, 99), film.genres);
        // Names are shown capitalized in insertion order, and the unknown 99 is left out.
        assertEquals("Comedy, Drama", type.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // Only programme 1's credits are used, split by role and kept in insertion order;
        // programme 2's actor is not among them.
        assertEquals(Arrays.asList("Ann", "Al"), film.actors);
        assertEquals(Arrays.asList("Dan"), film.directors);
        assertEquals(Arrays.asList("Wes"), film.writers);
        assertFalse(film.emptyGenres || film.emptyCredits);
        // a repeated first id still gets its comma
        assertEquals("Drama, Drama", FiltersHelper.getGenreNamesString(99, 1, 1));
    }

    @Test
    public void recommendedChannelsHaveTheirCurrentProgrammeAndFollowAReload() {
        final ChannelMap[] answer = {null};
        RecommendedChannelsHelper.getDataAsync(new DataRequester() {
            public void onDataObtained(ChannelMap channelMap) {
                answer[0] = channelMap;
            }
        });
        // The callback is delivered on the main looper, so it must be idled first.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, answer[0].size());
        // The recommended channel shares the same today list as the loaded channel.
        assertSame(first.todayProgrammes, answer[0].get(1L).programmes);
        assertNotNull(Utilities.getFirstProgrammeItem(answer[0].get(1L).programmes));
        assertNotNull(Utilities.getFirstProgrammeItem(answer[0].get(2L).programmes));

        // the next 90-minute refresh brings new channel objects
        EPGData.recommendedChannelsMap = answer[0];
        Channel reloaded = channel(1, 10);
        EPGData.channelMap = new ChannelMap(Arrays.asList(reloaded));
        EPGData.reminderMap = new ReminderMap(new ArrayList<Reminder>());
        // A finished collection swaps the recommended entries for the new channel objects with the
        // same ID.
        EPGService.getSelf().onDataCollected(EPGData.channelMap);
        assertSame(reloaded, EPGData.recommendedChannelsMap.get(1L));
        // After the reload, programmes points at the new channel's today list.
        assertSame(reloaded.todayProgrammes, reloaded.programmes);
    }
}
