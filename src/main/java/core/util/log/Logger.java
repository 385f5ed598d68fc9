package core.util.log;

import android.util.Log;

/**
 * The engine's log: informational lines and warnings under a tag.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
