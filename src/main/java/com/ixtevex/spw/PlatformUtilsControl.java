/*
 * Wraps the game's Activity for two platform jobs. One is a package lookup the game's bridge can
 * call. The other is a nested receiver that, when its broadcast arrives, turns the intent's
 * "title" and "message" extras into a notification that opens the game's launch activity.
 */
package com.ixtevex.spw;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The platform services the game's bridge reaches through the activity: installed apps, and the
 * local notification that ScheduleLocalNotification's alarm posts.
 */
public class PlatformUtilsControl {
    public final Activity activity;

    public PlatformUtilsControl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the package manager for the package's info only to see whether it exists; the
     * NameNotFoundException it throws is the "not installed" answer, and no other exception is
     * caught here.
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts the local notification (id 0) with the alarm's "title" and "message"; a tap opens the game.
     */
    public static class ScheduledNotificationReceiver extends BroadcastReceiver {
        static final String CHANNEL_ID = "local";

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // Android 8.0 and later drop notifications that name no channel, so the "local"
            // channel is created first; creating it again on later alarms keeps the one channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            builder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
            // The fixed id 0 makes each new alarm replace a notification still shown from an
            // earlier one.
            manager.notify(0, builder.build());
        }
    }
}
