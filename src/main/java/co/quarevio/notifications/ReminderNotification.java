package co.quarevio.notifications;

/**
 * A reminder carried by a push message: the channel, the programme and the text to show.
 */
public class ReminderNotification {

    public long channelId;
    public String programmeId;
    public String reminderContent;

    /**
     * The programme's start and end come with the message; nothing shows them.
     */
    public ReminderNotification(long channelId, String programmeId, String body, String start, String end) {

        this.channelId = channelId;
        this.programmeId = programmeId;
        this.reminderContent = body;
    }
}
