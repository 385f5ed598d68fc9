/*
 * Static accessors over the private SharedPreferences file gcmlib_pref, one key per setting. Every
 * method first passes its context through isContextUsable; when that fails, getters return a
 * hard-coded fallback and setters write nothing. Setters use apply, so the in-memory value changes
 * at once while the disk write happens in the background. Many getters have no setter in this
 * class, and pairs that do, such as setUserId and getUserId or setInboxHtml and getInboxHtml,
 * share literal key strings that must stay identical.
 */
package app.push.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import galroren.core.PushConnector;

/**
 * Holds preference functionality related to different aspects of galroRen service.<br/>
 * The class itself is an implementation of a wrapper over Android's {@link SharedPreferences} class.
 */
public final class PushPreferences {
    public static final String logTag = "o";

    public static Intent launchIntent;

    /**
     * Prefers the explicit SHARED_NOTIFICATION_ACTIVITY class name, treating null or empty as
     * unset, and otherwise returns the main_activity name saved by saveMainActivity, which is null
     * if none was saved.
     */
    @Nullable
    public static String getClickActivity(Context context) {
        if (isContextUsable(context)) {
            String clickActivity = null;
            if (isContextUsable(context)) {
                clickActivity = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_NOTIFICATION_ACTIVITY", null);
            }
            if (!TextUtils.isEmpty(clickActivity)) {
                return clickActivity;
            }

            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("main_activity", null);
        }
        return null;
    }

    public static String getSenderId(Context context) {
        // Reads sender_id with fallback_sender_id as its default, and the empty string below that;
        // a stored empty sender_id is returned as is and does not trigger the fallback.
        return isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("sender_id", isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("fallback_sender_id", "") : "") : "";
    }

