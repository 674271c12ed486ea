/*
 * Fetches an XLIFF document over HTTP with one shared AsyncHttpClient and passes each language in
 * it to L10N.setTargets. read walks the document with a pull parser and keeps the latest file
 * language, group id and trans-unit id as their start tags appear. It stores each target's text
 * under the key group/unit. Each file's map is handed over at that file's end tag, so one document
 * can fill several languages. Network and parse errors are only logged.
 */
package co.quarevio.xliff;

import android.util.Log;
import android.util.Xml;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.rest.response.HeldResponseHandler;

import com.loopj.android.http.AsyncHttpClient;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the texts of the user interface from an XLIFF 1.2 file into L10N. Each file element gives
 * one language (its target-language), and each trans-unit the target text of the key
 * "group id/trans-unit id".
 */
public final class LocalizationManager {
    private static final String TAG = "LocalizationManager";

    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    /**
     * Fetches the file in the background; L10N gets its texts on the calling thread's looper.
     */
    public static void updateLocalization(final String url) {
        sClient.get(url, new HeldResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    read(content);
                } catch (Exception e) {
                    Log.e(TAG, "Error reading localization from " + url + ": " + e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(TAG, "Error fetching localization from " + url + ": " + error);
            }
        });
    }

    private static void read(String xliff) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xliff));

        String language = null, group = null, unit = null;
        Map<String, String> targets = null;
        // Example: group id "culture" with trans-unit "lbl_monday" and the target Montag stores
        // Montag under culture/lbl_monday.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("file".equals(name)) {
                    language = parser.getAttributeValue(null, "target-language");
                    targets = new HashMap<String, String>();
                } else if ("group".equals(name)) {
                    group = parser.getAttributeValue(null, "id");
                } else if ("trans-unit".equals(name)) {
                    unit = parser.getAttributeValue(null, "id");
                } else if ("target".equals(name)) {
                    // nextText returns the element's text and leaves the parser on the target's
                    // end tag.
                    targets.put(group + "/" + unit, parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && "file".equals(parser.getName())) {
                // Languages are handed over one by one, so a parse error later in the document
                // keeps every file that was already finished.
                L10N.setTargets(language, targets);
            }
        }
    }
}
