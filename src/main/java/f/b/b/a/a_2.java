package f.b.b.a;

import android.content.Context;

/**
 * Shrinker helper: puts one string into a SharedPreferences file.
 */
public class a_2 {
    public static void p(Context context, String file, int mode, String key, String value) {
        context.getSharedPreferences(file, mode).edit().putString(key, value).apply();
    }
}
