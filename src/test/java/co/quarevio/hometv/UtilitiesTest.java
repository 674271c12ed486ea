/*
 * Tests AppData's session storage, the parental-rating rules, the storage of bitrate and language
 * lists, the day and time helpers in Utilities, and the choice of the programme on air. Each test
 * runs under Robolectric with an App that freshApp creates afresh and forgetApp drops, so every
 * App.getStorage() call inside a test reaches that test's storage. All values are built in the
 * tests themselves.
 */
package co.quarevio.hometv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.ServerTestBase;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Bitrate;
import co.quarevio.hometv.utilities.BitrateList;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Language;
import co.quarevio.hometv.utilities.LanguageList;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * App.sInstance outlives a test, and a second App.onCreate only tears down; start this test's
	 * App afresh so that App.getStorage() is this test's storage, and leave none behind.
	 */
	@Before
	public void freshApp() throws Exception {
		ServerTestBase.clearMemory();
		// The @After method also runs here first, which covers an earlier test class that left
		// sInstance set.
		forgetApp();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@After
	public void forgetApp() throws Exception {
		// sInstance is private to App, so it is reached by reflection; setAccessible lifts the
		// access check, and a static field takes null as its instance.
		Field instance = App.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void savedSessionIsRestoredAndAMissingFieldKeepsTheFields() {
		// Every field that AppData.asMap reports gets a distinct value, its name plus "-value", so
		// each restored field can be traced back to its key.
		Map<String, String> session = new HashMap<String, String>();
		for (String field : AppData.asMap().keySet())
			session.put(field, field + "-value");
		AppData.populateFrom(session);
		AppData.store();

		AppData.sessionId = null;
		AppData.dbUrl = null;
		// restore(true) returns true when all stored fields are present and writes the stored
		// values back over the fields cleared above.
		assertTrue(AppData.restore(true));
		assertEquals("sessionId-value", AppData.sessionId);
		assertEquals("dbUrl-value", AppData.dbUrl);

		// With one stored key removed, restore reports false and leaves the current sessionId in
		// place, so this partial saved session does not overwrite the live value.
		App.getStorage().remove("AppData::localizationUrl");
		AppData.sessionId = "current";
		assertFalse(AppData.restore(true));
		assertEquals("current", AppData.sessionId);
	}

	@Test
	public void parentalStateFollowsRatingPinAndHideSetting() {
		// With rating 12 allowed and hiding off, a programme rated 12 is visible, while one rated
		// 16+ is locked rather than hidden.
		JustData.setRating("12");
		JustData.setHidePrograms(false);
		assertEquals(ParentState.VISIBLE, programme("12").getParentState());
		assertEquals(ParentState.LOCKED, programme("16+").getParentState());

		// With adultEnable set to "0" and forcePin set to "1", a channel rated 12, which is within
		// the allowed rating, is still locked.
		JustData.setAdultEnable("0");
		Channel adult = new Channel();
		adult.rating = "12";
		adult.forcePin = "1";
		assertEquals(ParentState.LOCKED, adult.getParentState());

		JustData.setHidePrograms(true);
		// With hiding on, the same 16+ programme is HIDDEN instead of locked, and an empty allowed
		// rating hides a programme rated 16 as well.
		assertEquals(ParentState.HIDDEN, programme("16+").getParentState());
		assertEquals(ParentState.HIDDEN, Utilities.getStateForRatings("", "16"));

		// A stored pinEntered flag overrides the rating and makes the programme visible; the flag
		// is set back to false afterwards.
		App.getStorage().storeBoolean("pinEntered", true);
		assertEquals(ParentState.VISIBLE, programme("16+").getParentState());
		App.getStorage().storeBoolean("pinEntered", false);
	}

	@Test
	public void ratingsCompareByAge() {
		// allowRating takes the allowed rating first and compares by number: 12 allows 9, but 9
		// does not allow 12; a trailing + does not count, so 16 allows 16+ while 18 rejects 99+.
		assertTrue(Utilities.allowRating("12", "9"));
		assertFalse(Utilities.allowRating("9", "12"));
		assertTrue(Utilities.allowRating("16", "16+"));
		assertFalse(Utilities.allowRating("18", "99+"));
		// An empty or null programme rating is always allowed, whereas an empty allowed rating
		// rejects a programme rated 12.
		assertTrue(Utilities.allowRating("12", ""));
		assertTrue(Utilities.allowRating("12", null));
		assertFalse(Utilities.allowRating("", "12"));
	}

	@Test
	public void bitratesAndLanguagesSurviveStorage() {
		// Two entries are stored so that reading back index 1 shows the order is kept and that
		// both the value and the quality survive.
		BitrateList bitrates = new BitrateList();
		bitrates.add(new Bitrate(300, "Kbps", "Low"));
		bitrates.add(new Bitrate(1500, "Kbps", "High"));
		bitrates.dumpToStorage(App.getStorage());
		LanguageList languages = new LanguageList();
		languages.add(new Language("hr", "http://127.0.0.1/hr.png"));
		languages.add(new Language("en", "http://127.0.0.1/en.png"));
		languages.dumpToStorage(App.getStorage());

		BitrateList readBitrates = new BitrateList();
		assertTrue(readBitrates.getFromStorage(App.getStorage()));
		assertEquals(1500, readBitrates.get(1).value);
		assertEquals(Bitrate.Quality.High, readBitrates.get(1).qualityLevel);
		LanguageList readLanguages = new LanguageList();
		assertTrue(readLanguages.getFromStorage(App.getStorage()));
		// Languages are read back by their code rather than by index, and they keep their flag
		// URL.
		assertEquals("http://127.0.0.1/en.png", readLanguages.getByCode("en").flagUrl);

		// Empty lists written over the full ones read back as empty, and getFromStorage still
		// returns true for them.
		new BitrateList().dumpToStorage(App.getStorage());
		new LanguageList().dumpToStorage(App.getStorage());
		readBitrates = new BitrateList();
		readLanguages = new LanguageList();
		assertTrue(readBitrates.getFromStorage(App.getStorage()) && readBitrates.isEmpty());
		assertTrue(readLanguages.getFromStorage(App.getStorage()) && readLanguages.isEmpty());
	}

	@Test
	public void dayTimespansAreLocalDaysInDatabaseTime() {
		// The JVM's default time zone is global, so it is saved here and restored in finally,
		// leaving later tests with the original.
		TimeZone original = TimeZone.getDefault();
		try {
			// A half-hour offset from UTC with daylight saving time.
			TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
			ZoneId zone = ZoneId.of("America/St_Johns");
			// Database times are formatted in UTC, so a St John's midnight comes out as 03:30 in
			// standard time and 02:30 during daylight saving.
			DateTimeFormatter db = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
			LocalDate today = LocalDate.now(zone);
			assertEquals(today.getDayOfWeek().name(), Utilities.getTodaysDay().name());
			for (Day day : Day.values()) {
				// Each Day maps to the next date with that weekday, today included, so today's Day
				// gets today's date and the others fall within the coming six days.
				LocalDate date = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(day.name())));
				Utilities.Timespan timespan = Utilities.getTimespan(day);
				assertEquals(db.format(date.atStartOfDay(zone)), timespan.start);
				// The span ends at the next local midnight, which is 23 or 25 hours later on a
				// daylight-saving change, so a fixed 24-hour span would fail this check on those
				// days.
				assertEquals(db.format(date.plusDays(1).atStartOfDay(zone)), timespan.end);
			}
			ZonedDateTime evening = today.atTime(23, 30).atZone(zone);
			// An epoch second formatted back in the default zone gives the local wall-clock time,
			// 23:30.
			assertEquals("23:30", Utilities.getLocalTime(evening.toEpochSecond(), "HH:mm"));
		} finally {
			TimeZone.setDefault(original);
		}
	}

	@Test
	public void firstProgrammeIsTheOneOnAir() {
		// Times are epoch seconds, the unit that ProgrammeItem's start and stop use here.
		long now = System.currentTimeMillis() / 1000;
		ProgrammeItem ended = programme(now - 7200, now - 3600);
		ProgrammeItem onAir = programme(now - 3600, now + 600);
		ProgrammeItem next = programme(now + 1200, now + 3600);
		assertSame(onAir, Utilities.getFirstProgrammeItem(Arrays.asList(ended, onAir, next)));
		// When no programme spans the current time, the upcoming one is not chosen and the result
		// is null.
		assertNull(Utilities.getFirstProgrammeItem(Arrays.asList(ended, next)));
	}

	/**
	 * Only the rating is set; the parental state checked above depends on this rating together
	 * with JustData and the stored settings.
	 */
	private static ProgrammeItem programme(String ageRating) {
		ProgrammeItem programme = new ProgrammeItem();
		programme.ageRating = ageRating;
		return programme;
	}

	private static ProgrammeItem programme(long start, long stop) {
		ProgrammeItem programme = new ProgrammeItem();
		programme.start = start;
		programme.stop = stop;
		return programme;
	}
}
