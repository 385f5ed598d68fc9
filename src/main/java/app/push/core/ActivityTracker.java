package app.push.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Tracks started and resumed activities in a singleton instance and notifies
 * registered listeners of lifecycle changes.
 */
public class ActivityTracker {
  /**
   * Created lazily by getInstance, with no locking.
   */
  public static ActivityTracker instance;
  public List<Activity> startedActivities = new ArrayList<>();
  public List<Activity> resumedActivities = new ArrayList<>();
  public List<ActivityListener> listeners = new ArrayList<>();

  public static ActivityTracker getInstance() {
    if (instance == null) instance = new ActivityTracker();
    return instance;
  }

  public void trackStarted(Activity activity) {
    // Listeners hear only the first start, made while the list is still empty; later starts are
    // only recorded.
    if (startedActivities.isEmpty()) {
      try {
        if (listeners != null) {
          // Iterating a copy lets a listener add or remove listeners during its callback.
          for (ActivityListener l: new ArrayList<>(listeners)) {
            if (l != null) l.onActivityStarted2(activity);
          }
        }
      } catch (ConcurrentModificationException ignored) {
        // Ignore and continue
      }
    }
    startedActivities.add(activity);
  }

  /**
   * Listener for activity lifecycle callbacks.
   */
  public interface ActivityListener {
    void onActivityCreated2(Activity activity);
    void onActivityStarted2(Activity activity);
    void onActivityStopped2(Activity activity);
    void onActivityDestroyed2(Activity activity);
  }
}
