/*
 * Tracks app sessions in static state and persists them to sessions_log.txt in the app files
 * directory. The file holds a serialized map from long keys to strings, followed by the current
 * id. startSession marks a session active and schedules an upload of the stored sessions.
 * runSessionTask rewrites the file on a background thread, then acts on a state code: 0 uploads
 * and ends the session, 1 hands stored sessions to StatisticsUploader, 2 saves a new current id
 * and starts a session, -1 clears the upload flag. uploadPending blocks a second upload until it
 * is cleared.
 */
package app.push.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import galroren.core.PushConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SessionManager {

  public static final String logTag = "i";
  public static boolean sessionActive;
  /**
   * Milliseconds since the epoch, set when a session starts.
   */
  public static long sessionStartTime;
  public static int sessionStoreLimit;
  public static WeakReference<Context> contextRef;
  public static boolean uploadPending;

  /**
   * Returns an empty map when there is no context, the file is missing or empty, the first object
   * is null or not a Map, or reading fails. Only the first object is read; the current id written
   * after it is ignored.
   */
  public static SortedMap<Long, String> loadSessionLog(WeakReference<Context> contextRef) {
    SortedMap<Long, String> fileSessions = new TreeMap<>();
    if (contextRef != null && contextRef.get() != null) {
      FileInputStream fileStream = null;
      try {
        Context context = contextRef.get();
        File sessionFile = new File(context.getFilesDir(), "sessions_log.txt");
        if (!sessionFile.exists() || sessionFile.length() == 0) return fileSessions;
        fileStream = new FileInputStream(sessionFile);
        ObjectInputStream elementStream = new ObjectInputStream(fileStream);
        Object obj = elementStream.readObject();
        if (obj == null) {
          fileSessions = new TreeMap<>();
        } else {
          try {
            // A non-Map object, or keys that cannot be compared, raise ClassCastException and give
            // an empty map.
            fileSessions = new TreeMap<>((Map) obj);
          } catch (ClassCastException e) {
            fileSessions = new TreeMap<>();
          }
        }
        elementStream.close();
      } catch (IOException | ClassNotFoundException e) {
        Logger.logException(logTag, e);
      } finally {
        try {
          if (fileStream != null) fileStream.close();
        } catch (IOException e) {
        }
      }
    }
    return fileSessions;
  }

  public static void uploadStoredSessions(WeakReference<Context> contextRef) {
    if (!uploadPending && contextRef.get() != null) {
      SortedMap<Long, String> fileSessions = loadSessionLog(contextRef);
      SortedMap<Long, String> sessions = new TreeMap<>();
      // State 1 writes the empty map to disk, so the loaded sessions live only in the uploader
      // until a failure writes them back.
      runSessionTask(contextRef, sessions, fileSessions, null, 1);
    }
  }

  public static void startSession(Context context) {
    // A second call while a session is active is ignored, keeping the first context and start
    // time.
    if (sessionActive) return;
    contextRef = new WeakReference<>(context);
    sessionActive = true;
    uploadStoredSessions(contextRef);
    sessionStartTime = System.currentTimeMillis();
  }

  public static void runSessionTask(final WeakReference<Context> contextRef, final SortedMap<Long,
      String> sessions,
                                     final Map<Long, String> observableSession,
                                     final String currentId,
                                     final int state) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        if (contextRef == null || contextRef.get() == null) return;
        Logger.logInfo(logTag, "Session-Write : " + sessions.toString());
        try {
          Context context = contextRef.get();
          File storedFile = new File(context.getFilesDir(), "sessions_log.txt");
          // Not append mode: each write replaces the whole file.
          FileOutputStream fileOutputStream = new FileOutputStream(storedFile);
          try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(sessions);
            // The current id is stored after the map.
            objectOutputStream.writeObject(PushPreferences.getCurrentId(contextRef.get
                ()));
            objectOutputStream.close();
          } finally {
            fileOutputStream.close();
          }
        } catch (IOException e) {
          Logger.logException(logTag, e);
        }
        switch (state) {
          case 0: // end session
            // Integer division truncates, e.g. a start at 10000 ms and now 75500 ms logs 65sec.
            Logger.logInfo(logTag, "session duration: " + (System.currentTimeMillis() -
                sessionStartTime) / 1000 + "sec, " +
                "start at: " + (sessionStartTime / 1000));
            if (contextRef == null || contextRef.get() == null) return;
            uploadStoredSessions(contextRef);
            sessionActive = false;
            break;
          case 1: // upload sessions to server, `observableSession` contains stored
            // sessions from disk upon init
            if (observableSession.size() == 0) return;
            uploadPending = true;
            // The uploader runs on the main thread; the flag set above blocks further uploads
            // until it is cleared.
            new Handler(Looper.getMainLooper()).post(
                new StatisticsUploader(contextRef, observableSession)
            );
            break;
          case 2:
            sessionActive = false;
            Context context = contextRef.get();
            SharedPreferences prefs = null;
            // Prefers the PushConnector app context and falls back to the task's context; if
            // neither is usable the id is not saved, but a session still starts.
            WeakReference<Context> weakContext = PushConnector.appContext;
            Context pushContext = null;
            if (weakContext != null) pushContext = weakContext.get();
            if (PushPreferences.isContextUsable(pushContext)) {
              prefs = pushContext.getSharedPreferences("gcmlib_pref",
                  Context.MODE_PRIVATE);
            } else if (PushPreferences.isContextUsable(context)) {
              prefs = context.getSharedPreferences("gcmlib_pref",
                  Context.MODE_PRIVATE);
            }
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("SHARED_CURRENT_ID", currentId);
              editor.apply();
            }

            // sessionActive was cleared above so this call is not ignored.
            startSession(contextRef.get());
            break;
          case -1: // set pending upload flag to false
            uploadPending = false;
            break;
        }
      }
    });
  }

}
