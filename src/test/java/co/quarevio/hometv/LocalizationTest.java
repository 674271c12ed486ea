/*
 * Checks that a label keeps its built-in text until a loaded XLIFF file supplies its selected
 * language. A JDK HttpServer on a free loopback port serves one file with a German target for the
 * Monday label. The test selects German, starts the download and polls the main looper until the
 * label changes or 100 rounds of 50 ms pass. Wednesday has no target in the file, so it keeps its
 * default.
 */
package co.quarevio.hometv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.quarevio.hometv.utilities.Day;
import co.quarevio.xliff.LocalizationManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

	private static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xliff version=\"1.2\"><file original=\"app\" source-language=\"hr\" target-language=\"de\"><body>"
			+ "<group id=\"culture\"><trans-unit id=\"lbl_monday\"><source>Ponedjeljak</source><target>Montag</target></trans-unit></group>"
			+ "</body></file></xliff>";

	@Test
	public void labelIsTheDefaultUntilItsLanguageIsLoaded() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getAddress to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lang", exchange -> {
			byte[] body = XLIFF.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The app's order: the file is asked for, and its language selected before it arrives.
			L10N.selectLanguage("de");
			assertEquals("Ponedjeljak", Day.MONDAY.label());
			LocalizationManager.updateLocalization("http://127.0.0.1:" + server.getAddress().getPort() + "/lang");
			for (int i = 0; i < 100 && Day.MONDAY.label().equals("Ponedjeljak"); i++) {
				Thread.sleep(50);
				// idle runs the callbacks the HTTP client posted to the paused main looper, where
				// L10N receives its targets.
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Montag", Day.MONDAY.label());
			assertEquals("Srijeda", Day.WEDNESDAY.label());
		} finally {
			server.stop(0);
		}
	}
}
