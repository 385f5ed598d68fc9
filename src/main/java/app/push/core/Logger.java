/*
 * Static logging sink for the library. Each call first tries to append a timestamped line to a
 * file on external storage. The error variants then write to logcat when debugEnabled is set.
 * Finally, if a context is still held and broadcastEnabled is set, the message goes out as a local
 * broadcast. contextRef must be set by the caller before any file or broadcast output can happen.
 */
package app.push.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

/**
 * Logs messages to platform logcat service, broadcasts to internal application receiver
 * for assistive or offline display and optionally writes to external storage if enabled
 * in shared preferences.
 */
public class Logger {
  /**
   * Prepended to logcat tags and to broadcast messages.
   */
  public static String logPrefix = "[GalroRen]-";
  /**
   * Evaluated once at class load; the file is Documents/GalroRenLogsTxt.txt under that directory.
   */
  public static final String logDirectory =
      Environment.getExternalStorageDirectory() + "/Documents/";

  /**
   * Read only by logError, logErrorWithThrowable and logException; logInfo never writes to logcat.
   */
  public static boolean debugEnabled;
  public static boolean broadcastEnabled;

  /**
   * Weak, so logging does not keep a context alive; once it is cleared, file and broadcast output
   * stop.
   */
  public static WeakReference<Context> contextRef;

  /**
   * Returns true only when the line was appended. It returns false when there is no context, when
   * SHARED_FILE_LOGS_ENABLED in gcmlib_pref is off or unreadable, or when an IO error occurs.
   */
  public static boolean writeToFile(String data) {
    try {

      if (contextRef != null && contextRef.get() != null) {
        Context context = contextRef.get();
        boolean enabled = false;
        // An unusable context leaves enabled false, so nothing is written.
        if (PushPreferences.isContextUsable(context)) {
          SharedPreferences sharedPreferences = context.getSharedPreferences("gcmlib_pref",
              Context.MODE_PRIVATE);
          enabled = sharedPreferences.getBoolean("SHARED_FILE_LOGS_ENABLED", false);
        }
        if (enabled) {
          Calendar cal = Calendar.getInstance(Locale.ENGLISH);
          cal.setTimeInMillis(System.currentTimeMillis());
          // kk gives hours 1 to 24, so midnight prints as 24:00:00.
          String date = DateFormat.format("dd-MM-yyyy kk:mm:ss", cal).toString();
          String logData = date + "\t" + data;
          File logDir = new File(logDirectory);
          // The result of mkdir is ignored; if the directory is missing, the file calls below
          // throw and false is returned.
          logDir.mkdir();
          File logFile = new File(logDirectory + "GalroRenLogsTxt.txt");

          if (!logFile.exists()) logFile.createNewFile();

          String newLine = System.getProperty("line.separator");

          // Opened in append mode so earlier lines are kept; the finally closes the stream even
          // when the write fails.
          FileOutputStream stream = new FileOutputStream(logFile, true);
          try {
            stream.write((logData + newLine).getBytes());
          } finally {
            stream.close();
          }
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } catch (FileNotFoundException e) {
      // Errors are swallowed and reported only through the false return.
      e.getMessage();
    } catch (IOException e) {
      e.getMessage();
    }
    return false;
  }

  public static void logError(String tag, String message) {
    writeToFile(tag + " - " + message);
    if (debugEnabled) {
      Log.e(logPrefix + tag, message);
    }

    if (contextRef == null) return;
    Context context = contextRef.get();
    if (context == null) return;
    if (broadcastEnabled) {
      Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").putExtra("extras_message",
          logPrefix + message);
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

  }

  public static void logErrorWithThrowable(String tag, String message, Throwable e) {
    writeToFile(tag + " - " + message);
    if (debugEnabled) {
      Log.e(logPrefix + tag, message, e);
    }

    if (contextRef == null) return;
    Context context = contextRef.get();
    if (context == null) return;
    if (broadcastEnabled) {
      Intent intent = new Intent("ie.nordavex.extremepush.action_event_message")
          .putExtra("extras_message", logPrefix + Log.getStackTraceString(e));
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  public static void logException(String tag, Throwable throwable) {
    writeToFile(tag + " - " + Log.getStackTraceString(throwable));
    if (debugEnabled) {
      Log.e(logPrefix + tag, "Exception: ", throwable);
    }

    if (contextRef == null) return;
    Context context = contextRef.get();
    if (context == null) return;
    if (broadcastEnabled) {
      Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").
          putExtra("extras_message", logPrefix + Log.getStackTraceString(throwable));
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

  }

  /**
   * Goes to the file and broadcast only, regardless of debugEnabled.
   */
  public static void logInfo(String tag, String messageText) {
    writeToFile(tag + " - " + messageText);

    if (contextRef == null) return;
    Context context = contextRef.get();
    if (context == null) return;
    if (broadcastEnabled) {
      Intent intent = new Intent("ie.nordavex.extremepush.action_event_message")
          .putExtra("extras_message", logPrefix + messageText);
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }
}
