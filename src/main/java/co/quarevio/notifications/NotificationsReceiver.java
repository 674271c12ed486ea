/*
 * Handles push messages received on the receiver's async path and acts only on those classified as
 * "gcm" messages. Reminder fields are read from the intent extras when the sender matches
 * SENDER_ID. While an activity is current, a yes/no popup offers to play the reminded channel.
 * Otherwise a system notification is posted that opens ProxyActivity with the channel and
 * programme ids.
 */
package co.quarevio.notifications;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.activity.ProxyActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.ReentrantBroadcastReceiver;
import co.quarevio.hometv.utilities.Utilities;

import java.util.List;

public class NotificationsReceiver extends ReentrantBroadcastReceiver {

    private static final String TAG = "NotificationsReceiver";
    /**
     * Static, so it is shared by all receiver instances; it serves as both the PendingIntent
     * request code and the notification id.
     */
    private static int notificationId = 0;

    /**
     * Set at the start of each onReceiveAsync; getNotificationManager and the notification path
     * depend on it being set first.
     */
    private Context mContext;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceiveAsync(Context context, Intent intent) {
        mContext = context;

        PushNotifications pushNotifications = PushNotifications.getInstance(context);
        PushNotifications.MessageType type = pushNotifications.getMessageType(intent);

        // Only MESSAGE_TYPE_MESSAGE does any work; the other types are received and dropped.
        switch (type) {
            case MESSAGE_TYPE_OTHER:

                break;
            case MESSAGE_TYPE_DELETED:

                break;
            case MESSAGE_TYPE_MESSAGE:
                try {
                    sendNotification(getReminderInfo(intent.getExtras()));
                } catch (NullPointerException e) {
                    break;
                }
                break;
            case MESSAGE_TYPE_SEND_ERROR:

                break;
        }
    }
    
    @SuppressWarnings("unchecked")
    private <T> T getData(Bundle extras, String key, Class<T> type, T defaultVal) {

        if (type == Long.class) {
            try {
                Long val = Long.parseLong(extras.getString(key));
                if (val != null) {
                    defaultVal = (T) val;
                }
            } catch (NumberFormatException e) { }
        } else if (type == Integer.class) {
            try {
                Integer val = Integer.parseInt(extras.getString(key));
                if (val != null) {
                    defaultVal = (T) val;
                }
            } catch (NumberFormatException e) { }
        } else {
            String val = extras.getString(key);
            if (val != null) {
                defaultVal = (T) val;
            }
        }

        return defaultVal;
    }

    private ReminderNotification getReminderInfo(Bundle extras) {

        String senderId = extras.getString("from");
        // Any other sender yields null, which then fails inside sendNotification and is only
        // printed.
        if (senderId != null && senderId.length() != 0 && PushNotifications.SENDER_ID.equals(senderId)) {

            return new ReminderNotification(getData(extras, "chid", Long.class, 0l),
                    getData(extras, "pid", String.class, ""),
                    getData(extras, "body", String.class, ""),
                    getData(extras, "st", String.class, ""),
                    getData(extras, "et", String.class, ""));
        }
        return null;
    }

    private NotificationManager getNotificationManager() {

        // Lazily fetched once per receiver instance and reused for every later notification.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(ReminderNotification reminderNotification) {
        try {
            // A null reminder throws NullPointerException here; it is caught and printed so the
            // receiver returns normally.
            sendNotification(reminderNotification.reminderContent, reminderNotification.channelId, reminderNotification.programmeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most the top task; the result is false only when that task's top activity
        // belongs to another package, so an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shows a popup if an activity is current, otherwise posts a notification.
     */
    private void sendNotification(String message, long channelId, String programmeId) {
        
        try {
            // Whenever a current activity exists, the popup path runs and returns; an exception
            // from it falls through to posting a system notification instead.
            if (App.getCurrentActivity() != null) {
                if (App.getContext() != null && isAppForground(App.getContext())) {
                    // The long id is narrowed to int, so only its low 32 bits are matched against
                    // epgChannelId.
                    showPopup((int)channelId, message);
                    return;
                } else {
                    showPopup((int)channelId, message);
                    return;
                }
            }
        } catch (Exception e) {
        }

        // Reached only when no activity is current or the popup path threw.
        Intent proxy = new Intent(mContext, ProxyActivity.class);
        proxy.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        proxy.putExtra("channelId", channelId);
        proxy.putExtra("programmeId", programmeId);

        // Each notification's own request code keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, proxy, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("HOME.TV PLAYER " + L10N.getTarget("messages/lbl_push_notification_title", "Podsjetnik").toUpperCase())
        .setContentText(message);

        notificationBuilder.setContentIntent(contentIntent);
        // Post-increment gives the first notification id 0, the next 1, and so on, so earlier
        // notifications are not replaced.
        getNotificationManager().notify(notificationId++, notificationBuilder.build());
    }

    /**
     * Looks up the channel whose epgChannelId equals cid; with no match, neither a popup nor a
     * notification appears.
     */
    private void showPopup(int cid, String message) {
        Channel ch = null;
        if (App.getCurrentActivity() != null) {
            Channel[] chArray = EPGData.channelMap.toArray();
            for (Channel c : chArray) {
                if (c.epgChannelId == cid) {
                    ch = c;
                    break;
                }
            }
            if (ch != null) {
                final Channel channel = ch;
                final String logoUrl = ch.logoUrl + "/tasks/thumbnail_h/height/" + Utilities.getListLogoSize();
                App.getCurrentActivity().showYesNo(L10N.getTarget("messages/lbl_push_notification_title", "Notifikacija"),
                        message,
                        L10N.getTarget("messages/lbl_push_notification_watch", "Gledaj"),
                        L10N.getTarget("messages/lbl_push_notification_cancel", "Odustani"),
                        new BaseActivity.PopupCallback() {
                    @Override
                    public void onSuccess() {
                        // Watch: inside MainActivity, the popup just closes if that channel.id is
                        // already playing, otherwise the stream starts there.
                        if (App.getCurrentActivity().getClass().equals(MainActivity.class)) {
                            if (MainActivity.getChannelId() == channel.id) {
                                App.getCurrentActivity().closePopup();
                            } else {
                                ((MainActivity)App.getCurrentActivity()).startStream(channel.streamUrl, channel.id, logoUrl, channel.getAspectRatio());
                            }
                        } else {
                            // From any other activity, the stream is stored through
                            // MainActivity.setStreamUrl and MainActivity is launched with the
                            // "stream-url" extra.
                            MainActivity.setStreamUrl(channel.streamUrl, channel.id, logoUrl, channel.getAspectRatio());
                            Intent intent = new Intent(App.getContext(), MainActivity.class);
                            intent.putExtra("stream-url", channel.streamUrl);
                            App.getCurrentActivity().startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Cancel only dismisses the popup.
                        App.getCurrentActivity().closePopup();
                    }
                });
            }
        }
    }
}
