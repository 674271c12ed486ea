package co.quarevio.hometv.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.ReminderListUpdater;
import co.quarevio.hometv.UserDataUpdater;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.cache.ResponseData;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.rest.response.HeldResponseHandler;
import co.quarevio.hometv.utilities.Utilities;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The background services against the API server stand-in, after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest extends ServerTestBase {

	@Test
	public void epgServiceLoadsTheEpgAndDownloadsTheDatabaseOnce() throws Exception {
		loggedIn();
		// Drains the services started during login, so the later checks see only the ones the EPG
		// run starts.
		startedServices();

		Robolectric.buildService(EPGService.class).create();
		// EPGCleaner being started marks the end of a load.
		until("the EPG is loaded", () -> startedServices().contains(".epg.EPGCleaner"));
		assertEquals(4, EPGData.channelMap.size());
		assertFalse(EPGData.channelMap.get(1L).programmesMap.get(Utilities.getTodaysDay()).isEmpty());
		File db = app.getDatabasePath(SpectarRestClient.Database.getDBName());
		long downloaded = db.lastModified();

		// the next run, 90 minutes on: the server's database is not newer, so it is kept (a second
		// passes first, so that a new download would show in the file's time)
		Thread.sleep(1100);
		// Advances the main looper's clock so that the service's scheduled next run fires.
		idleFor(Duration.ofMinutes(90));
		until("the EPG is loaded again", () -> startedServices().contains(".epg.EPGCleaner"));
		assertEquals(downloaded, db.lastModified());
	}

	@Test
	public void updatersPickUpChangesMadeOnTheServer() throws Exception {
		loggedIn();
		boolean[] done = new boolean[2];
		// Both changes are sent through the REST client and complete on its threads; the flags
		// record each success, and until() waits for both.
		SpectarRestClient.User.update(AppData.sessionId, AppData.accessToken, Long.parseLong(AppData.profileId),
				true, 1500, true, true, new HeldResponseHandler() {
					@Override
					public void onSuccess(String content) {
						done[0] = true;
					}
				});
		SpectarRestClient.Reminder.create(AppData.sessionId, AppData.accessToken, 2, 1, new HeldResponseHandler() {
			@Override
			public void onSuccess(String content) {
				done[1] = true;
			}
		});
		until("the changes are made", () -> done[0] && done[1]);

		Robolectric.buildService(UserDataUpdater.class).create();
		// The stored flag changes only once the updater has fetched and applied the profile
		// changed above.
		until("the changed profile is applied", () -> App.getStorage().readBoolean("forceFullscreen", false));

		Robolectric.buildService(ReminderListUpdater.class).create();
		// Fifteen minutes of looper time let the reminder updater's scheduled run happen.
		idleFor(Duration.ofMinutes(15));
		until("the new reminder is picked up", () -> EPGData.reminderMap != null && EPGData.reminderMap.containsKey(2L));
	}

	@Test
	public void aCachedAnswerGoesToTheRequestsOwnHandlerAndACacheClearedTakesRequestsAgain() {
		SpectarDataService cache = Robolectric.buildService(SpectarDataService.class).create().get();
		APIRequest request = SpectarRestClient.User.action("profile").withParams("session", "token").cachedBy(cache, 5);
		ResponseData answer = new ResponseData();
		answer.statusCode = 200;
		answer.content = "<profile/>";
		// The answer is stored before execute(), so the request is answered from the cache and not
		// sent.
		cache.registerRequest(request, 0).set(answer);
		String[] handed = new String[1];
		request.setResponseHandler(new HeldResponseHandler() {
			@Override
			public void onSuccess(String content) {
				handed[0] = content;
			}
		});
		// No looper idling happens between these lines, so the handler must have received the
		// cached content during execute() itself.
		assertTrue(request.execute());
		assertEquals("<profile/>", handed[0]);

		cache.deleteCache();
		// Once the cache is deleted, the same request can be registered again and gets a non-null
		// entry.
		assertNotNull(cache.registerRequest(request, 0));
	}
}
