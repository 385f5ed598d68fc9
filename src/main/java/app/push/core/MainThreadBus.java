package app.push.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

/**
 * Register (c) and unregister (e) log an IllegalArgumentException or NullPointerException instead
 * of throwing it.
 */
public class MainThreadBus extends f.e.a.b_2 {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void c(Object object) {
    try {
      super.c(object);
    } catch (IllegalArgumentException | NullPointerException e) {
      Logger.logInfo("EventBus", "Otto register failed");
    }
  }

  @Override
  public void e(Object object) {
    try {
      super.e(object);
    } catch (IllegalArgumentException | NullPointerException e) {
      Logger.logInfo("EventBus", "Otto unregister failed");
    }
  }

  public void postOnMainThread(final Object event) {
    // Off the main thread the event is re-posted to the main looper, so everything below runs
    // there.
    if (Looper.myLooper() != Looper.getMainLooper()) mainHandler.post(new Runnable() {
      @Override
      public void run() {
        MainThreadBus.this.postOnMainThread(event);
      }
    });
    else {
      Objects.requireNonNull(event, "Event to post must not be null.");
      d.a(this);
      boolean dispatched = false;

      // collect the event class and all of its superclasses, cached per event class
      Class eventClass = event.getClass();
      Set dispatchTypes = h_4.get(eventClass);
      if (dispatchTypes == null) {
        LinkedList<Class> parents = new LinkedList<>();
        HashSet<Class> classes = new HashSet<>();
        parents.add(eventClass);
        // Only the superclass chain is walked, so interfaces are not dispatch types. An Integer
        // event yields Integer, Number and Object.
        while (!parents.isEmpty()) {
          Class clazz = parents.remove(0);
          classes.add(clazz);
          Class parent = clazz.getSuperclass();
          if (parent != null) {
            parents.add(parent);
          }
        }
        // If another set was stored first, that one is used and this one dropped.
        dispatchTypes = h_4.putIfAbsent(eventClass, classes);
        if (dispatchTypes == null) {
          dispatchTypes = classes;
        }
      }

      for (Class clazz : (Set<Class>) dispatchTypes) {
        Set<f.e.a.d_2> wrappers = a.get(clazz);
        if (wrappers != null && !wrappers.isEmpty()) {
          dispatched = true;

          for(f.e.a.d_2 wrapper : wrappers) {
            f_4.get().offer(new f.e.a.b_2.c_2(event, wrapper));
          }
        }
      }

      // An unhandled event is posted again once, wrapped; the instanceof check stops a wrapped
      // event from being wrapped again.
      if (!dispatched && !(event instanceof f.e.a.c_2)) {
        postOnMainThread(new f.e.a.c_2(this, event));
      }

      // While the flag is set, a nested post from a handler only enqueues and the outer loop
      // delivers it, keeping queue order.
      if (!g.get()) {
        g.set(true);

        try {
          f.e.a.b_2.c_2 dispatchEvent;
          while((dispatchEvent = f_4.get().poll()) != null) {
            if (dispatchEvent.b.d) {
              this.a(dispatchEvent.a, dispatchEvent.b);
            }
          }
        } finally {
          // Cleared in finally so a throwing handler does not block draining on later posts.
          g.set(false);
        }
      }

    }
  }
}
