/*
 * Registers the app's two notification channels, one at default importance and one at high
 * importance, on Android O and later. createChannels reads the dots preference from
 * PushPreferences and a stored channel name from gcmlib_pref, picks one of two ID pairs and name
 * suffixes from the dots setting, and creates both channels through the NotificationManager.
 * hasChannel asks the same service whether an ID exists. TargetApi only silences lint, so callers
 * must check the API level themselves.
 */
package app.push.core;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;

/**
 * The class represents operations with notification channels
 *
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannels {

    /**
     * The default notification channel id.
     */
    private static final String DEFAULT_CHANNEL_ID = "xp_default_channel";
    /**
     * The no-dots variants use their own IDs, so flipping the preference yields a different pair
     * of channels; re-creating an existing ID does not change its badge setting.
     */
    private static final String DEFAULT_CHANNEL_ID_NO_DOTS = "xp_nd_channel";

    /**
     * The high priority notification channel id.
     */
    private static final String HIGH_PRIORITY_CHANNEL_ID = "xp_priority_channel";
    private static final String HIGH_PRIORITY_CHANNEL_ID_NO_DOTS = "xp_nd_priority_channel";

    /**
     * Receives context and creates Default and High Priority Notification Channels.
     */
    public static void createChannels(Context context) {
        // A null context creates nothing.
        if (context == null) {
            return;
        } else {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String order = "";
            String highOrder = "";
            String desc = "";
            String hDesc = "";
            String name;


            if (PushPreferences.isNotificationDotsEnabled(context)) {
                order = DEFAULT_CHANNEL_ID;
                highOrder = HIGH_PRIORITY_CHANNEL_ID;
            } else {
                order = DEFAULT_CHANNEL_ID_NO_DOTS;
                highOrder = HIGH_PRIORITY_CHANNEL_ID_NO_DOTS;
            }

            if (PushPreferences.isContextUsable(context)) {
                // A name stored through setNotificationChannelName wins over the app label.
                name = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_NOTIFICATION_CHANNEL_NAME", "");
            } else
                name = "";

            if (name.equals("")) {
                name = "default_channel";
                try {
                    final ApplicationInfo applicationInfo = context.getApplicationInfo();
                    // Falls back to the app label, from a string resource when labelRes is set,
                    // otherwise the non-localized label; if this throws, for example on a null
                    // nonLocalizedLabel, the name stays default_channel. Example: label Shop with
                    // dots off gives Shop_nd and priority_Shop_nd under xp_nd_channel and
                    // xp_nd_priority_channel.
                    name = applicationInfo.labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(applicationInfo.labelRes);
                } catch (Exception e) {
                }
            }
            String hName = "priority_" + name;

            if (!PushPreferences.isNotificationDotsEnabled(context)) {
                name = name + "_nd";
                hName = hName + "_nd";
            }
            if (PushPreferences.isNotificationDotsEnabled(context)) {
                desc = "The default notification channel used by this app";
                hDesc = "The priority notification channel used by this app";
            } else {
                desc = "The default notification channel used by this app, no dots";
                hDesc = "The priority notification channel used by this app, no dots";
            }

            NotificationChannel defaultChannel = new NotificationChannel(order, name, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel priorityChannel = new NotificationChannel(highOrder, hName, NotificationManager.IMPORTANCE_HIGH);

            defaultChannel.setDescription(desc);
            priorityChannel.setDescription(hDesc);

            defaultChannel.enableLights(true);
            priorityChannel.enableLights(true);

            defaultChannel.setLightColor(Color.RED);
            priorityChannel.setLightColor(Color.RED);

            defaultChannel.enableVibration(true);
            priorityChannel.enableVibration(true);

            // Alternating off and on durations in milliseconds: no delay, vibrate 250, pause 250,
            // vibrate 250.
            defaultChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            priorityChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

            // With dots on, showBadge keeps the platform default.
            if (!PushPreferences.isNotificationDotsEnabled(context)) {
                defaultChannel.setShowBadge(false);
                priorityChannel.setShowBadge(false);
            }

            // Creating a channel whose ID already exists is allowed and does not reset settings
            // the user has changed on it.
            notificationManager.createNotificationChannel(defaultChannel);
            notificationManager.createNotificationChannel(priorityChannel);
        }
    }

    /**
     * Receives context and a notification channel id, check if the given notification channel id exists.
     */
    public static boolean hasChannel(Context context, String channelId) {
        // Returns false for a null context; otherwise true only when the manager returns a channel
        // for this ID.
        if (context == null) {
            return false;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        return notificationChannel != null;
    }
}
