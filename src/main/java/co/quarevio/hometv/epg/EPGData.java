/*
 * Static shared state for the program guide: channel maps for the current data, another day and
 * recommendations, plus reminders keyed by programme database id. Helpers clear one day's
 * programmes, cross-link reminders with programmes, and read cursor columns by name.
 */
package co.quarevio.hometv.epg;

import android.database.Cursor;

import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.SafeList;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class EPGData {

    /**
     * Map of channels in memory
     */
    public static ChannelMap channelMap;

    /**
     * Map of channels in memory for another day
     */
    public static ChannelMap otherDayChannelMap;

    public static ChannelMap recommendedChannelsMap;

    /**
     * Map of reminders in memory
     * Key: program db id
     */
    public static ReminderMap reminderMap;

    /**
     * Each channel in channelMap must have a list for this day; otherwise get yields nothing to
     * clear.
     */
    public static void removeDataForDay(Day day) {
        for (Channel channel: channelMap.values()) {
            channel.programmesMap.get(day).clear();
        }
    }

    /**
     * Walks every programme of every day. A programme without a reminder has its flag reset to
     * false, so stale flags are cleared on each call.
     */
    public static void attachReminders() {
        for (Channel channel : channelMap.toArray()) {
            for (Map.Entry<Day, SafeList<ProgrammeItem>> entry : channel.programmesMap.entrySet()) {
                for(ProgrammeItem programme: entry.getValue()) {
                    Reminder reminder = reminderMap.get(programme.dbId);
                    if (reminder == null) {
                        programme.hasReminder = false;
                    } else {
                        programme.hasReminder = true;
                        // Credits and genres are loaded by separate tasks for each programme that
                        // has a reminder.
                        new LoadCredits().execute(programme, null);
                        new LoadGenres().execute(programme, null);
                        programme.reminder = reminder;
                        reminder.programme = programme;
                        // HTML entities in the description are converted, for example "&amp;"
                        // becomes "&".
                        reminder.description = StringEscapeUtils.unescapeHtml(reminder.description);
                    }
                }
            }
        }
    }

    protected static <T> T getValue(Cursor cursor, Class<T> type, String columnName) {
        // The "id" column is always taken as index 0. Any other name is looked up, and
        // getColumnIndex returns -1 for an unknown column.
        int columnIndex = columnName.equals("id") ? 0 : cursor.getColumnIndex(columnName);
        return DatabaseAsyncTask.getValue(cursor, type, columnIndex);
    }

}
