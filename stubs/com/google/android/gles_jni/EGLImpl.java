package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL (a renderer, which Robolectric lacks). EGLContext.getEGL() is
 * loaded outside Robolectric's sandbox, so no shadow reaches it: this class takes the place of
 * the framework's EGL10 implementation on the test class path. Every call succeeds with plain
 * objects: one RGBA8888 config with a 16-bit depth buffer, and a swap that waits one 60 Hz frame
 * as a display would. It keeps the context each thread has made current.
 */
public class EGLImpl implements EGL10 {
  private static final ThreadLocal<EGLContext> CURRENT_CONTEXT = new ThreadLocal<>();
  private static final ThreadLocal<EGLSurface> CURRENT_SURFACE = new ThreadLocal<>();
  private static final EGLDisplay DISPLAY = new EGLDisplay() { };
  private static final EGLConfig CONFIG = new EGLConfig() { };

  private static class Context extends EGLContext {
    @Override
    public GL getGL() { return null; }
  }

  public EGLDisplay eglGetDisplay(Object displayId) { return DISPLAY; }

  public boolean eglInitialize(EGLDisplay display, int[] version) {
    if (version != null && version.length >= 2) {
      version[0] = 1;
      version[1] = 4;
    }
    return true;
  }

  public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
    if (configs != null && size > 0)
      configs[0] = CONFIG;
    count[0] = 1;
    return true;
  }

  public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
    return eglChooseConfig(display, null, configs, size, count);
  }

  public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
    switch (attribute) {
      case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
        value[0] = 8; break;
      case EGL_DEPTH_SIZE: value[0] = 16; break;
      default: value[0] = 0; break;
    }
    return true;
  }

  public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
    return new Context();
  }

  public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
    return new EGLSurface() { };
  }

  public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
    return new EGLSurface() { };
  }

  public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
    return new EGLSurface() { };
  }

  public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
    CURRENT_CONTEXT.set(context == EGL_NO_CONTEXT ? null : context);
    CURRENT_SURFACE.set(draw == EGL_NO_SURFACE ? null : draw);
    return true;
  }

  public EGLContext eglGetCurrentContext() {
    EGLContext context = CURRENT_CONTEXT.get();
    return context == null ? EGL_NO_CONTEXT : context;
  }

  public EGLDisplay eglGetCurrentDisplay() {
    return CURRENT_CONTEXT.get() == null ? EGL_NO_DISPLAY : DISPLAY;
  }

  public EGLSurface eglGetCurrentSurface(int readdraw) {
    EGLSurface surface = CURRENT_SURFACE.get();
    return surface == null ? EGL_NO_SURFACE : surface;
  }

  public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    try {
      Thread.sleep(16);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return true;
  }

  public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

  public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

  public boolean eglTerminate(EGLDisplay display) { return true; }

  public int eglGetError() { return EGL_SUCCESS; }

  public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
    value[0] = 0;
    return true;
  }

  public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
    value[0] = 0;
    return true;
  }

  public String eglQueryString(EGLDisplay display, int name) { return ""; }

  public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }

  public boolean eglReleaseThread() { return true; }

  public boolean eglWaitGL() { return true; }

  public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
