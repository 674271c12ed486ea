/*
 * Keeps a list of languages, each a code and a flag URL, saves it under one storage key as a text
 * record in parentheses, reloads it from that record, and finds entries by code.
 */
package co.quarevio.hometv.utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class LanguageList extends ArrayList<Language> {

    private static final String STORAGE_KEY = "languages-record";

    /**
     * Writes (code,flagUrl) for each entry, joined by the delimiter inside an outer pair; with ','
     * and two entries this gives ((en,A),(de,B)), where A and B stand for the flag URLs.
     */
    private String serialize(Character delimiter) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');

        for (Iterator<Language> it = this.iterator(); it.hasNext(); ) {
            Language language = it.next();
            sb.append('(')
                    .append(language.languageCode)
                    .append(delimiter)
                    .append(language.flagUrl)
                    .append(')');
            if (it.hasNext()) {
                sb.append(delimiter);
            }
        }

        sb.append(')');
        return sb.toString();
    }

    public void dumpToStorage(KeyValueStorage storage) {
        String dump = this.serialize(',');
        storage.storeString(STORAGE_KEY, dump);
    }

    /**
     * Returns false only when the key holds nothing.
     */
    public boolean getFromStorage(KeyValueStorage storage) {
        boolean loaded = false;
        String dump = storage.readString(STORAGE_KEY, null);
        if (dump != null) {
            // Strips the outer pair and splits between records (an empty list, "()", has none);
            // entries are appended to the current contents.
            String records[] = dump.length() > 2 ? dump.substring(1, dump.length()-1).split("\\),?\\(") : new String[0];
            for (String s : records) {
                // Parentheses are removed anywhere in a record and fields are split at every
                // comma, so a code or URL that contains either would not come back unchanged.
                String elements[] =  s.replaceAll("\\(|\\)", "").split(",");
                this.add(new Language(
                        elements[0],
                        elements[1]
                ));
            }
            loaded = true;
        }
        return loaded;
    }

    /**
     * Exact, case-sensitive match on the code, where the first match wins; a null code or no match
     * returns null.
     */
    public Language getByCode(String langCode) {
        if (langCode != null) {
            for (Iterator<Language> it = this.iterator(); it.hasNext(); ) {
                Language language = it.next();
                if (langCode.equals(language.languageCode)) {
                    return language;
                }
            }
        }
        return null;
    }
}
