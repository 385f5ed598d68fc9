/*
 * Runs the native engine's whole life on one thread: platform setup, EGL setup, engine creation
 * and start, a frame loop, then teardown in reverse order. Other threads only change fields under
 * this object's monitor and call notifyAll; each loop pass re-reads those fields under the
 * monitor, applies surface, pause and stop changes, and then either draws one frame outside the
 * monitor or waits. A frame needs a current EGL surface, either a 1x1 pbuffer or the window
 * surface tied to a serial. Shutdown starts when requestedState becomes 0 and ends with a
 * handshake on currentState and running.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import app.murl.MurlInputConnection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

//=========================================================
// MURL GL THREAD (Android)
//=========================================================

/**
 * The render thread: owns the EGL context and drives the native engine. The command thread
 * changes its state under this object's monitor and notifies; the loop reacts to the change.
 * The engine starts on an offscreen surface, moves to the window surface once it is created and
 * sized, and falls back to the offscreen one when the window surface is released or destroyed.
 */
public class MurlGLThread extends Thread
{
  /**
   * Held while the window surface is in use, so that surfaceDestroyed waits for its release.
   */
  public class SurfaceLocker
  {
    /**
     * locked is set while a window surface is current and cleared with a notify when it is let go;
     * this class resets destroyed to false only when a new window surface is taken.
     */
    public boolean locked = false;
    public boolean destroyed = false;
  }

  // surface serials start above 0; 0 means no surface
  public static int surfaceSerialCounter = 1;

  /**
   * Both start as the same view; updateKeyboard works on inputView only, so reassigning it moves
   * the keyboard target.
   */
  public MurlGLView view;
  public MurlGLView inputView;
  public MurlPlatform platform;
  public MurlConfiguration configuration;

  // shutdown handshake: requestedState 0 asks for exit, currentState 0 reports it done
  public int requestedState = 1;
  /**
   * Becomes 1 once the thread commits to starting the engine and returns to 0 after teardown.
   */
  public int currentState = 0;
  /**
   * After teardown the thread stays parked in its final wait until running becomes false or it is
   * interrupted.
   */
  public boolean running = true;

  // stop handshake with the command thread
  public boolean ready = false;
  /**
   * The loop suspends the engine when a stop is requested and sets stopped; it continues the
   * engine only when a surface exists to draw on.
   */
  public boolean stopRequested = false;
  public boolean stopped = false;
  /**
   * Set by initEgl; a pbuffer lets a stopped engine continue before any window surface exists.
   */
  public boolean hasOffscreenSurface = false;

  // surface state set by the command thread
  public boolean surfaceCreated = false;
  public boolean surfaceSized = false;
  /**
   * A nonzero serial names a window surface for the loop to use; when it differs from
   * activeSerial, the loop replaces the current EGL window surface.
   */
  public int surfaceSerial = 0;
  public int surfaceWidth = 0;
  public int surfaceHeight = 0;
  public boolean windowFocus = false;
  public boolean surfaceActive = false;
  public boolean surfaceAvailable = false;
  /**
   * Set by releaseSurface; the loop clears it only once windowFocus is true, so the window surface
   * is taken again when focus returns.
   */
  public boolean surfaceReleased = false;
  public boolean useSurfaceLocker = true;
  public SurfaceLocker surfaceLocker = new SurfaceLocker();

  // pause state
  public boolean pauseRequested = false;
  public boolean paused = false;

  // keyboard
  public boolean inputRequested = false;
  /**
   * keyboardVisible is the requested state and keyboardShown the last one applied; updateKeyboard
   * acts only when they differ.
   */
  public boolean keyboardVisible = false;
  public boolean keyboardShown = false;

  // EGL
  public boolean eglReady = false;
  public EGL10 egl;
  public EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
  public EGLConfig eglConfig;
  public EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
  public EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
  public EGLSurface offscreenSurface = EGL10.EGL_NO_SURFACE;
  public EGLSurface windowSurface = EGL10.EGL_NO_SURFACE;
  /**
   * The serial of the window surface now current, or 0 while rendering goes to the pbuffer.
   */
  public int activeSerial = 0;

  public MurlGLThread(MurlGLView view, MurlPlatform platform, MurlConfiguration configuration)
  {
    super();
    setName("MurlGLThread");
    this.view = view;
    this.inputView = view;
    this.platform = platform;
    this.configuration = configuration;
  }

  //---------------------------------------
  // REQUESTS FROM THE COMMAND THREAD
  //---------------------------------------

  public synchronized void pauseRendering()
  {
    pauseRequested = true;
    notifyAll();
  }

