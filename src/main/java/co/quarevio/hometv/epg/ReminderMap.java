package co.quarevio.hometv.epg;

import co.quarevio.hometv.rest.xml.Reminder;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reminders keyed by the programme db id (epg_program.id) they remind of.
 */
public class ReminderMap extends LinkedHashMap<Long, Reminder> {

    public ReminderMap(List<Reminder> reminders) {
        for (Reminder reminder : reminders) {
            put(reminder.programmeId, reminder);
        }
    }

    public Reminder[] toArray() {
        return values().toArray(new Reminder[size()]);
    }
}
