package at.ixrelix.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixrelix.murl.MurlPlatform;

import com.facebook.Session;
import com.ixtevex.spw.SlotsPharaohsWay;

import engine.NativeEngine;
import facebook.FacebookGraph;
import facebook.FacebookPages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Facebook add-on's jobs, each from its JNI entry, against the Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
  ActivityController<SlotsPharaohsWay> controller;
  SlotsPharaohsWay app;
  long handle;

  @Before
  public void setUp() throws Exception {
    NativeEngine.reset();
    FacebookGraph.reset();
    FacebookPages.reset();
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    app = controller.get();
    handle = app.m_murlPlatform.glView.nativeHandle;
    settle();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  /** Waits until the command thread has run every queued command (the plug-in's onResume). */
  void settle() throws InterruptedException {
    MurlPlatform.CommandThread thread = app.m_murlPlatform.commandThread;
    for (int i = 0; i < 500; i++) {
      synchronized (thread) {
        if (thread.commands.isEmpty() && thread.getState() == Thread.State.WAITING)
          break;
      }
      Thread.sleep(10);
    }
    FacebookPages.idle();
  }

  /** The arguments of every reply of that name the engine got, in order. */
  static List<List<Object>> replies(String name) {
    List<List<Object>> found = new ArrayList<>();
    for (NativeEngine.Call call : NativeEngine.calls(name))
      found.add(Arrays.asList(call.args));
    return found;
  }

  @Test
  public void opensSessionWithLoginUi() throws Exception {
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "public_profile", "email" }, true);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of(List.of("")), replies("DoOpenSessionReply"));
    assertTrue(Session.getActiveSession().isOpened());
    assertEquals(List.of("public_profile", "email"), Session.getActiveSession().getPermissions());
    assertEquals(List.of(true), replies("SetSessionOpen").get(replies("SetSessionOpen").size() - 1));
  }
}
