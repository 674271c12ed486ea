package co.quarevio.hometv.widget;

import co.quarevio.hometv.utilities.BitrateList;
import co.quarevio.hometv.utilities.LanguageList;

/**
 * Bitrates and languages the settings offer, restored from storage at start.
 */
public class Data {
	public static BitrateList bitrates;
	public static LanguageList languages;
}