  public synchronized void resumeRendering()
  {
    pauseRequested = false;
    notifyAll();
  }

  public synchronized void destroySurface()
  {
    Log.i("Murl", "MurlGLThread::DestroySurface()");
    surfaceCreated = false;
    surfaceSerial = 0;
    notifyAll();
  }

  public synchronized void releaseSurface()
  {
    Log.i("Murl", "MurlGLThread::ReleaseSurface()");
    surfaceReleased = true;
    notifyAll();
  }

  //---------------------------------------
  // RENDER LOOP
  //---------------------------------------

  @Override
  public void run()
  {
    configuration.WaitForViewSize();
    long handle = view.nativeHandle;

    synchronized(this)
    {
      // A shutdown asked for before this point returns without touching native code; notifyAll
      // wakes a waiter, which sees currentState still 0.
      if(!running || requestedState == 0)
      {
        notifyAll();
        return;
      }
      currentState = 1;
    }

    // The platform is set up in order: init, read the config, report which sensors the view
    // obtained, then write the config back.
    MurlJniBridge.InitNativePlatform(handle, configuration);
    MurlJniBridge.GetNativePlatformConfig(handle, configuration);
    MurlJniBridge.SetAccelerometerAvailable(handle, view.accelerometer != null);
    MurlJniBridge.SetGyroscopeAvailable(handle, view.gyroscope != null);
    MurlJniBridge.SetHeadingAvailable(handle, view.magnetometer != null);
    MurlJniBridge.SetLocationAvailable(handle, view.locationHelper.hasProviders());
    MurlJniBridge.SetNativePlatformConfig(handle, configuration);

    // EGL comes after the platform setup because initEgl asks the engine for its GL ES version and
    // sample count.
    initEgl(handle);

    // If initEgl failed, eglReady stays false and eglSurface stays EGL_NO_SURFACE, so the engine
    // is created but the loop only waits.
    MurlJniBridge.CreateEngine(handle, configuration.mDisplaySurfaceWidth, configuration.mDisplaySurfaceHeight);
    MurlJniBridge.InitEngine(handle);
    MurlJniBridge.StartEngine(handle);
    synchronized(view)
    {
      view.running = true;
    }

    synchronized(this)
    {
      ready = true;
      notifyAll();
    }

    while(true)
    {
      boolean frame;
      synchronized(this)
      {
        // Checked first in each pass, so a shutdown wins over any pending pause, stop or surface
        // change.
        if(requestedState == 0)
          break;

        // Focus lifts a release, so updateWindowSurface can take a new window surface in this same
        // pass if the serial is nonzero.
        if(surfaceReleased && windowFocus)
          surfaceReleased = false;
        updateWindowSurface(handle);

        // the engine pauses before it is suspended, and continues before it resumes
        if(pauseRequested && !paused)
        {
          MurlJniBridge.PauseEngine(handle);
          paused = true;
        }
        // Suspend and continue each notify so the command thread can wait for stopped to change.
        // Continue needs a surface, either the pbuffer or an active window surface.
        if(stopRequested && !stopped)
        {
          MurlJniBridge.SuspendEngine(handle);
          stopped = true;
          notifyAll();
        }
        else if(stopped && !stopRequested && (hasOffscreenSurface || surfaceActive))
        {
          MurlJniBridge.ContinueEngine(handle);
          stopped = false;
          notifyAll();
        }
        // Resume waits until the engine is no longer stopped. If both pause and stop are cleared
        // together, one pass continues the engine first and then resumes it.
        if(!pauseRequested && paused && !stopped)
        {
          MurlJniBridge.ResumeEngine(handle);
          paused = false;
        }

        // When stopped, paused or without a surface, the thread waits for the next notifyAll, and
        // continue re-runs every check; interrupts are ignored.
        frame = !stopped && !paused && eglSurface != EGL10.EGL_NO_SURFACE;
        if(!frame)
        {
          try
          {
            wait();
          }
          catch(InterruptedException e) { }
          continue;
        }
      }

      // Sensors, keyboard and the frame run outside the monitor, so the command thread can change
      // state during a frame and the next pass applies it.
      view.updateSensorState(false, false);
      updateKeyboard();

      MurlJniBridge.BeginFrame(handle);
      MurlJniBridge.EndFrame(handle);
      // The buffer swap goes to whichever surface is current; on the pbuffer nothing appears on
      // screen.
      if(eglReady)
        egl.eglSwapBuffers(eglDisplay, eglSurface);

      view.checkShakeEnd();
      view.checkMemoryWarning();
    }

    // exit: stop the engine, release everything and report currentState 0
    synchronized(view)
    {
      view.running = false;
    }
    view.updateSensorState(true, false);
    // The engine is stopped, deinitialized and destroyed while the EGL context still exists; EGL
    // goes away only after that.
    MurlJniBridge.StopEngine(handle);
    MurlJniBridge.DeInitEngine(handle);
    MurlJniBridge.DestroyEngine(handle);
    synchronized(this)
    {
      // Run under this monitor because releaseWindowSurface calls notifyAll, which requires
      // holding it.
      releaseWindowSurface();
      deInitEgl();
    }
    MurlJniBridge.DeInitNativePlatform(handle);

    synchronized(this)
    {
      // currentState 0 and ready false announce completion to threads waiting on this monitor.
      currentState = 0;
      ready = false;
      notifyAll();
      while(running)
      {
        try
        {
          wait();
        }
        catch(InterruptedException e) { break; }
      }
    }
    Log.i("Murl", "MurlGLThread::Run() done");
  }

