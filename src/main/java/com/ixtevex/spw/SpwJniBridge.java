/*
 * Bridges calls from the native engine to Android services for a slots app: each public static
 * method takes a platform client id, resolves the running activity through GetApp, and returns a
 * fixed fallback when that fails. The methods store and load two data strings, read and clear
 * pending launch actions, and answer device, file, disk and network queries. They also schedule a
 * local notification, open other apps or the store, and forward tracking events to the Adjust SDK
 * and a push connector. Results go back to native code mostly as strings, such as "1"/"0",
 * "true"/"false" or a sentinel text, so the native side must parse each method's own convention.
 */
package com.ixtevex.spw;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import app.core.data.AdvertisingIdTask;
import app.core.data.BackupDataHelper;
import app.core.data.DataAccessControl;

import galroren.core.PushConnector;
import app.push.connection.ConnectionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * The class keeps no state of its own. Shared state lives on the resolved activity (pendingUri,
 * wakeLock, helper objects) and in static fields of SPWApplication, so every call first needs a
 * live platform for the given id.
 */
public class SpwJniBridge {

    /**
     * Looks up the engine platform registered under the client id and returns its activity. It
     * returns null, after logging, when no platform is registered, and every caller checks for
     * that null before touching the activity.
     */
    private static SlotsPharaohsWay GetApp(long platformClientId) {
        MurlPlatform platform = MurlJniBridge.GetJavaPlatform(platformClientId);
        if (platform == null) {
            Log.e("Murl", "SpwJniBridge::GetApp(): failed to get Java platform.");
            return null;
        }
        // The cast assumes the platform's activity is a SlotsPharaohsWay; any other activity type
        // throws ClassCastException here instead of returning null.
        return (SlotsPharaohsWay) platform.activity;
    }

