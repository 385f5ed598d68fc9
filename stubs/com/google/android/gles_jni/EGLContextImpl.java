package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the framework's EGL context handle (EGL10.EGL_NO_CONTEXT is one), which would
 * load the native GL bindings that Robolectric lacks. It holds the handle and has no GL.
 */
public class EGLContextImpl extends EGLContext {
  long mEGLContext;

  public EGLContextImpl(long ctx) {
    mEGLContext = ctx;
  }

  @Override
  public GL getGL() {
    return null;
  }
}
