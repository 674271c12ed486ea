/*
 * Runs the EPG screen end to end: each test logs in, creates EPGService until it starts
 * EPGCleaner, creates EPGCleaner, and then works the grid through clicks. Helpers find a channel's
 * column by the Channel tagged on it, list its ProgrammeRow children and the ProgrammeItem tagged
 * on each row, answer PIN popups, and open tomorrow or a programme's details. Results are read
 * from the views and, for filters and reminders, from the server's own answers through serverSays.
 * Static state in EPGActivity, FiltersHelper, StaticsHelper and EPGDataCollectorManager outlives a
 * test, so openEpg resets it first.
 */
package co.quarevio.hometv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.adapter.ChannelAdapter;
import co.quarevio.hometv.adapter.EPGAdapter;
import co.quarevio.hometv.adapter.StaticsHelper;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGCleaner;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.EPGDataCollectorManager;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.ServerTestBase;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.EPGTable;
import co.quarevio.hometv.widget.ProgrammeRow;
import co.quarevio.hometv.widget.ReminderButton;
import co.quarevio.hometv.widget.base.ExpandableFrame;
import co.quarevio.hometv.widget.base.IndicatorButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The EPG screen against the API server stand-in, opened from the home screen's menu after a
 * login, with the EPG loaded by its services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class EPGActivityTest extends ServerTestBase {

	/**
	 * The screen and its channel grid, assigned again before each test.
	 */
	private EPGActivity epg;
	private EPGTable table;

	@Before
	public void openEpg() throws Exception {
		// The last search and the active programme are static and survive across tests, so they
		// are emptied before the screen is built; otherwise a previous test's search would still
		// filter the grid.
		ReflectionHelpers.setStaticField(EPGActivity.class, "searchTerm", "");
		FiltersHelper.searchTerm = "";
		// filters and genres are kept for the process: a new one starts without them
		ReflectionHelpers.<Map<?, ?>>getStaticField(FiltersHelper.class, "allFilters").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(FiltersHelper.class, "mGenres").clear();
		StaticsHelper.activeProgramme = null;
		// Reset together with the filter and genre maps cleared above.
		EPGDataCollectorManager.filtersCollected = false;
		EPGDataCollectorManager.genresCollected = false;
		loggedIn();
		startedServices();
		Robolectric.buildService(EPGService.class).create();
		// EPGService starting EPGCleaner marks the load as done; the cleaner is then created by
		// hand, because Robolectric records requested services without running them.
		until("the EPG is loaded", () -> startedServices().contains(".epg.EPGCleaner"));
		Robolectric.buildService(EPGCleaner.class).create();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
		home.findViewById(R.id.menu_epg_btn).performClick();
		epg = next(EPGActivity.class);
		table = (EPGTable) epg.findViewById(R.id.epg_channels_table);
		// One second of idle time before a test reads the grid's columns.
		idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Columns are matched by the Channel tagged on each view rather than by position; the result
	 * is null when no column shows the channel, which the filter tests rely on.
	 */
	private ChannelColumn column(long channelId) {
		for (int i = 0; i < table.getChildCount(); i++)
			if (((Channel) table.getChildAt(i).getTag(R.id.attached_item)).id == channelId)
				return (ChannelColumn) table.getChildAt(i);
		return null;
	}

	/** The column's programme rows, the programme on now first. */
	private List<ProgrammeRow> rows(long channelId) {
		// Only ProgrammeRow children are collected; any other child of the list is skipped.
		ViewGroup list = (ViewGroup) column(channelId).findViewById(R.id.epg_channel_programmes_list);
		List<ProgrammeRow> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof ProgrammeRow)
				rows.add((ProgrammeRow) list.getChildAt(i));
		return rows;
	}

	private static ProgrammeItem item(View row) {
		return (ProgrammeItem) row.getTag(R.id.attached_item);
	}

	private List<String> titles(long channelId) {
		List<String> titles = new ArrayList<>();
		for (ProgrammeRow row : rows(channelId))
			titles.add(item(row).title);
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void answerPin(String pin) {
		// The popup used is whichever one is currently active, so the caller must have opened a
		// PIN popup first.
		View popup = epg.getActivePopup();
		((EditText) popup.findViewById(R.id.popup_pin)).setText(pin);
		popup.findViewById(R.id.popup_ok).performClick();
		idleFor(Duration.ofSeconds(1));
	}

	/** Chooses tomorrow in the days selector and waits for its programmes. */
	private void openTomorrow() throws InterruptedException {
		ViewGroup days = (ViewGroup) epg.findViewById(R.id.epg_days_selector);
		// Child 1 of the selector is tomorrow and child 0 is today, as the final check shows.
		days.getChildAt(1).performClick();
		Calendar midnight = Calendar.getInstance();
		// Day + 1 rolls over into the next month or year through Calendar's lenient fields;
		// milliseconds are not cleared, but they are dropped by the division into seconds.
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE) + 1, 0, 0, 0);
		long tomorrow = midnight.getTimeInMillis() / 1000;
		// A first row that starts at or after midnight shows that tomorrow's list has replaced
		// today's.
		until("tomorrow is shown", () -> !rows(1).isEmpty() && item(rows(1).get(0)).start >= tomorrow);
		assertTrue(days.getChildAt(1).isSelected() && !days.getChildAt(0).isSelected());
	}

	/** Opens the details of a row and waits for its credits. */
	private View openDetails(ProgrammeRow row) throws InterruptedException {
		row.performClick();
		ChannelColumn column = column(item(row).channel.id);
		// The details column appears before its credits are filled, so the wait is for the
		// credits.
		until("the credits are shown", () -> column.getDetailsColumn() != null
				&& ((ViewGroup) column.getDetailsColumn().findViewById(R.id.credits_layout)).getChildCount() > 0);
		idleFor(Duration.ofSeconds(1));
		return column.getDetailsColumn();
	}

	/** Whether the server's answer to a GET as the logged-in user holds the text. */
	private boolean serverSays(String action, String text) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "client_api.php/" + action
					+ "/session_id/" + AppData.sessionId + "/access_token/" + AppData.accessToken).openConnection();
			// Answers with status 400 or above are read from the error stream, so their text can
			// be matched too; try-with-resources closes the stream.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void gridShowsTodayFromNowAndARatedChannelOpensAfterThePin() {
		long now = System.currentTimeMillis() / 1000;
		// Four columns, one per channel, while no filter or search is active.
		assertEquals(4, table.getChildCount());
		List<ProgrammeRow> news = rows(1);
		ProgrammeItem current = item(news.get(0));
		// The first row of channel 1 is the programme on air, and every later row starts in the
		// future.
		assertTrue(current.start <= now && now < current.stop);
		assertEquals(current.title, text(news.get(0), R.id.channel_current_programme_title));
		ViewGroup progress = (ViewGroup) news.get(0).findViewById(R.id.channel_current_programme_progress);
		// calculateProgress returns a percentage, shown as the weight of the bar's first child on
		// a 0 to 1 scale: for example, 37 gives a weight of 0.37, within a tolerance of 0.011.
		assertEquals(current.calculateProgress() / 100f,
				((LinearLayout.LayoutParams) progress.getChildAt(0).getLayoutParams()).weight, 0.011f);
		for (ProgrammeRow row : news.subList(1, news.size()))
			assertTrue(item(row).start > now);

		// Channel 3 is rated: its column shows a lock, and each row shows its own lock exactly
		// when that programme's hide flag is set.
		EPGAdapter.ViewHolder cinema = (EPGAdapter.ViewHolder) column(3).getTag();
		assertEquals(View.VISIBLE, cinema.lock.getVisibility());
		for (ProgrammeRow row : rows(3))
			assertEquals(item(row).hide, row.findViewById(R.id.lockView).getVisibility() == View.VISIBLE);
		cinema.lock.performClick();
		// After the correct PIN, both the column's lock and every row's lock are gone.
		answerPin("1234");
		assertEquals(View.GONE, ((EPGAdapter.ViewHolder) column(3).getTag()).lock.getVisibility());
		for (ProgrammeRow row : rows(3))
			assertEquals(View.GONE, row.findViewById(R.id.lockView).getVisibility());
	}

	@Test
	public void tappingAProgrammeOpensItsDetailsAndTappingItAgainClosesThem() throws Exception {
		openTomorrow();
		// Row 4 of channel 1 in tomorrow's list is the fifth title, Wild Coasts.
		ProgrammeRow row = rows(1).get(4);
		View details = openDetails(row);
		assertEquals("Wild Coasts", text(details, R.id.epg_details_title));
		// The time label ends with the local start time in HH:mm after a comma, so the check
		// ignores whatever comes before it.
		assertTrue(text(details, R.id.epg_details_time).endsWith(", " + Utilities.getLocalTime(item(row).start, "HH:mm")));
		assertEquals("Documentary", text(details, R.id.epg_details_category_type));
		assertEquals("Documentary", text(details, R.id.epg_details_programme_type));
		assertEquals("12", text(details, R.id.epg_details_rating));
		assertEquals("A journey along the coast.", text(details, R.id.epg_details_description));
		ViewGroup credits = (ViewGroup) details.findViewById(R.id.credits_layout);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < credits.getChildCount(); i++)
			names.append(((TextView) credits.getChildAt(i)).getText()).append('\n');
		// The joined names serve as the failure message, so a missing name shows every credit that
		// was listed.
		assertTrue(names.toString(), names.indexOf("Luka Peric") >= 0 && names.indexOf("Ema Novak") >= 0);
		// a reminder button without a programme takes a tap and does nothing
		new ReminderButton((RelativeLayout) details.findViewById(R.id.epg_reminder_btn), null).onClick(null);

		// A second tap on the same row closes its details column.
		row.performClick();
		idleFor(Duration.ofSeconds(1));
		assertNull(column(1).getDetailsColumn());
	}

	@Test
	public void anotherDayShowsThatDaysProgrammes() throws Exception {
		openTomorrow();
		assertEquals(List.of("Night News", "Morning Report", "Midday News", "Evening News", "Wild Coasts"), titles(1));
		// a column's adapter given the list it already shows keeps every programme
		List<ProgrammeItem> shown = new ArrayList<>(EPGData.channelMap.get(1L).todayProgrammes);
		int count = shown.size();
		ChannelAdapter adapter = new ChannelAdapter(epg, shown, column(1), true);
		// Passing resetData the list the adapter already holds must not drop any items; the count
		// is compared with the size taken before either call.
		adapter.resetData(shown, column(1), true);
		assertEquals(count, adapter.getCount());
	}

	@Test
	public void filtersHideTheirProgrammesAndAreSentToTheServer() throws Exception {
		epg.findViewById(R.id.epg_btn_filters).performClick();
		assertTrue(((ExpandableFrame) epg.findViewById(R.id.epg_filters_menu_container)).isExpanded());
		ViewGroup menu = (ViewGroup) epg.findViewById(R.id.epg_filters_menu);
		// Child 0 of the menu is the All button and child 2 is the genre with ID 2; tapping it
		// removes channel 2's column.
		View all = menu.getChildAt(0), kids = menu.getChildAt(2);
		assertEquals(2, kids.getTag(R.id.genre_id));
		// a button built without label colours keeps the default ones
		assertEquals("News", ((TextView) ((ViewGroup) new IndicatorButton(epg, R.drawable.indicator_light, 0, "News", null)
				.getChildAt(0)).getChildAt(2)).getText().toString());

		// Tapping a selected genre deselects it, channel 2's column disappears, and the profile
		// then lists only genres 1 and 3.
		kids.performClick();
		idleFor(Duration.ofSeconds(1));
		assertFalse(kids.isSelected());
		assertNull(column(2));
		until("the filters are sent", () -> serverSays("user/profile", "<active_filters>1,3</active_filters>"));

		// All selects every genre again, which brings back all four columns and sends 1,2,3 in the
		// profile.
		all.performClick();
		idleFor(Duration.ofSeconds(1));
		assertTrue(kids.isSelected() && all.isSelected());
		assertEquals(4, table.getChildCount());
		until("the filters are sent", () -> serverSays("user/profile", "<active_filters>1,2,3</active_filters>"));
	}

	@Test
	public void filtersApplyToTheChannelsOfABackgroundRefresh() throws Exception {
		// The loaded map is kept so the reference comparison can show that the refresh replaced
		// it.
		ChannelMap loaded = EPGData.channelMap;
		// Ninety minutes of idle time is enough for the EPG to be loaded again, signalled once
		// more by EPGCleaner being started.
		idleFor(Duration.ofMinutes(90));
		until("the EPG is loaded again", () -> startedServices().contains(".epg.EPGCleaner"));
		assertTrue(EPGData.channelMap != loaded);
		// Two more minutes pass before the filter is applied, so the filter must remove channel 2
		// from the refreshed channels, not from the old ones.
		idleFor(Duration.ofMinutes(2));

		epg.findViewById(R.id.epg_btn_filters).performClick();
		((ViewGroup) epg.findViewById(R.id.epg_filters_menu)).getChildAt(2).performClick();
		idleFor(Duration.ofSeconds(1));
		assertNull(column(2));
	}

	@Test
	public void searchKeepsMatchingTitlesShowsNoResultsAndClearingShowsAll() throws Exception {
		openTomorrow();
		EditText search = (EditText) epg.findViewById(R.id.search_text);
		View noResults = epg.findViewById(R.id.noresults_overlay);
		// the field a user types into has the focus; Robolectric's activity reports it only when told
		shadowOf(epg).setCurrentFocus(search);
		search.setText("news");
		// The search runs on the keyboard action, not while typing; "news" matches three of
		// channel 1's five titles regardless of case and leaves only that column.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleFor(Duration.ofSeconds(1));
		assertEquals(1, table.getChildCount());
		assertEquals(List.of("Night News", "Midday News", "Evening News"), titles(1));

		search.setText("nothing like it");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// There is no idle here: the overlay is already visible right after the search action.
		assertEquals(View.VISIBLE, noResults.getVisibility());

		epg.findViewById(R.id.search_clear).performClick();
		idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, noResults.getVisibility());
		assertEquals(4, table.getChildCount());
		// Clearing the search restores all four columns and all five of channel 1's titles for
		// tomorrow.
		assertEquals(5, titles(1).size());
	}

	@Test
	public void theClockThreadEndsWithTheScreen() throws Exception {
		// A second EPGActivity is built apart from the one opened in openEpg, so destroying it
		// leaves the shared screen untouched.
		ActivityController<EPGActivity> screen = Robolectric.buildActivity(EPGActivity.class, new Intent(app, EPGActivity.class)).setup();
		Thread clock = screen.get().timeThread;
		assertTrue(clock.isAlive());
		screen.destroy();
		// join waits up to 2 s for the thread to end after destroy; a thread still alive after
		// that fails the check.
		clock.join(2000);
		assertFalse(clock.isAlive());
	}

	@Test
	public void aReminderIsCreatedListedAndRemovedOnTheServer() throws Exception {
		openTomorrow();
		ViewGroup button = (ViewGroup) openDetails(rows(1).get(4)).findViewById(R.id.epg_reminder_btn);
		button.performClick();
		// Child 1 of the reminder button is its indicator, which becomes selected once the
		// reminder is set.
		until("the reminder is set", () -> button.getChildAt(1).isSelected());
		assertTrue(serverSays("reminder/list", "<title>Wild Coasts</title>"));

		AppData.epgImagesBaseUrl = server.baseUrl() + "images/"; // the panel takes a base without "/uploads" too
		epg.findViewById(R.id.epg_btn_reminders).performClick();
		idleFor(Duration.ofSeconds(1));
		assertTrue(epg.findViewById(R.id.epg_btn_reminders).isSelected());
		View card = ((ViewGroup) epg.findViewById(R.id.epg_reminders_table)).getChildAt(0);
		assertEquals("Wild Coasts", text(card, R.id.epg_details_title));
		assertEquals("Documentary", text(card, R.id.epg_details_category_type));
		// the card bound again to a reminder with no programme and the placeholder cover
		TwoWayView cards = (TwoWayView) epg.findViewById(R.id.epg_reminders_table);
		ImageView cover = (ImageView) card.findViewById(R.id.epg_details_image);
		cover.setImageResource(R.drawable.indicator_light);
		// The first Reminder is taken from the adapter, stripped of its programme, given the
		// no-thumbnail URL, and then bound again into the same card view.
		Reminder bare = (Reminder) cards.getAdapter().getItem(0);
		bare.programme = null;
		bare.coverImageUrl = server.baseUrl() + "uploads/no_thumbnail.jpg";
		cards.getAdapter().getView(0, card, cards);
		assertEquals("", text(card, R.id.epg_details_category_type));
		assertEquals("", text(card, R.id.epg_details_rating));
		// With no programme, the category and rating are empty, and the no-thumbnail cover leaves
		// the image empty, replacing the drawable set just before.
		assertNull(cover.getDrawable());

		card.findViewById(R.id.epg_reminder_btn).performClick();
		// Removing the only reminder shows the empty-list message, and the server's list then
		// reports that it is empty.
		until("the reminder is removed", () -> epg.findViewById(R.id.epg_reminders_msg).getVisibility() == View.VISIBLE);
		assertTrue(serverSays("reminder/list", "Reminder list is empty."));
	}

	@Test
	public void playOpensThePlayerOnTheChannelAfterThePinForARatedOne() throws Exception {
		column(1).findViewById(R.id.channel_btn_play).performClick();
		// Channel 1 is unrated, so play starts MainActivity at once without any popup.
		assertNull(epg.getActivePopup());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(EPGData.channelMap.get(1L).streamUrl, MainActivity.getStreamUrl());

		column(3).findViewById(R.id.channel_btn_play).performClick();
		// Rated channel 3 starts nothing until the PIN is answered.
		assertNull(shadowOf(app).getNextStartedActivity());
		answerPin("1234");
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(EPGData.channelMap.get(3L).streamUrl, MainActivity.getStreamUrl());
	}
}