    /**
     * Persists one string in the shared data file and returns 1 on success and 0 on any failure or
     * when the app can't be resolved. External storage is used only when it is fully mounted;
     * read-only or any other state falls back to the app's private file of the same name.
     */
    public static int SetSharedData(long instance, String dataString) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            DataAccessControl dataAccessControl = jniActivity.dataAccessControl;
            // Throws NullPointerException when the activity has no DataAccessControl, so that
            // helper must exist before native code stores data.
            Objects.requireNonNull(dataAccessControl);
            String state = Environment.getExternalStorageState();
            boolean externalWritable = false;
            // Only MEDIA_MOUNTED enables the external path; the read-only branch keeps the flag
            // false, exactly as every unlisted state does.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                externalWritable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                externalWritable = false;
            }
            boolean success;
            if (externalWritable) {
                File root = new File(Environment.getExternalStorageDirectory().getPath());
                File dataFile = new File(root.getAbsolutePath() + "/.com.ixtevex.data.access");
                try (FileOutputStream stream = new FileOutputStream(dataFile)) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                    writer.write(dataString);
                    writer.flush();
                    // writer.flush() first pushes the buffered characters into the stream, and
                    // sync() then forces them onto the device, so success is reported only after
                    // the data has reached storage.
                    stream.getFD().sync();
                    writer.close();
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                // openFileOutput with MODE_PRIVATE truncates the private file on each write, so it
                // always holds only the latest string, encoded with the platform default charset.
                try (FileOutputStream stream = dataAccessControl.activity.getApplicationContext()
                            .openFileOutput(".com.ixtevex.data.access", Context.MODE_PRIVATE)) {
                    stream.write(dataString.getBytes());
                    stream.close();
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
            }
            return success ? 1 : 0;
        }
        return 0;
    }

    /**
     * Same write logic as SetSharedData, but it writes the backup file and needs a non-null
     * BackupDataHelper; it returns 1 on success, else 0.
     */
    public static int SetData(long instance, String dataString) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            BackupDataHelper backupDataHelper = jniActivity.backupDataHelper;
            Objects.requireNonNull(backupDataHelper);
            String state = Environment.getExternalStorageState();
            boolean externalWritable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                externalWritable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                externalWritable = false;
            }
            boolean success;
            if (externalWritable) {
                File root = new File(Environment.getExternalStorageDirectory().getPath());
                File dataFile = new File(root.getAbsolutePath() + "/.com.ixtevex.spw-backup");
                try (FileOutputStream stream = new FileOutputStream(dataFile)) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                    writer.write(dataString);
                    writer.flush();
                    stream.getFD().sync();
                    writer.close();
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                try (FileOutputStream stream = backupDataHelper.activity.getApplicationContext()
                            .openFileOutput(".com.ixtevex.spw-backup", Context.MODE_PRIVATE)) {
                    stream.write(dataString.getBytes());
                    stream.close();
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
            }
            return success ? 1 : 0;
        }
        return 0;
    }

    /**
     * Loads the backup string written by SetData and returns "" when the app can't be resolved or
     * the private-file read fails before any character is read.
     */
    public static String GetData(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        String data = "";
        if (jniActivity != null) {
            BackupDataHelper backupDataHelper = jniActivity.backupDataHelper;
            Objects.requireNonNull(backupDataHelper);
            String state = Environment.getExternalStorageState();
            // Reads take the external file when storage is mounted either read-write or read-only,
            // while SetData writes there only when it is fully mounted.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File root = new File(Environment.getExternalStorageDirectory().getPath());
                File dataFile = new File(root.getAbsolutePath() + "/.com.ixtevex.spw-backup");
                if (dataFile.exists()) {
                    try {
                        FileInputStream stream = new FileInputStream(dataFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        // Only the first line is returned, so a stored string with line breaks
                        // comes back cut at the first one. An empty file makes readLine return
                        // null, and that null is what the method returns.
                        data = reader.readLine();
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The literal "doesnotexist" tells native code that storage was available but
                    // no backup file has been written yet.
                    data = "doesnotexist";
                }
            } else {
                // The private file is read one character at a time until -1. A missing file throws
                // FileNotFoundException, which is an IOException, so the result stays "".
                try {
                    FileInputStream stream = backupDataHelper.activity.getApplicationContext()
                            .openFileInput(".com.ixtevex.spw-backup");
                    InputStreamReader reader = new InputStreamReader(stream);
                    int read;
                    while ((read = reader.read()) != -1) {
                        data = data + (char) read;
                    }
                    stream.close();
                } catch (IOException e) {
                    // whatever was read so far is returned
                }
            }
        }
        return data;
    }

    /**
     * Mirror of GetData for the shared data file written by SetSharedData, with the same
     * "doesnotexist" sentinel, first-line-only external read and private-file fallback.
     */
    public static String GetSharedData(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        String data = "";
        if (jniActivity != null) {
            DataAccessControl dataAccessControl = jniActivity.dataAccessControl;
            Objects.requireNonNull(dataAccessControl);
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File root = new File(Environment.getExternalStorageDirectory().getPath());
                File dataFile = new File(root.getAbsolutePath() + "/.com.ixtevex.data.access");
                if (dataFile.exists()) {
                    try {
                        FileInputStream stream = new FileInputStream(dataFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        data = reader.readLine();
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    data = "doesnotexist";
                }
            } else {
                try {
                    FileInputStream stream = dataAccessControl.activity.getApplicationContext()
                            .openFileInput(".com.ixtevex.data.access");
                    InputStreamReader reader = new InputStreamReader(stream);
                    int read;
                    while ((read = reader.read()) != -1) {
                        data = data + (char) read;
                    }
                    stream.close();
                } catch (IOException e) {
                    // whatever was read so far is returned
                }
            }
        }
        return data;
    }

    /**
     * Read-and-clear: the pending action is returned as a decimal string and reset to 0, so a
     * second call returns "0" until something sets the static field again. It returns "" when the
     * app can't be resolved.
     */
    public static String GetPendingNotificationAction(long instance) {
        if (GetApp(instance) != null) {
            int action = SPWApplication.pendingNotificationAction;
            SPWApplication.pendingNotificationAction = 0;
            return Integer.toString(action);
        }
        return "";
    }

    /**
     * Same read-and-clear as the notification action, applied to the pending bonus value.
     */
    public static String GetPendingBonusAction(long instance) {
        if (GetApp(instance) != null) {
            int bonus = SPWApplication.pendingBonusAction;
            SPWApplication.pendingBonusAction = 0;
            return Integer.toString(bonus);
        }
        return "";
    }

    /**
     * Returns "1" when the audio manager reports that music is active, and "0" otherwise or when
     * the app can't be resolved.
     */
    public static String IsOtherAudioPlaying(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        return (jniActivity != null
                && ((AudioManager) jniActivity.platformUtils.activity.getSystemService(Context.AUDIO_SERVICE)).isMusicActive())
                ? "1" : "0";
    }

    /**
     * Acquires or releases the activity's wake lock and does nothing when the lock field is null.
     * Checking isHeld first keeps a repeated enable from acquiring twice, and keeps a disable from
     * releasing a lock that isn't held, which Android rejects with an exception.
     */
    public static void SetPreventPhoneFromSleepingEnabled(long instance, boolean disablePhoneSleep) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null && jniActivity.wakeLock != null) {
            boolean alreadyEnabled = jniActivity.wakeLock.isHeld();
            if (disablePhoneSleep) {
                if (!alreadyEnabled) {
                    jniActivity.wakeLock.acquire();
                }
            } else {
                if (alreadyEnabled) {
                    jniActivity.wakeLock.release();
                }
            }
        }
    }

    /**
     * Stores the flag on the activity, where its event reporting reads it later.
     */
    public static void SetFacebookOptout(long instance, boolean allowedToReportToFB) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            jniActivity.facebookReportingAllowed = allowedToReportToFB;
        }
    }

    /**
     * The isExistingUser argument is not used; the call only tells the activity that loading
     * finished.
     */
    public static void AdTrackingSetIsExistingUser(long instance, boolean isExistingUser) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            jniActivity.onLoadingFinished();
        }
    }

    public static void AdTrackingSetIsAmazonBuild(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }

    /**
     * Runs AdvertisingIdTask on a new background thread, so the id lookup doesn't block the
     * caller, and returns before it completes.
     */
    public static void AdTrackingSetIsUsingGoogleAdvertisingID(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            new Thread(new AdvertisingIdTask(jniActivity)).start();
        }
    }

    /**
     * Moves a file by copying it in 1024-byte chunks and then deleting the source. It returns
     * "true" only if the copy finished, "false" on any exception, and "0" when the app can't be
     * resolved. The source is opened first, so a missing source fails before the destination is
     * created or truncated. The delete result is ignored, so "true" can be returned while the
     * source still exists.
     */
    public static String MoveFile(long instance, String sourcePath, String destinationPath) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            boolean moved = false;
            try (InputStream in = new FileInputStream(sourcePath);
                 OutputStream out = new FileOutputStream(destinationPath)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
                new File(sourcePath).delete();
                moved = true;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
            return Boolean.toString(moved);
        }
        return "0";
    }

    /**
     * Returns the URI id stored on the activity until ResetAppOpenUrlId clears it to "", so native
     * code should read first and reset after handling it.
     */
    public static String GetAppOpenUrlId(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        return jniActivity != null ? jniActivity.pendingUri : "";
    }

    public static void ResetAppOpenUrlId(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            jniActivity.pendingUri = "";
        }
    }

    /**
     * Opens a mail composer through a chooser. Subject and body are percent-encoded, and the body
     * is first turned from HTML into plain text, while the address is inserted as given. When no
     * app can handle the request, the exception is only printed.
     */
    public static void SendEmail(long instance, String address, String subject, String body) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            PlatformUtilsControl platformUtils = jniActivity.platformUtils;
            Objects.requireNonNull(platformUtils);
            Uri uri = Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(Html.fromHtml(body).toString()));
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(uri);
            try {
                platformUtils.activity.startActivity(Intent.createChooser(intent, "E-Mail"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isFile returns false for directories and for missing paths, so only an existing regular file
     * yields "true".
     */
    public static String FileExists(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            return Boolean.toString(new File(path).isFile());
        }
        return "0";
    }

    /**
     * File.delete removes only files and empty directories and returns false otherwise; that
     * boolean is passed back as "true" or "false".
     */
    public static String DeleteFile(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            return Boolean.toString(new File(path).delete());
        }
        return "0";
    }

    /**
     * Formats the file's last-modified time as day-month-year with 24-hour time, using the default
     * locale and time zone.
     */
    public static String GetItemModificationTime(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        String modificationTime = "undefined";
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            try {
                File file = new File(path);
                // lastModified returns 0 for a missing file, so a nonexistent path is formatted as
                // the epoch instead of staying "undefined".
                modificationTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(file.lastModified()));
            } catch (Exception e) {
                // stays "undefined"
            }
        }
        return modificationTime;
    }

    /**
     * Creation time is not read on this platform: a resolved app always gets "not available", and
     * an unresolved one gets "undefined".
     */
    public static String GetItemCreationTime(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            return "not available";
        }
        return "undefined";
    }

    /**
     * Reports the usable space in whole mebibytes, truncated by the two integer divisions; for
     * example, 1,610,612,736 bytes gives 1536. getUsableSpace returns 0 for a path that doesn't
     * exist, so such a path yields "0" rather than "undefined".
     */
    public static String GetAvailableDiskSpace(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        String space = "undefined";
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            try {
                space = String.valueOf(new File(path).getUsableSpace() / 1024L / 1024L);
            } catch (Exception e) {
                // stays "undefined"
            }
        }
        return space;
    }

    /**
     * Same mebibyte conversion as GetAvailableDiskSpace, applied to the partition's total size.
     */
    public static String GetTotalDiskSpace(long instance, String path) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        String space = "undefined";
        if (jniActivity != null) {
            Objects.requireNonNull(jniActivity.platformUtils);
            try {
                space = String.valueOf(new File(path).getTotalSpace() / 1024L / 1024L);
            } catch (Exception e) {
                // stays "undefined"
            }
        }
        return space;
    }

    /**
     * Schedules a broadcast to ScheduledNotificationReceiver carrying the title and message. The
     * interval is in seconds and is converted to an absolute wall-clock time in milliseconds; for
     * example, 90.5 becomes 90500 ms after now.
     */
    public static void ScheduleLocalNotification(long instance, String title, String message, double interval) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            PlatformUtilsControl platformUtils = jniActivity.platformUtils;
            Objects.requireNonNull(platformUtils);
            Intent intent = new Intent(platformUtils.activity, PlatformUtilsControl.ScheduledNotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, and setting an alarm with an equal PendingIntent replaces the earlier alarm,
            // so only the latest schedule stays pending.
            PendingIntent broadcast = PendingIntent.getBroadcast(platformUtils.activity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) platformUtils.activity.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, (long) (interval * 1000L) + System.currentTimeMillis(), broadcast);
        }
    }

    /**
     * Cancels the displayed notification with id 0; it does not cancel an alarm set by
     * ScheduleLocalNotification that hasn't fired yet.
     */
    public static void RemoveLocalNotification(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            ((NotificationManager) jniActivity.platformUtils.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        }
    }

    /**
     * Treats the argument as a package name. It launches the installed app or, when the app isn't
     * installed, opens the store page for that id. It returns "false" when there is no launch
     * intent or no activity handles the intent, "true" when the activity starts, and "0" when the
     * app can't be resolved.
     */
    public static String OpenApp(long instance, String uri) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            PlatformUtilsControl platformUtils = jniActivity.platformUtils;
            Intent intent;
            if (platformUtils.isPackageInstalled(uri)) {
                intent = platformUtils.activity.getPackageManager().getLaunchIntentForPackage(uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + uri));
            }
            if (intent == null) {
                return Boolean.toString(false);
            }
            try {
                platformUtils.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                return Boolean.toString(false);
            }
            return Boolean.toString(true);
        }
        return "0";
    }

    /**
     * Returns "true" or "false" from the package check, or "0" when the app can't be resolved.
     */
    public static String DoesAppExist(long instance, String appPackageName) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            return Boolean.toString(jniActivity.platformUtils.isPackageInstalled(appPackageName));
        }
        return "0";
    }

    /**
     * Counts a network that is still connecting as reachable. It returns "1" or "0", or "" when
     * the app can't be resolved.
     */
    public static String NetworkReachable(long instance) {
        Activity app = GetApp(instance);
        if (app != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            return isConnected ? "1" : "0";
        }
        return "";
    }

    /**
     * Sends a revenue event with a fixed token to Adjust, carrying the amount and currency code as
     * given.
     */
    public static void AdTrackingEventFirstDeposit(long instance, float eventValue, String currency) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("6jhe3c");
            adjustEvent.setRevenue(eventValue, currency);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Same revenue tracking as the first-deposit event, with a different fixed token.
     */
    public static void AdTrackingEventAnyPurchase(long instance, float eventValue, String currency) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("blr36u");
            adjustEvent.setRevenue(eventValue, currency);
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static void AdTrackingEventPickNChoosePick(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }

    public static void AdTrackingEventPickNChooseFree(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }


    /**
     * Sends a plain Adjust event with a fixed token and no revenue.
     */
    public static void AdTrackingEventSmallUser(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("r4g585");
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static void AdTrackingEventBigUser(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("7z4yjt");
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static void AdTrackingEventLevel10(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("pzlw5h");
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * The level argument is not used; the call only tells the activity that loading started.
     */
    public static void AdTrackingEventLevel(long instance, String level) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            jniActivity.onLoadingStarted();
        }
    }

    public static void AdTrackingEventLevel2(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("wpzn5x");
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static void AdTrackingEventLevelLastAvailable(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            AdjustEvent adjustEvent = new AdjustEvent("snbqgm");
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static void AdTrackingStartMeasure(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }

    public static void AdTrackingInstall(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }

    public static void AdTrackingUpdate(long instance) {
        // no tracking on this platform; only the app is resolved
        GetApp(instance);
    }

    /**
     * Forwards the event name to the push connector's static instance.
     */
    public static void XtremePushLogEvent(long instance, String eventName) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            PushConnector.instance.trackEvent(eventName);
        }
    }

    /**
     * Throws NullPointerException if the push connector hasn't been initialised. Otherwise it
     * stores the identifier under "user.external_id" in the connection manager's attributes and
     * returns "1".
     */
    public static String SetDeviceIdentifierForXtremePush(long instance, String identifier) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            Objects.requireNonNull(PushConnector.instance);
            ConnectionManager.getInstance().attributes.put("user.external_id", identifier);
            return "1";
        }

        return "0";
    }

    /**
     * The showHUD flag is not used; the event name is passed to the activity's reportMessage.
     */
    public static void FlurryLogEvent(long instance, String eventName, boolean showHUD) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            jniActivity.reportMessage(eventName);
        }
    }

    /**
     * Passes the event name with one parameter-value pair to the activity's logEvent; showHUD is
     * not used.
     */
    public static void FlurryLogEventWithParameters(long instance, String eventName, String parameter, String value, boolean showHUD) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            jniActivity.logEvent(eventName, parameter, value);
        }
    }

    /**
     * Sends the name to the same push connector tracking as XtremePushLogEvent.
     */
    public static void FlurryEndEvent(long instance, String eventName) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            PushConnector.instance.trackEvent(eventName);
        }
    }

    /**
     * Returns the activity's permission request state as a decimal string, or "0" when the app
     * can't be resolved.
     */
    public static String IsBusyAtStartup(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            return Integer.toString(jniActivity.permissionRequestState);
        }

        return "0";
    }

    /**
     * The platform info helpers below return their own strings; an unresolved app gets a fixed
     * fallback value instead.
     */
    public static String GetDeviceIdentifier(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
            return jniActivity.platformInfo.GetDeviceIdentifier();
        }

        return "00000000000000000000000000000000";
    }

    public static String GetBundleVersionString(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
           return jniActivity.platformInfo.GetBundleVersionString();
        }

        return "0";
    }

    public static String GetPlatformVersionString(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
           return jniActivity.platformInfo.GetPlatformVersionString();
        }

        return "0";
    }

    public static String GetBootTimestamp(long instance) {
        SlotsPharaohsWay jniActivity = GetApp(instance);
        if (jniActivity != null) {
           return jniActivity.platformInfo.GetBootTimestamp();
        }

        return "0";
    }

    /**
     * Does nothing on this platform.
     */
    public static void CreateDeviceNotificationToken(long instance){
    }

    /**
     * Returns null, not an empty string, so native callers must handle a null token.
     */
    public static String GetDeviceNotificationToken(long instance){
        return null;
    }

    /**
     * Reads dbData.length before resolving the app, so a null array throws NullPointerException
     * even when the app can't be resolved. Otherwise it echoes the option and the array length,
     * for example "Success: 3 len=16".
     */
    public static String TestMethod1(long instance, int option, byte[] dbData) {
        int nothing = dbData.length;

        SlotsPharaohsWay jniActivity = GetApp(instance);

        if (jniActivity != null) {
            return "Success: " + option + " len=" + dbData.length;
        } else {
            return "Error";
        }
    }
}
