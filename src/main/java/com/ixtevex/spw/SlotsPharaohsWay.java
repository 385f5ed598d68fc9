package com.ixtevex.spw;

import android.view.View;

import app.murl.ActivityHooks;
import app.store.billing.PlayStore;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlGLView;

/**
 * The game's main Activity: the engine's platform layer hosts the native engine (libspw) on its
 * GL view, with Google Play as the app store.
 */
public class SlotsPharaohsWay extends MurlActivityBase {
  public static final String LIBRARY_NAME = "spw";
  public static final String APP_STORE_NAME = "GOOGLE_PLAY";

  public MurlGLView glView;

  @Override
  public String getMainLibraryPath() {
    return getApplicationInfo().nativeLibraryDir + "/lib" + LIBRARY_NAME + ".so";
  }

  @Override
  public String getAppStoreName() {
    return APP_STORE_NAME;
  }

  @Override
  public String[] getNativeLibraryNames() {
    return new String[] { LIBRARY_NAME };
  }

  @Override
  public void prepareStartup() {
    for (String name : getNativeLibraryNames())
      System.loadLibrary(name);
  }

  @Override
  public View createStartupView() {
    return null;
  }

  /**
   * The activity's one GL view, created and put on screen at the first call.
   */
  @Override
  public View createGLView() {
    if (glView == null) {
      glView = new MurlGLView(this, null);
      setContentView(glView);
    }
    return glView;
  }

  @Override
  public ActivityHooks createRenderer(MurlGLView view) {
    return new PlayStore(m_murlPlatform, view);
  }

  /**
   * Google Play (store type 1) is the only store implementation; any other id gives none.
   */
  @Override
  public ActivityHooks createRendererForDisplay(MurlGLView view, int displayId) {
    PlayStore store = new PlayStore(m_murlPlatform, view);
    return store.getRotation() == displayId ? store : null;
  }

  /**
   * The plug-ins MurlActivityBase builds by name: the Facebook add-on.
   */
  @Override
  public String[] getPluginClassNames() {
    return new String[] { "at.ixrelix.addons.MurlFacebookControl" };
  }
}
