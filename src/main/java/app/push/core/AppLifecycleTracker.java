package app.push.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Tracks created and started activities in a singleton instance and notifies
 * registered listeners of lifecycle changes.
 */
public class AppLifecycleTracker {
  /**
   * Created lazily by getInstance, with no locking.
   */
  public static AppLifecycleTracker instance;
  public List<Activity> startedActivities = new ArrayList<>();
  public List<Activity> createdActivities = new ArrayList<>();
  public List<AppStateListener> listeners = new ArrayList<>();

  public static AppLifecycleTracker getInstance() {
    if (instance == null) instance = new AppLifecycleTracker();
    return instance;
  }

  public void trackCreated(Activity activity) {
    // Listeners hear only the first creation, made while the list is still empty; later ones are
    // only recorded.
    if (createdActivities.isEmpty()) {
      try {
        if (listeners != null) {
          // Iterating a copy lets a listener add or remove listeners during its callback.
          for (AppStateListener stateListener: new ArrayList<>(listeners)) {
            if (stateListener != null) stateListener.onApplicationStart(activity);
          }
        }
      } catch (ConcurrentModificationException ignored) {
        // Ignore and continue
      }
    }
    createdActivities.add(activity);
  }

  /**
   * Listener for activity lifecycle callbacks.
   */
  public interface AppStateListener {
    void onApplicationStart(Activity activity);
    void onApplicationForeground(Activity activity);
    void onApplicationBackground(Activity activity);
    void onApplicationStop(Activity activity);
  }
}
