/*
 * Saves a list of bitrates under one storage key as a text record in parentheses, and parses that
 * record back into entries.
 */
package co.quarevio.hometv.utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class BitrateList extends ArrayList<Bitrate> {

    private static final String STORAGE_KEY = "bitrates-record";

    /**
     * Each entry becomes (value,unit,quality), and the entries are joined by the delimiter inside
     * an outer pair, so two entries with ',' give ((300,Kpbs,Poor),(800,Kpbs,High)) and an empty
     * list gives ().
     */
    private String serialize(Character delimiter) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');

        for (Iterator<Bitrate> it = this.iterator(); it.hasNext(); ) {
            Bitrate b = it.next();
            sb.append('(')
                    .append(b.value)
                    .append(delimiter)
                    .append(b.unit)
                    .append(delimiter)
                    .append(b.qualityLevel.name())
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
     * Returns false only when the key holds nothing; parsed entries go after any already in the
     * list.
     */
    public boolean getFromStorage(KeyValueStorage storage) {
        boolean loaded = false;
        String dump = storage.readString(STORAGE_KEY, null);
        if (dump != null) {
            // Drops the outer pair, then splits between records at ")(" or "),("; an empty list, "()",
            // has none.
            String records[] = dump.length() > 2 ? dump.substring(1, dump.length()-1).split("\\),?\\(") : new String[0];
            for (String s : records) {
                // Removes the parentheses left on the first and last records, then reads the
                // fields by position; a value that is not an integer makes parseInt throw.
                String elements[] =  s.replaceAll("\\(|\\)", "").split(",");
                this.add(new Bitrate(
                        Integer.parseInt(elements[0]),
                        elements[1],
                        elements[2]
                ));
            }
            loaded = true;
        }
        return loaded;
    }

}
