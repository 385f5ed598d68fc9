package at.ixrelix.murl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtevex.spw.SlotsPharaohsWay;
import com.ixtevex.spw.StartTest;

import engine.NativeEngine;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * One run of the program for a job's test: the main Activity built and resumed, its GL thread
 * running the engine stand-in, and the handle the engine was given. WaitForViewSize's 2 s settle
 * time ends early on an interrupt (as it is written to), so each run starts in milliseconds.
 */
public class EngineRun implements AutoCloseable {
  public final ActivityController<SlotsPharaohsWay> controller;
  public final SlotsPharaohsWay activity;
  public final MurlPlatform platform;
  public final MurlGLView view;
  public final long handle;

  public EngineRun() throws InterruptedException {
    NativeEngine.reset();
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    activity = controller.get();
    platform = activity.m_murlPlatform;
    view = platform.glView;
    handle = view.nativeHandle;
    view.glThread.interrupt();
    StartTest.await("BeginFrame");
  }

  /** Runs what was posted to the UI thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits (up to 10 s) until the condition holds. */
  public static void until(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
      Thread.sleep(10);
    assertTrue(what, condition.getAsBoolean());
  }

  /** The arguments of each call of that name, the handle left out. */
  public static List<List<Object>> args(String name) {
    return NativeEngine.calls(name).stream()
        .map(c -> Arrays.asList(c.args).subList(1, c.args.length)).toList();
  }

  /** Waits for the n-th call of that name and returns its arguments, the handle left out. */
  public static List<Object> await(String name, int n) throws InterruptedException {
    until("engine never got " + name + " #" + n, () -> NativeEngine.calls(name).size() >= n);
    return args(name).get(n - 1);
  }

  @Override
  public void close() {
    if (!activity.isDestroyed())
      controller.pause().stop().destroy();
  }
}
