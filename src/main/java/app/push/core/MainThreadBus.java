/*
 * Otto event bus on which post always dispatches on the main thread. A post from another thread is
 * wrapped in a runnable on a main-looper handler, which calls post again from the main thread and
 * so reaches the base bus.
 */
package app.push.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Register and unregister log an IllegalArgumentException or NullPointerException instead
 * of throwing it.
 */
public class MainThreadBus extends com.squareup.otto.Bus {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void register(Object object) {
    try {
      super.register(object);
    } catch (IllegalArgumentException | NullPointerException e) {
      Logger.logInfo("EventBus", "Otto register failed");
    }
  }

  @Override
  public void unregister(Object object) {
    try {
      super.unregister(object);
    } catch (IllegalArgumentException | NullPointerException e) {
      Logger.logInfo("EventBus", "Otto unregister failed");
    }
  }

  @Override
  public void post(final Object event) {
    // The recursion ends after one hop, because the runnable runs on the main looper and takes the
    // else branch.
    if (Looper.myLooper() != Looper.getMainLooper()) mainHandler.post(new Runnable() {
      @Override
      public void run() {
        MainThreadBus.this.post(event);
      }
    });
    else {
      super.post(event);
    }
  }
}
