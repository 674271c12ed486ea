package co.quarevio.hometv;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the user interface by "group/id" key, in the selected language. Until that language's
 * texts are loaded, every lookup gives the caller's default.
 */
public final class L10N {

    /**
     * Texts by language code, then by key.
     */
    private static final Map<String, Map<String, String>> sTargets = new HashMap<String, Map<String, String>>();

    private static String sLanguage;

    public static synchronized String getTarget(String path, String defaultText) {
        Map<String, String> targets = sTargets.get(sLanguage);
        String target = (targets == null) ? null : targets.get(path);
        return (target == null) ? defaultText : target;
    }

    public static synchronized void selectLanguage(String languageCode) {
        sLanguage = languageCode;
    }

    /**
     * Replaces the texts of one language.
     */
    public static synchronized void setTargets(String languageCode, Map<String, String> targets) {
        sTargets.put(languageCode, targets);
    }
}
