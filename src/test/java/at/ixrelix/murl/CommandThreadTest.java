/*
 * Checks how MurlPlatform.CommandThread.post merges a new command with those already queued. The
 * test posts and reads the queue while holding the thread's monitor, so the run loop cannot take
 * anything in between. It also checks MurlJniBridge's argument list and its two-way map between a
 * platform and its native handle.
 */
package at.ixrelix.murl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The command queue's rules (MurlPlatform.CommandThread.post), read while the run loop is held
 * off by the queue's monitor, and the JNI bridge's handle registry.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandThreadTest {
  private MurlPlatform platform;
  private MurlPlatform.CommandThread thread;

  @Before
  public void setUp() {
    // A new MurlPlatform brings a running command thread, which tearDown ends.
    platform = new MurlPlatform();
    thread = platform.commandThread;
  }

  @After
  public void tearDown() throws InterruptedException {
    // Posting 11 on an emptied queue ends the run loop, so join returns and no thread outlives the
    // test.
    synchronized (thread) {
      thread.commands.clear();
      thread.post(11);
    }
    thread.join(5000);
  }

  /** Posts the codes (pairs of code and first argument) and returns the queue as code/arg1. */
  private List<String> post(int... codesAndArgs) {
    // The queue is cleared before and after, so only these posts are seen and none of them reaches
    // the running loop.
    synchronized (thread) {
      thread.commands.clear();
      for (int i = 0; i < codesAndArgs.length; i += 2)
        thread.post(codesAndArgs[i], codesAndArgs[i + 1], 0);
      List<String> queue = new ArrayList<>();
      for (MurlPlatform.CommandThread.Command c : thread.commands)
        queue.add(c.command + "/" + c.arg1);
      thread.commands.clear();
      return queue;
    }
  }

  @Test
  public void startAndStopCancelEachOther() {
    // Either order of 3 and 4 leaves nothing, while two 4s both stay.
    assertEquals(List.of(), post(4, 0, 3, 0));
    assertEquals(List.of(), post(3, 0, 4, 0));
    assertEquals(List.of("4/0", "4/0"), post(4, 0, 4, 0));
  }

  @Test
  public void pauseAndResumeCancelEachOther() {
    assertEquals(List.of(), post(6, 0, 5, 0));
    assertEquals(List.of(), post(5, 0, 6, 0));
    // only the newest entry is looked at
    assertEquals(List.of("6/0", "4/0", "5/0"), post(6, 0, 4, 0, 5, 0));
  }

  @Test
  public void restartIsCarriedByTheNextStart() {
    // Trace: the 2 is dropped, the first following 3 carries arg1 1, and the second 3 keeps 0.
    assertEquals(List.of("3/1", "3/0"), post(2, 0, 3, 0, 3, 0));
    assertFalse(thread.resumePending);
  }

  @Test
  public void surfaceDestroyDropsQueuedResizesAndFocusGainAndCancelsCreate() {
    // Of 9, 10/1, 10/0, 9, 8, only 10/0 and 8 are left.
    assertEquals(List.of("10/0", "8/0"), post(9, 0, 10, 1, 10, 0, 9, 0, 8, 0));
    // 6, 7, 9, 8 leaves only 6.
    assertEquals(List.of("6/0"), post(6, 0, 7, 0, 9, 0, 8, 0));
  }

  @Test
  public void destroyEndsTheLoopAndDropsWhatFollows() throws InterruptedException {
    synchronized (thread) {
      thread.post(11);
      // Posted after 11, this 3 is never run, and the loop still ends.
      thread.post(3);
    }
    thread.join(5000);
    assertFalse(thread.isAlive());
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownCodeIsRefused() {
    synchronized (thread) {
      // 12 lies outside the codes post accepts.
      thread.post(12);
    }
  }

  @Test
  public void bridgeArgvAndHandleRegistry() {
    // The class path is put in front of the given arguments; null gives that entry alone.
    assertArrayEquals(new String[] {"at/ixrelix/murl/MurlJniBridge", "-a", "b"},
        new MurlJniBridge(new String[] {"-a", "b"}).args);
    assertArrayEquals(new String[] {"at/ixrelix/murl/MurlJniBridge"}, new MurlJniBridge(null).args);

    MurlJniBridge bridge = new MurlJniBridge(null);
    // Init registers the platform under a nonzero handle that can be looked up both ways; DeInit
    // removes the entry and resets the handle to 0.
    assertTrue(bridge.Init(platform));
    long handle = bridge.GetNativePlatform();
    assertTrue(handle != 0);
    assertEquals(platform, MurlJniBridge.GetJavaPlatform(handle));
    assertEquals(handle, MurlJniBridge.GetNativePlatform(platform));
    bridge.DeInit();
    assertNull(MurlJniBridge.GetJavaPlatform(handle));
    assertEquals(0, bridge.GetNativePlatform());
  }
}
