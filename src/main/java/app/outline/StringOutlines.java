package app.outline;

import android.content.Context;

import app.push.core.PushPreferences;

/**
 * Shrinker helper: an endpoint URL is the stored server URL followed by the path.
 */
public class StringOutlines {
    public static String appendServerUrl(Context context, StringBuilder builder, String path) {
        return builder.append(PushPreferences.getServerUrl(context)).append(path).toString();
    }
}