  /**
   * Moves rendering to the window surface when a new serial is issued, and back to the offscreen
   * surface when the window surface is destroyed or released. Called under this monitor.
   */
  public void updateWindowSurface(long handle)
  {
    // Example: with serial 3 active, nothing happens; when the serial becomes 4, the old surface
    // is released and one for serial 4 is taken in the same call; destroySurface sets the serial
    // to 0, which only releases.
    boolean wanted = surfaceSerial != 0 && !surfaceReleased;
    if(surfaceActive && (!wanted || surfaceSerial != activeSerial))
      releaseWindowSurface();
    if(!surfaceActive && wanted && eglReady)
    {
      windowSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, view.surfaceHolder, null);
      if(windowSurface == null || windowSurface == EGL10.EGL_NO_SURFACE)
      {
        Log.w("Murl", "MurlGLThread: eglCreateWindowSurface failed " + egl.eglGetError());
        windowSurface = EGL10.EGL_NO_SURFACE;
        // The surface stays inactive, and creation is tried again on the next pass.
        return;
      }
      egl.eglMakeCurrent(eglDisplay, windowSurface, windowSurface, eglContext);
      eglSurface = windowSurface;
      activeSerial = surfaceSerial;
      surfaceActive = true;
      surfaceAvailable = true;
      synchronized(surfaceLocker)
      {
        surfaceLocker.locked = true;
        surfaceLocker.destroyed = false;
      }
      // The size recorded by the command thread goes to the configuration and the engine each time
      // a window surface is taken.
      configuration.SetViewSize(surfaceWidth, surfaceHeight);
      MurlJniBridge.Resize(handle, surfaceWidth, surfaceHeight);
    }
  }

  public void releaseWindowSurface()
  {
    if(!surfaceActive)
      return;
    // Rendering falls back to the pbuffer before the window surface is destroyed, so the destroyed
    // surface is never current; without a pbuffer the context is unbound too.
    egl.eglMakeCurrent(eglDisplay, offscreenSurface, offscreenSurface,
            offscreenSurface == EGL10.EGL_NO_SURFACE ? EGL10.EGL_NO_CONTEXT : eglContext);
    egl.eglDestroySurface(eglDisplay, windowSurface);
    windowSurface = EGL10.EGL_NO_SURFACE;
    eglSurface = offscreenSurface;
    activeSerial = 0;
    surfaceActive = false;
    surfaceAvailable = false;
    synchronized(surfaceLocker)
    {
      surfaceLocker.locked = false;
      // Wakes any thread waiting on surfaceLocker for locked to clear. The notifyAll on this
      // object needs this monitor, which every caller holds.
      surfaceLocker.notifyAll();
    }
    notifyAll();
  }

  //---------------------------------------
  // EGL
  //---------------------------------------

  public void initEgl(long handle)
  {
    egl = (EGL10)EGLContext.getEGL();
    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    // On this or any later failure initEgl returns with eglReady false, so no frame is ever drawn.
    if(eglDisplay == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(eglDisplay, new int[2]))
    {
      Log.w("Murl", "MurlGLThread: no EGL display " + egl.eglGetError());
      return;
    }

    int glEsVersion = MurlJniBridge.GetGlEsVersion(handle);
    int samples = MurlJniBridge.GetNumberOfAntialiasSamples(handle);
    // Any version of 2 or above asks for an ES2-capable config, so a version of 3 also selects
    // EGL_OPENGL_ES2_BIT.
    int renderableType = glEsVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;
    int[] attributes = {
      EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
      EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, renderableType,
      EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples,
      EGL10.EGL_NONE };
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    // Only the first matching config is taken.
    if(!egl.eglChooseConfig(eglDisplay, attributes, configs, 1, count) || count[0] == 0)
    {
      Log.w("Murl", "MurlGLThread: no EGL config " + egl.eglGetError());
      return;
    }
    eglConfig = configs[0];
    // The chosen config's actual sizes are reported back and may exceed the request; an attribute
    // that can't be read counts as 0.
    configuration.mDisplaySurfaceRedBits = configAttribute(EGL10.EGL_RED_SIZE);
    configuration.mDisplaySurfaceGreenBits = configAttribute(EGL10.EGL_GREEN_SIZE);
    configuration.mDisplaySurfaceBlueBits = configAttribute(EGL10.EGL_BLUE_SIZE);
    configuration.mDisplaySurfaceAlphaBits = configAttribute(EGL10.EGL_ALPHA_SIZE);
    configuration.mDisplaySurfaceDepthBits = configAttribute(EGL10.EGL_DEPTH_SIZE);
    configuration.mDisplaySurfaceStencilBits = configAttribute(EGL10.EGL_STENCIL_SIZE);
    configuration.mNumberOfAntialiasSamples = configAttribute(EGL10.EGL_SAMPLES);
    MurlJniBridge.SetNativeBackBufferConfig(handle, configuration);

    // The context's client version is the engine's GL ES version as it stands, such as 2 or 3.
    int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, glEsVersion, EGL10.EGL_NONE };
    eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
    if(eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT)
    {
      Log.w("Murl", "MurlGLThread: no EGL context " + egl.eglGetError());
      eglContext = EGL10.EGL_NO_CONTEXT;
      return;
    }
    int[] pbufferAttributes = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };
    // The 1x1 pbuffer gives the context a current surface when no window surface exists.
    offscreenSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, pbufferAttributes);
    if(offscreenSurface == null)
      offscreenSurface = EGL10.EGL_NO_SURFACE;
    hasOffscreenSurface = offscreenSurface != EGL10.EGL_NO_SURFACE;
    eglSurface = offscreenSurface;
    // Without a pbuffer the context is created but not yet made current; it becomes current once a
    // window surface is taken.
    egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, hasOffscreenSurface ? eglContext : EGL10.EGL_NO_CONTEXT);
    eglReady = true;
  }

  public int configAttribute(int attribute)
  {
    int[] value = new int[1];
    return egl.eglGetConfigAttrib(eglDisplay, eglConfig, attribute, value) ? value[0] : 0;
  }

  public void deInitEgl()
  {
    // Nothing to tear down if EGL never got a display.
    if(egl == null || eglDisplay == EGL10.EGL_NO_DISPLAY)
      return;
    eglReady = false;
    // Everything is unbound before the surface and the context are destroyed.
    egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    if(offscreenSurface != EGL10.EGL_NO_SURFACE)
      egl.eglDestroySurface(eglDisplay, offscreenSurface);
    if(eglContext != EGL10.EGL_NO_CONTEXT)
      egl.eglDestroyContext(eglDisplay, eglContext);
    egl.eglTerminate(eglDisplay);
    offscreenSurface = EGL10.EGL_NO_SURFACE;
    eglSurface = EGL10.EGL_NO_SURFACE;
    eglContext = EGL10.EGL_NO_CONTEXT;
    hasOffscreenSurface = false;
  }

  //---------------------------------------
  // KEYBOARD
  //---------------------------------------

  /**
   * Shows or hides the soft keyboard on the UI thread when the engine's request changed. The input
   * connection is active while the keyboard is shown (the view then keeps Back from the IME).
   */
  public void updateKeyboard()
  {
    final boolean show;
    synchronized(this)
    {
      if(keyboardVisible == keyboardShown)
        return;
      // The new state is recorded under the monitor, so a request that flips again during the UI
      // post is handled on a later frame.
      keyboardShown = keyboardVisible;
      show = keyboardVisible;
    }
    MurlInputConnection connection = inputView.inputConnection;
    if(connection != null)
    {
      // The connection's flag changes right away, before the posted keyboard call runs on the UI
      // thread.
      synchronized(connection)
      {
        connection.active = show;
      }
    }
    // InputMethodManager calls run on the UI thread through post; the view requests focus first
    // because the soft keyboard is shown for the focused view.
    inputView.post(new Runnable()
    {
      @Override
      public void run()
      {
        InputMethodManager imm = (InputMethodManager)inputView.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm == null)
          return;
        if(show)
        {
          inputView.requestFocus();
          imm.showSoftInput(inputView, 0);
        }
        else
          imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
      }
    });
  }
}
