package com.ixtevex.spw;

import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import app.core.data.BackupDataHelper;
import app.core.data.DataAccessControl;

import app.murl.ActivityHooks;
import app.store.billing.PlayStore;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlGLView;

/**
 * The game's main Activity: the engine's platform layer hosts the native engine (libspw) on its
 * GL view, with Google Play as the app store.
 */
public class SlotsPharaohsWay extends MurlActivityBase
    implements ActivityCompat.RequestPermissionsRequestCodeValidator {
  public static final String LIBRARY_NAME = "spw";
  public static final String APP_STORE_NAME = "GOOGLE_PLAY";

  public MurlGLView glView;

  // What the game's bridge (SpwJniBridge) reads
  public DataAccessControl dataAccessControl;
  public BackupDataHelper backupDataHelper;
  public PlatformUtilsControl platformUtils;
  public PowerManager.WakeLock wakeLock;
  public boolean facebookReportingAllowed;      // the player allows reporting to Facebook
  public String pendingUri = "";                // the link the app was opened with, "" if none
  public int permissionRequestState;            // nonzero while a startup request is open
  public PlatformInfo platformInfo;

  /**
   * Makes what the game's bridge reads before the engine starts (in super.onCreate), so its
   * callbacks find them from the first frame on.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    dataAccessControl = new DataAccessControl(this);
    backupDataHelper = new BackupDataHelper(this);
    platformUtils = new PlatformUtilsControl(this);
    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "spw:game");
    Uri link = getIntent().getData();
    if (link != null)
      pendingUri = link.toString();
    platformInfo = new PlatformInfo(this);
    super.onCreate(savedInstanceState);
  }

  /** ActivityCompat tells of each permission request on this Activity just before making it. */
  @Override
  public void validateRequestPermissionsRequestCode(int requestCode) {
    permissionRequestState = 1;
  }

  /** The request's result (allowed or refused) is back: the startup request is closed. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    permissionRequestState = 0;
  }

  /** The game has begun loading a level. */
  public void onLoadingStarted() {
    Log.i("SPW", "loading started");
  }

  /** The game has finished loading. */
  public void onLoadingFinished() {
    Log.i("SPW", "loading finished");
  }

  /** Logs an analytics event the game reports. */
  public void reportMessage(String message) {
    Log.i("SPW", "event: " + message);
  }

  /** Logs an analytics event with one parameter. */
  public void logEvent(String eventName, String parameter, String value) {
    Log.i("SPW", "event: " + eventName + " " + parameter + "=" + value);
  }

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
  public ActivityHooks createAppStore(MurlGLView view) {
    return new PlayStore(m_murlPlatform, view);
  }

  /**
   * Google Play (store type 1) is the only store implementation; any other id gives none.
   */
  @Override
  public ActivityHooks createAppStoreOfType(MurlGLView view, int storeType) {
    PlayStore store = new PlayStore(m_murlPlatform, view);
    return store.getStoreType() == storeType ? store : null;
  }

  /**
   * The plug-ins MurlActivityBase builds by name: the Facebook add-on.
   */
  @Override
  public String[] getPluginClassNames() {
    return new String[] { "at.ixrelix.addons.MurlFacebookControl" };
  }
}
