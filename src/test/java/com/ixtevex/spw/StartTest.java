/*
 * Builds the game Activity under Robolectric and follows the engine's recorded calls to see the
 * order in which the GL thread starts, pauses, resumes and tears down the engine, and how it takes
 * and gives back the window surface. Each test resets the recorded calls first and then polls for
 * them, since the GL thread runs on its own.
 */
package com.ixtevex.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ixrelix.murl.MurlGLThread;
import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import engine.NativeEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start: the Activity built and taken through its lifecycle, with the GL thread
 * driving the engine stand-in from start to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before
  public void setUp() {
    NativeEngine.reset();
  }

  /** Waits until the engine has received the call, and returns how many it received. */
  public static int await(String name) throws InterruptedException {
    // Polls every 10 ms for up to 1000 rounds, about ten seconds; if the call never came, the
    // assert fails with the call's name.
    for (int i = 0; i < 1000 && NativeEngine.calls(name).isEmpty(); i++)
      Thread.sleep(10);
    assertFalse("engine never got " + name, NativeEngine.calls(name).isEmpty());
    return NativeEngine.calls(name).size();
  }

  /** The engine's lifecycle calls in order, frames and queries left out. */
  private static List<String> lifecycle() {
    List<String> names = new ArrayList<>();
    for (NativeEngine.Call call : NativeEngine.calls()) {
      // Keeps names ending in "Engine", containing "NativePlatform" or equal to "Resize":
      // "StartEngine" and "CreateNativePlatform" stay, while "BeginFrame" and "EndFrame" are
      // dropped.
      if (call.name.endsWith("Engine") || call.name.contains("NativePlatform") || call.name.equals("Resize"))
        names.add(call.name);
    }
    return names;
  }

  @Test
  public void startsRunsTheEngineAndTearsDown() throws Exception {
    ActivityController<SlotsPharaohsWay> controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    SlotsPharaohsWay activity = controller.get();
    MurlPlatform platform = activity.m_murlPlatform;
    MurlGLView view = platform.glView;
    long handle = view.nativeHandle;
    // The view's native handle must be non-zero and must map back to this platform through the
    // bridge until teardown.
    assertTrue(handle != 0);
    assertSame(platform, MurlJniBridge.GetJavaPlatform(handle));
    assertSame(view, activity.createGLView());
    assertNotNull(platform.appStore);

    // By the first frame, all seven start-up calls have been made.
    await("BeginFrame");
    assertTrue(view.isRunning());
    assertEquals(List.of("CreateNativePlatform", "InitNativePlatform", "GetNativePlatformConfig",
        "SetNativePlatformConfig", "CreateEngine", "InitEngine", "StartEngine"), lifecycle());

    controller.pause();
    await("PauseEngine");
    controller.stop();
    await("SuspendEngine");
    controller.restart();
    await("ContinueEngine");
    controller.resume();
    await("ResumeEngine");
    // The count at resume is kept so the later check shows frames still run after the 100 ms wait.
    int frames = await("EndFrame");
    Thread.sleep(100);
    assertTrue(NativeEngine.calls("EndFrame").size() > frames);

    // The threads are taken before destroy because they are checked after the Activity has gone.
    MurlGLThread glThread = view.glThread;
    MurlPlatform.CommandThread commandThread = platform.commandThread;
    controller.pause().stop().destroy();
    assertFalse(commandThread.isAlive());
    assertFalse(glThread.isAlive());
    assertEquals(0, glThread.currentState);
    assertEquals(List.of("PauseEngine", "SuspendEngine", "ContinueEngine", "ResumeEngine",
        "PauseEngine", "SuspendEngine", "StopEngine", "DeInitEngine", "DestroyEngine",
        "DeInitNativePlatform", "DestroyNativePlatform"), lifecycle().subList(7, lifecycle().size()));
    // After teardown the handle no longer maps to any platform.
    assertEquals(null, MurlJniBridge.GetJavaPlatform(handle));
  }

  @Test
  public void windowSurfaceIsTakenSizedAndGivenBack() throws Exception {
    ActivityController<SlotsPharaohsWay> controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    MurlGLView view = controller.get().m_murlPlatform.glView;
    MurlGLThread glThread = view.glThread;
    await("BeginFrame");

    // The serial counter is read before the surface is created, and the GL thread must hold that
    // same value as its surface serial afterwards.
    int serial = MurlGLThread.surfaceSerialCounter;
    view.surfaceCreated(view.surfaceHolder);
    view.surfaceChanged(view.surfaceHolder, 0, 640, 480);
    await("Resize");
    NativeEngine.Call resize = NativeEngine.calls("Resize").get(0);
    // Arguments 1 and 2 of the first Resize are the width and height passed to surfaceChanged.
    assertEquals(List.of(640, 480), List.of(resize.args[1], resize.args[2]));
    synchronized (glThread) {
      assertTrue(glThread.surfaceActive);
      assertEquals(serial, glThread.surfaceSerial);
      assertTrue(glThread.surfaceLocker.locked);
    }

    // losing focus releases the surface, regaining it takes the surface again
    view.onWindowFocusChanged(false);
    // Polls up to 500 rounds of 10 ms for the GL thread to drop the surface.
    for (int i = 0; i < 500 && view.glThread.surfaceActive; i++)
      Thread.sleep(10);
    assertFalse(glThread.surfaceActive);
    view.onWindowFocusChanged(true);
    // A second Resize shows the surface was taken again after focus returned.
    for (int i = 0; i < 500 && NativeEngine.calls("Resize").size() < 2; i++)
      Thread.sleep(10);
    assertTrue(glThread.surfaceActive);

    // destroying the surface waits until the GL thread has let go of it
    view.surfaceDestroyed(view.surfaceHolder);
    // These fields are checked at once with no polling, so surfaceDestroyed must return only after
    // the serial is zeroed and the locker is marked destroyed.
    synchronized (glThread) {
      assertFalse(glThread.surfaceActive);
      assertEquals(0, glThread.surfaceSerial);
      assertTrue(glThread.surfaceLocker.destroyed);
    }
    int frames = NativeEngine.calls("EndFrame").size();
    Thread.sleep(100);
    assertTrue("frames go on offscreen", NativeEngine.calls("EndFrame").size() > frames);
    controller.pause().stop().destroy();
  }
}
