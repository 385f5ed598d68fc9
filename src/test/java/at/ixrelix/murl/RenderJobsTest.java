/*
 * Checks the drawing jobs the engine calls through MurlJniBridge: the shared system-font bitmap
 * and its text layout, the loader thread's EGL context, and how surface and activity lifecycle
 * events turn into engine calls and plug-in callbacks. Each test starts its own EngineRun and
 * closes it afterwards, and engine calls are read back by name from what NativeEngine recorded.
 */
package at.ixrelix.murl;

import static at.ixrelix.murl.EngineRun.await;
import static at.ixrelix.murl.EngineRun.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import app.murl.ActivityLifecycle;

import engine.NativeEngine;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The engine's drawing side: font canvas, loader context, window surface and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class RenderJobsTest {
  private EngineRun run;
  private long h;

  @Before
  public void start() throws InterruptedException {
    run = new EngineRun();
    h = run.handle;
  }

  @After
  public void stop() { run.close(); }

  @Test
  public void fontCanvasMeasuresAndDrawsTextInTheSetColours() {
    int id = MurlJniBridge.CreateSystemFontCanvas(h, 256, 64);
    Bitmap first = (Bitmap) MurlJniBridge.GetSystemFontBitmap(h);
    // All font canvases share one bitmap: a second canvas of 128x128 replaces it with a new bitmap
    // sized to the largest width and height asked for so far, 256x128.
    assertEquals(List.of(256, 64), List.of(first.getWidth(), first.getHeight()));
    int other = MurlJniBridge.CreateSystemFontCanvas(h, 128, 128);
    Bitmap grown = (Bitmap) MurlJniBridge.GetSystemFontBitmap(h);
    assertNotSame(first, grown);
    assertEquals(List.of(256, 128), List.of(grown.getWidth(), grown.getHeight()));
    MurlJniBridge.DestroySystemFontCanvas(h, other);

    MurlJniBridge.SetSystemFontCanvasStyle(h, id, "sans-serif", 700f, 20f);
    MurlJniBridge.SetSystemFontCanvasMetrics(h, id, 16f, 4f, 2f);
    MurlJniBridge.SetSystemFontCanvasSize(h, id, 240.5f, 60.9f);
    MurlJniBridge.SetSystemFontCanvasAlignment(h, id, 0, 0);
    // the engine's colours are red and blue swapped against Android's: 0xFF0000FF is red here
    MurlJniBridge.SetSystemFontCanvasColors(h, id, 0xFF0000FF, 0xFF00FF00);
    MurlJniBridge.SetSystemFontCanvasPosition(h, id, 5.7f, 6f);
    float[] size = MurlJniBridge.QuerySystemFontCanvasTextSize(h, id, "Hi\nthere", 1);
    // Two lines at the metrics 16, 4 and 2 measure 2 * (16 + 4) + 2 = 42 high; the width is that
    // of the wider line, there, within one pixel.
    assertEquals(2 * (16 + 4) + 2, size[1], 0f);
    assertEquals(run.platform.fontCanvas.paint.measureText("there"), size[0], 1f);

    // Each line is drawn by its own drawText call, so the two-line text leaves two history events,
    // and index 1 is the second line.
    MurlJniBridge.RenderSystemFontCanvasText(h, id, "Hi\nthere", 0, 1);
    ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf(run.platform.fontCanvas.canvas);
    assertEquals(2, canvas.getTextHistoryCount());
    ShadowCanvas.TextHistoryEvent line = canvas.getDrawnTextEvent(1);
    assertEquals("there", line.text);
    // The 5.7 x position lands at 5, and the second line is drawn at y = 6 + 16 + 20 + 2 = 44.
    assertEquals(List.of(5f, 6f + 16 + 20 + 2), List.of(line.x, line.y));
    assertEquals(Color.RED, line.paint.getColor());
    assertEquals(20f, line.paint.getTextSize(), 0f);
  }

  @Test
  public void loaderContextIsMadeCurrentAndReleased() throws InterruptedException {
    EGLContext[] seen = new EGLContext[2];
    // EGL's current context is per thread, so the loader context is activated, read and released
    // on a thread of its own; it must be the GL thread's own context object, and none is current
    // after deactivation.
    Thread loader = new Thread(() -> {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      MurlJniBridge.ActivateLoaderVideoContext(h);
      seen[0] = egl.eglGetCurrentContext();
      MurlJniBridge.DeactivateLoaderVideoContext(h);
      seen[1] = egl.eglGetCurrentContext();
    });
    loader.start();
    loader.join();
    assertSame(run.view.glThread.eglContext, seen[0]);
    assertSame(EGL10.EGL_NO_CONTEXT, seen[1]);
  }

  /** Records the lifecycle calls a plug-in gets. */
  private static class Listener implements ActivityLifecycle {
    final List<String> calls = new ArrayList<>();
    public void onStart() { calls.add("start"); }
    public void onStop() { calls.add("stop"); }
    public void onSaveState(Bundle state) { calls.add("save"); }
    public void onDestroy() { calls.add("destroy"); }
    public void onRestart() { calls.add("restart"); }
    public void onCreate(Bundle state) { calls.add("create"); }
    public void onActivityResult(int request, int result, Intent data) { calls.add("result"); }
    public void onPause() { calls.add("pause"); }
    public void onResume() { calls.add("resume"); }
  }

  /**
   * Keeps only the engine lifecycle calls, names ending in Engine, plus Resize, in the order
   * NativeEngine recorded them.
   */
  private static List<String> engine() {
    return NativeEngine.calls().stream().map(c -> c.name)
        .filter(n -> n.endsWith("Engine") || n.equals("Resize")).toList();
  }

  @Test
  public void lifecycleAndWindowSurfaceReachEngineAndListeners() throws InterruptedException {
    Listener listener = new Listener();
    run.platform.lifecycleListeners.put("test", listener);
    MurlGLThread gl = run.view.glThread;

    // Surface creation and a 320x480 change reach the engine as one Resize with those sizes; once
    // the surface is destroyed, the GL thread makes its offscreen surface the current EGL surface
    // again.
    run.view.surfaceCreated(run.view.surfaceHolder);
    run.view.surfaceChanged(run.view.surfaceHolder, 1, 320, 480);
    assertEquals(List.of(320, 480), await("Resize", 1));
    until("on the window surface", () -> gl.surfaceActive);
    run.view.surfaceDestroyed(run.view.surfaceHolder);
    assertFalse(gl.surfaceActive);
    assertSame(gl.offscreenSurface, gl.eglSurface);

    // Pause gives PauseEngine and stop gives SuspendEngine; each await holds the test until that
    // call is seen, so the next lifecycle step starts only after it.
    run.controller.pause();
    await("PauseEngine", 1);
    run.controller.stop();
    await("SuspendEngine", 1);
    // Restart maps to ContinueEngine and resume to ResumeEngine; the test polls until the listener
    // has seen resume before taking the activity down.
    run.controller.restart().resume();
    await("ResumeEngine", 1);
    until("listeners resumed", () -> listener.calls.contains("resume"));
    run.controller.pause().stop().destroy();
    assertEquals(List.of("pause", "stop", "restart", "start", "resume", "pause", "stop", "destroy"), listener.calls);
    // Teardown ends with StopEngine, DeInitEngine and DestroyEngine, matching CreateEngine,
    // InitEngine and StartEngine from startup.
    assertEquals(List.of("CreateEngine", "InitEngine", "StartEngine", "Resize", "PauseEngine", "SuspendEngine",
        "ContinueEngine", "ResumeEngine", "PauseEngine", "SuspendEngine", "StopEngine", "DeInitEngine",
        "DestroyEngine"), engine());
  }
}
