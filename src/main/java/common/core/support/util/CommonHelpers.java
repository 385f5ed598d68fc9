/*
 * Holds one lazily made event bus for the push SDK and builds the map of device fields to send in
 * a device update. Each field's current value is compared with the copy saved under its
 * SHARED_SAVED_* key in the "gcmlib_pref" preferences, and only differing, non-empty values go in
 * the map. saveReferrer and saveCarrierName write into those same preferences.
 */
package common.core.support.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.push.connection.ConnectionManager;
import app.push.core.MainThreadBus;
import app.push.core.PushPreferences;

/**
 * The SDK's event bus, and the device fields that changed since the last device update the
 * server accepted (DeviceUpdateHandler saves each one it sends under SHARED_SAVED_*).
 */
public class CommonHelpers {
    public static final String LIB_VERSION = "galroren-android";
    public static MainThreadBus eventBus;

    /**
     * Made on first use, so every caller after that shares the same bus.
     */
    public static MainThreadBus getEventBus() {
        if (eventBus == null) eventBus = new MainThreadBus();
        return eventBus;
    }

    public static void saveReferrer(Context context, String referrer) {
        context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_REFERRER", referrer).apply();
    }

    public static void saveCarrierName(Context context, String carrierName) {
        context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_CARRIER_NAME", carrierName).apply();
    }

    /**
     * Returns an empty map when PushPreferences says the context cannot be used, so the caller has
     * nothing to send; otherwise each of the sixteen fields is checked through putIfChanged.
     */
    public static Map<String, String> getChangedDeviceFields(Context context) {
        Map<String, String> fields = new HashMap<>();
        if (!PushPreferences.isContextUsable(context)) return fields;
        String versionName = "";
        try {
            // If the package info lookup fails, versionName stays "", which putIfChanged treats as
            // empty, so bundle_version is left out.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // no version name is sent
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        putIfChanged(context, fields, "xp_device_id", PushPreferences.getServerDeviceId(context), "SHARED_SAVED_DEVICE_ID");
        putIfChanged(context, fields, "token", PushPreferences.getRegistrationIid(context), "SHARED_SAVED_TOKEN");
        putIfChanged(context, fields, "name", Build.MODEL, "SHARED_SAVED_ANDROID_NAME");
        putIfChanged(context, fields, "device_os", Build.VERSION.RELEASE, "SHARED_SAVED_DEVICE_OS");
        putIfChanged(context, fields, "device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "SHARED_SAVED_ANDROID_ID");
        putIfChanged(context, fields, "country", PushPreferences.getDeviceCountry(context), "SHARED_SAVED_GEOCODE");
        putIfChanged(context, fields, "push_keys", PushPreferences.getPushPublic(context), "SHARED_SAVED_RSA_PUBLIC_KEY");
        putIfChanged(context, fields, "push_sender_id", PushPreferences.getSenderId(context), "SHARED_SAVED_SENDER_ID");
        putIfChanged(context, fields, "subscription", PushPreferences.getSubscriptionStatus(context), "SHARED_SAVED_SUBSCRIPTION_STATUS");
        putIfChanged(context, fields, "external_id", ConnectionManager.getInstance().attributes.get("user.external_id"), "SHARED_SAVED_EXTERNAL_ID");
        putIfChanged(context, fields, "user_id", PushPreferences.getUserId(context), "SHARED_SAVED_USER_ID");
        // Without a telephony service the value is null and the field is skipped rather than sent.
        putIfChanged(context, fields, "carrier_name", telephony == null ? null : telephony.getNetworkOperatorName(), "SHARED_SAVED_CARRIER_NAME");
        putIfChanged(context, fields, "timezone", TimeZone.getDefault().getID(), "SHARED_SAVED_TIME_ZONE");
        putIfChanged(context, fields, "language", Locale.getDefault().getLanguage(), "SHARED_SAVED_LANGUAGE");
        putIfChanged(context, fields, "bundle_version", versionName, "SHARED_SAVED_VERSION_NAME");
        // The constant is sent whenever the saved library name differs from it, as on the first
        // update when nothing is saved yet.
        putIfChanged(context, fields, "lib_version", LIB_VERSION, "SHARED_SAVED_LIBRARY_NAME");
        return fields;
    }

    /**
     * Null and empty values are never put, and a value equal to the saved one is left out.
     * Example: saved language "en" and current "de" puts language=de, while both being "de" adds
     * nothing. A missing saved key reads as null, which no non-empty value equals, so that value
     * is put.
     */
    static void putIfChanged(Context context, Map<String, String> fields, String key, String value, String savedKey) {
        if (!TextUtils.isEmpty(value) && !value.equals(context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString(savedKey, null))) {
            fields.put(key, value);
        }
    }
}