    public static String getLastPushId(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("last_push_id", null);
        }
        return null;
    }

    public static float getLocationDistance(Context context) {
        if (isContextUsable(context)) {
            // 500 is both the unset default and the unusable-context fallback.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getFloat("location_distance", 500);
        }
        return 500;
    }

    public static boolean isLogsEnabled(Context context) {
        if (isContextUsable(context)) {
            SharedPreferences prefs = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
            // True when either the admin or the regular logs flag is set.
            return prefs.getBoolean("shared_admin_logs_enabled", false)
                    || prefs.getBoolean("shared_logs_enabled", false);
        }
        return false;
    }

    public static boolean isNotificationDotsEnabled(Context context) {
        if (isContextUsable(context)) {
            // Unset means false, so NotificationChannels builds the no-dots channels until this
            // flag is stored as true.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_NOTIFICATION_DOTS_ENABLED", false);
        }
        return false;
    }

    public static String getNotificationSounds(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_NOTIFICATION_SOUNDS", null);
        }
        return null;
    }

    public static String getOldLocations(Context context) {
        if (isContextUsable(context)) {
            // The whole set of old locations is kept as one string, replaced in full by
            // setOldLocations.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("old_locations", null);
        }
        return null;
    }

    public static boolean isUsingOwnNotificationChannel(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_USING_OWN_NOTIFICATION_CHANNEL", false);
        }
        return false;
    }

    public static Set getPublicKeys(Context context) {
        if (isContextUsable(context)) {
            // Returns an empty HashSet when the key is missing and null when the context is
            // unusable; the set comes from getStringSet and must not be modified by callers.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getStringSet("SHARED_PUBLIC_KEYS", new HashSet<String>());
        }
        return null;
    }

    public static String getDeliveryReceiptsCustom(Context context) {
        try {
            // The catch turns any failed read, such as a ClassCastException when the key holds a
            // non-string value, into the empty string.
            return isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM", "") : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPushPrivate(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_PUSH_PRIVATE", null);
        }
        return null;
    }

    public static String getPushPublic(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_PUSH_PUBLIC", null);
        }
        return null;
    }

    public static String getRegistrationIid(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("registration_iid", "");
        }
        return "";
    }

    public static String getServerDeviceId(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("server_device_id", "");
        }
        return "";
    }

    public static String getServerUrl(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("server_url", "");
        }
        return "";
    }

    public static String getUserId(Context context) {
        // Prefers the context from PushConnector.appContext when it is usable and falls back to
        // the passed one; both open the same gcmlib_pref name, so the choice only matters when one
        // of them is null or unusable.
        Context actualContext = PushConnector.appContext != null ? PushConnector.appContext.get() : null;
        SharedPreferences prefs = isContextUsable(actualContext) ?
                actualContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE) :
                isContextUsable(context) ?
                        context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE) : null;

        // Empty string when neither context is usable or the id was never stored.
        return prefs != null ? prefs.getString("SHARED_USER_ID", "") : "";
    }

    public static void setUserId(String userId, Context context) {
        if (isContextUsable(context)) {
            // Passing null removes the key, so getUserId then returns the empty string.
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_USER_ID", userId).apply();
        }
    }

    /**
     * The user id the server last accepted in a device update (saved by DeviceUpdateHandler).
     */
    public static String getRegisteredUserId(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_SAVED_USER_ID", "");
        }
        return "";
    }

    public static boolean isShowForegroundNotifications(Context context) {
        if (isContextUsable(context)) {
            // Unset means true but an unusable context gives false, so the two defaults differ.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_SHOW_FOREGROUND_NOTIFICATIONS", true);
        }
        return false;
    }

    public static boolean isStartForegroundSessionEnabled(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_START_FOREGROUND_SESSION_ENABLED", false);
        }
        return false;
    }

    public static String getSubscriptionStatus(Context context) {
        if (isContextUsable(context)) {
            // The string 1 is both the unset default and the fallback.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_SUBSCRIPTION_STATUS", "1");
        }
        return "1";
    }

    public static String getWearNotificationBackground(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_WEAR_NOTIFICATION_BACKGROUND", null);
        }
        return null;
    }

    /**
     * Stores an information about current Activity state on {@link SharedPreferences} storage
     *
     * @param value Activity state
     */
    public static void setActivityState(boolean value, Context context) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("activity_state", value).apply();
        }
    }

    /**
     * Stores an enabled status of the iBeacons technology if boolean was set to true, and disabled if false.
     *
     * @param value Beacon enabled status
     */
    public static void setBeaconEnabled(Context context, boolean value) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("beacon_enabled", value).apply();
        }
    }


    public static void setFallbackLocations(String value, Context context) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_FALLBACK_LOCATIONS", value).apply();
        }
    }

    /**
     * Geo enabled preference
     *
     * @param value is responsible for Geo enabling/disabling, which then stores on the Android's SharedPreference Class using specified 'value'
     */
    public static void setGeoEnabled(Context context, boolean value) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("geo_enabled", value).apply();
        }
    }

    /**
     * Stores the device's country code (under a key named for the latitude)
     *
     * @param value device country code
     */
    public static void setDeviceCountry(String value, Context context) {
        if (isContextUsable(context)) {
            // The key contains spaces. getDeviceCountry reads the same literal, so both
            // must change together.
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("current device latitude", value).apply();
        }
    }

    /**
     * Probes the context by opening gcmlib_pref and calling toString on the result; a null context
     * or any exception counts as unusable and is logged under logTag. Every accessor calls this
     * first, once or more per access.
     */
    public static boolean isContextUsable(Context context) {
        if (context == null) {
            Logger.logInfo(logTag, "Check Context context null");
            return false;
        }
        try {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).toString();
        } catch (Exception e) {
            Logger.logInfo(logTag, e.getMessage());
            return false;
        }
        return true;
    }

    public static void setIbeaconUuids(TreeSet<String> value, Context context) {
        if (isContextUsable(context)) {
            SharedPreferences.Editor preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            // Stored as an unordered string set; getIbeaconUuids rebuilds the ordering on each
            // read.
            preferences.putStringSet("ibeacon_uuids", value);
            preferences.apply();
        }
    }

    /**
     * Returns activity state value, which might be either <code>true</code> or <code>false</code>.
     */
    public static boolean getActivityState(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("activity_state", false);
        }
        return false;
    }

    public static void setInboxBadge(String value, Context context) {
        if (isContextUsable(context)) {
            SharedPreferences.Editor preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            try {
                // A non-numeric or null value leaves the stored badge unchanged: the failure is
                // logged and apply commits an empty edit. Example: 5 stores 5, while abc keeps the
                // old count.
                preferences.putInt("SHARED_INBOX_BADGE", Integer.parseInt(value));
            } catch (NumberFormatException e) {
                Logger.logInfo(logTag, "Failed to parse inbox badge");
            }
            preferences.apply();
        }
    }

    public static String getServerAppKey(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("server_app_key", "");
        }
        return "";
    }

    /**
     * Stores an inbox variable on the storage
     * including 'html' and last updated time
     *
     * @param html    html value
     * @param context Application context
     */
    public static void setInboxHtml(String html, Context context) {
        if (isContextUsable(context)) {
            SharedPreferences.Editor shPref = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            shPref.putString("SHARED_INBOX_HTML", html);
            // Stored in whole seconds: 1700000000123 milliseconds becomes 1700000000. Both keys
            // share one editor, so one apply publishes the html and its timestamp together.
            shPref.putLong("SHARED_INBOX_LAST_UPDATED", System.currentTimeMillis() / 1000);
            shPref.apply();
        }
    }

    public static boolean isAttributionsEnabled(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_ATTRIBUTIONS_ENABLED", false);
        }
        return false;
    }

    public static void setLocation(Location location, Context context) {
        if (isContextUsable(context)) {
            SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            // location must be non-null; each coordinate is narrowed to float, keeping about seven
            // significant digits.
            sharedPreferences.putFloat("shared_location_latitude", (float) location.getLatitude());
            sharedPreferences.putFloat("shared_location_longitude", (float) location.getLongitude());
            sharedPreferences.apply();
        }
    }

    public static int getInboxBadgeBackground(Context context) {
        if (isContextUsable(context)) {
            // -1 both when unset and when the context is unusable, so callers cannot tell the two
            // apart.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_INBOX_BADGE_BACKGROUND", -1);
        }
        return -1;
    }

    public static void saveMainActivity(Context context) {
        // Only activities are recorded, and InboxActivity and OnclickPushActivity are skipped;
        // both tests compare exact classes, so subclasses of either are still saved.
        if (isContextUsable(context) && context instanceof Activity && !((Activity) context).getClass().getName().equals(InboxActivity.class.getName())) {


            if (context.getClass() == OnclickPushActivity.class)
                return;
            SharedPreferences prefs = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Overwrites the previous name, so the last qualifying activity passed in becomes the
            // fallback that getClickActivity returns.
            edit.putString("main_activity", context.getClass().getName());
            edit.apply();
        }
    }

    public static int getInboxBadgeForeground(Context context) {
        if (isContextUsable(context)) {
            // Same -1 default and fallback as the badge background.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_INBOX_BADGE_FOREGROUND", -1);
        }
        return -1;
    }

    public static void setNotificationChannelName(String value, Context context) {
        if (isContextUsable(context)) {
            // createChannels reads this key, so the name applies the next time it runs.
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_NOTIFICATION_CHANNEL_NAME", value).apply();
        }
    }

    public static float getBeaconScanTime(Context context) {
        if (isContextUsable(context)) {
            // 2.1f is both the unset default and the unusable-context fallback.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getFloat("SHARED_BEACON_SCAN_TIME", 2.1f);
        }
        return 2.1f;
    }

    public static void setOldLocations(Context context, String locations) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("old_locations", locations).apply();
        }
    }
    public static boolean isBeaconEnabled(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("beacon_enabled", false);
        }
        return false;
    }

    public static void setPromptTurnLocation(Context context, boolean established) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("prompt_turn_location", established).apply();
        }
    }

    public static String getCurrentId(Context context) {
        // Context selection works as in getUserId: the PushConnector context first, then the
        // passed one.
        Context actualContext = PushConnector.appContext != null ? PushConnector.appContext.get() : null;

        SharedPreferences prefs = isContextUsable(actualContext) ? actualContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE) :
                isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE) : null;

        // Empty string when no context is usable or the id was never stored.
        return prefs != null ? prefs.getString("SHARED_CURRENT_ID", "") : "";
    }

    public static void setRegistrationIid(String mRegistrationIid, Context context) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("registration_iid", mRegistrationIid).apply();
        }
    }

    public static boolean isDefaultBeaconXmpp(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_DEFAULT_BEACON_XMPP", false);
        }
        return false;
    }

    /**
     * Registers Server Device Id
     *
     * @param context        Application context
     * @param serverDeviceId particular server Device Id
     */
    public static void setServerDeviceId(Context context, String serverDeviceId) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("server_device_id", serverDeviceId).apply();
        }
    }

    public static boolean isDefaultGeoXmpp(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_DEFAULT_GEO_XMPP", false);
        }
        return false;
    }

    public static void setServerUrl(String serverUrl, Context context) {
        if (isContextUsable(context)) {
            context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl).apply();
        }
    }

    public static String getPropertyDeviceKey(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_PROPERTY_DEVICE_KEY", "");
        }
        return "";
    }

    public static boolean isEncryptedMessagesEnabled(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_ENCRYPTED_MESSAGES_ENABLED", false);
        }
        return false;
    }

    public static String getFallbackLocations(Context context) {
        if (isContextUsable(context)) {
            // Null when unset, matching what setFallbackLocations last stored.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_FALLBACK_LOCATIONS", null);
        }
        return null;
    }

    public static boolean isGcmEnabled(Context context) {
        if (isContextUsable(context)) {
            // True when unset and also when the context is unusable.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("gcm_enabled", true);
        }
        return true;
    }

    public static boolean isGeoEnabled(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("geo_enabled", false);
        }
        return false;
    }

    /**
     * Returns the device's country code
     *
     * @return current country field on the {@link SharedPreferences} storage
     */
    public static String getDeviceCountry(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("current device latitude", "");
        }
        return "";
    }

    public static TreeSet<String> getIbeaconUuids(Context context) {
        if (isContextUsable(context)) {
            SharedPreferences preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);

            // getStringSet returns an unordered set, so its contents are copied into a new TreeSet
            // sorted by the default locale's Collator; strings the collator treats as equal are
            // kept once, and the copy leaves the preference-owned set untouched.
            TreeSet<String> treeSet = new TreeSet<>(Collator.getInstance());
            treeSet.addAll(preferences.getStringSet("ibeacon_uuids", new TreeSet<String>(Collator.getInstance())));
            return treeSet;
        }
        // An unusable context gives an empty set with the same ordering, never null.
        return new TreeSet<>(Collator.getInstance());
    }


    public static String getIcon(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_ICON", null);
        }
        return null;
    }

    public static boolean isImmediatePushProcessing(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_IMMEDIATE_PUSH_PROCESSING", false);
        }
        return false;
    }

    public static boolean isInappEnabled(Context context) {
        if (isContextUsable(context)) {
            // True when unset and also when the context is unusable.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("inapp_enabled", true);
        }
        return true;
    }

    public static int getInboxBadge(Context context) {
        if (isContextUsable(context)) {
            // 0 both when unset and when the context is unusable.
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_INBOX_BADGE", 0);
        }
        return 0;
    }

    public static boolean isInboxEnabled(Context context) {
        if (isContextUsable(context)) {
            SharedPreferences preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
            return preferences.getBoolean("SHARED_INBOX_ENABLED", false);
        }
        return false;
    }

    public static String getInboxHtml(Context context) {
        if (isContextUsable(context)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
            // Empty string when no inbox html was stored.
            return sharedPreferences.getString("SHARED_INBOX_HTML", "");
        }
        return "";
    }

    public static String getInboxIcon(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("SHARED_INBOX_ICON", null);
        }
        return null;
    }

    public static String getLastNotificationPushId(Context context) {
        if (isContextUsable(context)) {
            return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString("last_notification_push_id", null);
        }
        return null;
    }
}
