package co.quarevio.hometv.rest;

import static org.junit.Assert.assertEquals;

import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.server.ApiServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Error reports against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends ServerTestBase {

	private static long loginReports(ApiServer server) {
		return server.errorReports().stream().filter(r -> r.contains("Error during login")).count();
	}

	@Test
	public void aFailedLoginsReportReachesTheServerOnce() throws Exception {
		LoginActivity login = startToLogin();
		int port = URI.create(server.baseUrl()).getPort();
		Field field = SpectarRestClient.Error.class.getDeclaredField("failedRequests");
		field.setAccessible(true);
		List<?> failed = (List<?>) field.get(null);

		// the server is down: the login fails, and so does sending its report
		server.stop();
		logIn(login, PASSWORD, false);
		until("the report failed", () -> !failed.isEmpty());

		// back up: the reports made later carry the failed one along, once
		server = ApiServer.start(port);
		for (int i = 0; i < 3; i++) {
			String description = "later " + i;
			SpectarRestClient.Error.reportException(null, SpectarRestClient.Error.Level.INFO, description,
					new StackTraceElement[0], null);
			until("the report is sent", () -> server.errorReports().stream().anyMatch(r -> r.contains(description)));
		}
		Thread.sleep(500);
		assertEquals(1, loginReports(server));
	}
}
