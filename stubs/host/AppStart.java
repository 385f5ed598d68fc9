package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.ixrelix.murl.MurlGLThread;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import com.ixtevex.spw.SlotsPharaohsWay;

import engine.NativeEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the phone that starts the program (the README's start command): it launches the
 * main Activity, lets the engine run, then pauses, stops and destroys it, printing the program's
 * log and the calls the engine stand-in received. It does the host's part and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    NativeEngine.reset();

    System.out.println("== launch");
    ActivityController<SlotsPharaohsWay> controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    MurlPlatform platform = controller.get().m_murlPlatform;
    MurlGLThread glThread = platform.glView.glThread;
    System.out.println("== store: " + platform.appStore.getClass().getName());
    for (int i = 0; i < 1000 && NativeEngine.calls("EndFrame").size() < 30; i++)
      Thread.sleep(10);
    printCalls(0);

    // the engine's part at its start: it connects to the app store (no Play Store on this host)
    System.out.println("== engine: ConnectToAppStore");
    int seenBefore = NativeEngine.calls().size();
    MurlJniBridge.ConnectToAppStore(platform.glView.nativeHandle);
    shadowOf(Looper.getMainLooper()).idle();
    printCalls(seenBefore);

    System.out.println("== pause, stop, destroy");
    int seen = NativeEngine.calls().size();
    controller.pause().stop().destroy();
    printCalls(seen);
    System.out.println("== command thread alive: " + platform.commandThread.isAlive()
        + ", GL thread alive: " + glThread.isAlive() + ", GL thread state: " + glThread.currentState);
    if (platform.commandThread.isAlive() || glThread.isAlive())
      throw new AssertionError("threads still running");
  }

  /** Prints the engine's calls from the given one on, a run of repeated frame calls as one line. */
  private static void printCalls(int from) {
    List<NativeEngine.Call> calls = NativeEngine.calls();
    int frames = 0;
    for (NativeEngine.Call call : calls.subList(from, calls.size())) {
      boolean frameCall = call.name.startsWith("Is") || call.name.startsWith("GetRequested")
          || call.name.equals("BeginFrame") || call.name.equals("EndFrame");
      if (frameCall) {
        frames += call.name.equals("EndFrame") ? 1 : 0;
        continue;
      }
      if (frames > 0)
        System.out.println("engine: ... " + frames + " frames (BeginFrame, EndFrame, sensor queries)");
      frames = 0;
      System.out.println("engine: " + call);
    }
    if (frames > 0)
      System.out.println("engine: ... " + frames + " frames (BeginFrame, EndFrame, sensor queries)");
  }
}
