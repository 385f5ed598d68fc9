/*
 * Hosts a native engine inside an Android Activity. onCreate builds one MurlPlatform and fills it
 * using the MurlActivity hooks the subclass provides: configuration, plugins, JNI bridge, GL view
 * with its render thread, app store, dialog manager, text layout and helpers. Later lifecycle
 * callbacks become integer commands posted to the platform's command thread, while plugins
 * registered as ActivityLifecycle listeners receive create, save, result and destroy events
 * directly. onDestroy stops the command thread, then the GL thread, before releasing the app
 * store, the JNI bridge and the asset descriptors.
 */
package at.ixrelix.murl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.murl.ActivityLifecycle;
import app.murl.ActivityHolder;
import app.murl.CancelButtonListener;
import app.murl.ConfirmButtonListener;
import app.murl.ContextHolder;
import app.murl.DialogCancelListener;
import app.murl.DialogDismissListener;
import app.murl.DialogManager;
import app.murl.NegativeButtonListener;
import app.murl.NeutralButtonListener;
import app.murl.OtherButtonListener;
import app.murl.PositiveButtonListener;
import app.murl.TextLayout;
import app.murl.UrlRequestManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Base Activity hosting the Murl platform objects and forwarding the
 * Activity lifecycle to them.
 */
@TargetApi(Build.VERSION_CODES.P)
public abstract class MurlActivityBase extends Activity implements MurlActivity {
  // Platform object
  public MurlPlatform m_murlPlatform;


  /**
   * Immersive sticky wins when both configuration flags are set; with neither set, flags stays 0
   * and all system UI flags are cleared.
   */
  @Override
  public void applyNavigationBarFlags() {
    int flags = 0;
    MurlConfiguration configuration = m_murlPlatform.configuration;
    if (configuration.mHideNavigationBarImmersiveStickyEnabled) {
      flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              // Flags for hiding UI elements
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      ;
    }
    else if (configuration.mLowProfileNavigationBarEnabled) {
      flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    // This may run off the UI thread, so the helper moves the call to the main thread when needed.
    setSystemUiFlagsOnUiThread(flags);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A null platform skips the app store and plugins, and only the base class sees the result.
    MurlPlatform platform = m_murlPlatform;
    if (platform != null) {
      // The app store sees the result before any plugin listener.
      platform.appStore.onActivityResult(requestCode, resultCode, data);

      for (ActivityLifecycle listener: m_murlPlatform.lifecycleListeners.values()) {
        listener.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // super is never called, so back does not finish the Activity here; it becomes a press and
    // release of raw button code 1 to native code, and only while the GL view reports running.
    final MurlGLView view = m_murlPlatform.glView;

    if (view.isRunning()) {
      MurlJniBridge.RawButtonDown(view.nativeHandle, 1);
      MurlJniBridge.RawButtonUp(  view.nativeHandle, 1);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Request fullscreen mode without title bar.
    super.onCreate(savedInstanceState);
    // Window features must be requested before content is added to the window, so this comes
    // before any view is created.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
    );

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // This lets content extend into a short-edge display cutout; it is set only on API level P
      // and above.
      lp.layoutInDisplayCutoutMode =
              WindowManager.LayoutParams
                      .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    m_murlPlatform = new MurlPlatform();
    MurlPlatform platform = m_murlPlatform;
    // Both fields hold this object, one typed as the MurlActivity contract and one as the
    // Activity.
    platform.murlActivity = this;
    platform.activity = this;

    // Create global platform objects:
    // --------------------------------
    // Configuration
    platform.murlActivity.prepareStartup();
    platform.startupView = (MurlStartupView)platform.murlActivity.createStartupView();
    // A startup view gets a configuration built with false and shares that same object; without
    // one, the configuration is built with true.
    if (null != platform.startupView) {
      platform.configuration = new MurlConfiguration(false);
      platform.startupView.configuration = platform.configuration;
    } else {
      platform.configuration = new MurlConfiguration(true);
    }
    // The configuration is initialized before everything created below.
    platform.configuration.Init(platform.activity, platform);

    // Service Lifecycle Listener
    platform.lifecycleListeners = new HashMap<>();

    // Application plugins come first, then extra plugins; a null array adds nothing, and the base
    // class returns null for both.
    ArrayList<String> listenerClasses = new ArrayList<>();

    // Add the application plugins.
    String[] activityPluginClassNames = m_murlPlatform.murlActivity.getPluginClassNames();
    if (activityPluginClassNames != null) {
      Collections.addAll(listenerClasses, activityPluginClassNames);
    }

    String[] extraPluginClassNames = m_murlPlatform.murlActivity.getExtraPluginClassNames();
    if (extraPluginClassNames != null) {
      Collections.addAll(listenerClasses, extraPluginClassNames);
    }

    for (String dottedClassName : listenerClasses) {
      // Slash-separated names are accepted, so "a/b/C" becomes "a.b.C". The dotted name is the map
      // key, so a repeated name replaces the earlier instance. Listeners are later notified in
      // HashMap order, not in list order.
      dottedClassName = dottedClassName.replace('/', '.');

      try {
        // Look up the plugin class by name.
        Class plugin = Class.forName(dottedClassName);

        // The plugin needs a constructor taking the Activity.
        Constructor con
                = plugin.getConstructor(Activity.class);

        // The plugin receives the activity, and the cast below requires it to implement
        // ActivityLifecycle.
        Object pluginObject = con.newInstance(m_murlPlatform.murlActivity);

        platform.lifecycleListeners.put(
                dottedClassName,
                (ActivityLifecycle)pluginObject
        );
      } catch (ClassNotFoundException e) {
        // Missing plugins are skipped.
      } catch (NoSuchMethodException e) {
        Log.w("Murl", "MurlActivityBase: plugin " + dottedClassName + " not created: " + e);
      } catch (InstantiationException e) {
        Log.w("Murl", "MurlActivityBase: plugin " + dottedClassName + " not created: " + e);
      } catch (IllegalAccessException e) {
        Log.w("Murl", "MurlActivityBase: plugin " + dottedClassName + " not created: " + e);
      } catch (InvocationTargetException e) {
        // The cause is logged because it is the exception the plugin constructor itself threw.
        Log.w("Murl", "MurlActivityBase: plugin " + dottedClassName + " not created: " + e.getCause());
      }

    }

    // JNI-Bridge
    String[] libNames = m_murlPlatform.murlActivity.getNativeLibraryNames();
    // Init must run before the GL view asks the bridge for its native platform handle.
    platform.jniBridge  = new MurlJniBridge(libNames);
    platform.jniBridge.Init(platform);

    // Rendering View
    platform.glView = (MurlGLView) platform.murlActivity.createGLView();
    if (null != platform.glView) {
      platform.glView.setFocusable(true);
      platform.glView.setFocusableInTouchMode(true);
      MurlGLView view = platform.glView;
      view.platform = platform;
      view.nativeHandle = platform.jniBridge.GetNativePlatform();
      view.configuration = platform.configuration;
      // The GL thread starts only after the view holds its platform, native handle and
      // configuration.
      view.glThread = new MurlGLThread(view, platform, platform.configuration);
      view.glThread.start();
      // Clearing and then requesting focus gives the focusable view the input focus.
      platform.glView.clearFocus();
      platform.glView.requestFocus();
    }

    // The app store is built for the GL view just created and is initialized at once.
    platform.appStore = platform.murlActivity.createAppStore(platform.glView);
    platform.appStore.initialize();

    platform.dialogManager = new DialogManager(
            platform.activity,
            platform,
            platform.glView
    );

    platform.fontCanvas = new TextLayout();
    // Text is drawn with subpixel positioning and kerning in fill style. The bitmap and canvas of
    // the layout are not created here.
    platform.fontCanvas.paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    platform.fontCanvas.paint.setStyle(Paint.Style.FILL);

    platform.urlRequestManager = new UrlRequestManager();

    platform.storage = new ActivityHolder(platform.activity);

    platform.contextHolder = new ContextHolder(platform.activity);

    // Notify Lifecycle Listeners
    for (ActivityLifecycle listener : platform.lifecycleListeners.values()) {
      listener.onCreate(savedInstanceState);
    }
  }

  /**
   * Hook for dialog management using a dialog ID.
   *
   * @param id Dialog ID.
   * @return Corresponding dialog or null if none.
   */
  @Override
  public Dialog onCreateDialog(int id) {
    // Dialogs come from the manager's pending map by id. An unknown id, or a spec with no buttons,
    // yields no dialog.
    DialogManager.DialogSpec dialogSpec =
            m_murlPlatform.dialogManager.pendingDialogs.get(id);
    if (dialogSpec != null) {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(m_murlPlatform.dialogManager.activity)
                      .setTitle(dialogSpec.title)
                      .setMessage(dialogSpec.message)
                      .setOnCancelListener(new DialogCancelListener(
                              m_murlPlatform.dialogManager));

      switch (dialogSpec.buttons.size()) {
        case 0: {
          return null;
        }
        case 1: {
          builder =
            builder.setPositiveButton(
              dialogSpec.buttons.get(0),
              new CancelButtonListener(m_murlPlatform.dialogManager));
          break;
        }
        case 2: {
          builder =
            builder.setPositiveButton(
              dialogSpec.buttons.get(1),
              new NegativeButtonListener(m_murlPlatform.dialogManager)).
            setNegativeButton(
              dialogSpec.buttons.get(0),
              new ConfirmButtonListener(m_murlPlatform.dialogManager));
          break;
        }
        default: {
          builder =
            builder.setPositiveButton(
              dialogSpec.buttons.get(2),
              new NeutralButtonListener(m_murlPlatform.dialogManager)).
            setNeutralButton(
              dialogSpec.buttons.get(1),
              new OtherButtonListener(m_murlPlatform.dialogManager)).
            setNegativeButton(
              dialogSpec.buttons.get(0),
              new PositiveButtonListener(m_murlPlatform.dialogManager));
          break;
        }
      }

      AlertDialog dialog = builder.create();
      // Cancel is reported through the builder and dismiss through the built dialog, so the
      // manager hears about both.
      dialog.setOnDismissListener(
              new DialogDismissListener(m_murlPlatform.dialogManager));
      return dialog;
    } else {
      return null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MurlPlatform platform = m_murlPlatform;

    // Post the destroy command and wait for the command thread to finish
    try {
      // Posting command 11 and joining ensures the command thread has finished before listeners
      // and native objects are torn down.
      platform.commandThread.post(11);
      platform.commandThread.join();
    } catch (InterruptedException e) {
    }

    for (ActivityLifecycle listener : platform.lifecycleListeners.values()) {
      listener.onDestroy();
    }

    // Finalize Rendering View: request the GL thread to exit and wait for it
    MurlGLThread glThread = platform.glView.glThread;
    Log.w("Murl", "MurlGLThread::RequestExitAndWait() ...");
    // This handshake assumes the GL thread sets currentState and notifies on its own monitor. The
    // wait ends when the state reaches 0, then running is cleared and the thread is woken to exit.
    synchronized (glThread) {
      glThread.requestedState = 0;
      glThread.notifyAll();
      try {
        while (glThread.currentState != 0) {
          glThread.wait();
        }
      } catch (InterruptedException e) {
      }
      glThread.running = false;
      glThread.notifyAll();
    }
    try {
      // The join runs outside the lock so the GL thread can take the monitor while it exits. An
      // interrupt here re-sets the interrupt flag.
      glThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    Log.w("Murl", "MurlGLThread::RequestExitAndWait() done");

    TextLayout textLayout = platform.fontCanvas;
    // These fields are reset so the layout holds no bitmap, canvas or paint after destroy.
    textLayout.width = 0;
    textLayout.height = 0;
    textLayout.bitmap = null;
    textLayout.canvas = null;
    textLayout.paint = null;
    platform.fontCanvas = null;

    platform.dialogManager = null;

    platform.urlRequestManager = null;

    // The app store is released before the bridge it may call into is deinitialized.
    platform.appStore.destroy();
    platform.appStore = null;

    // Finalize JNI-Bridge
    platform.jniBridge.DeInit();
    platform.jniBridge  = null;

    // Close asset file descriptors
    for (AssetFileDescriptor fileDesc : m_murlPlatform.assetDescriptors.values()) {
      // Each descriptor is closed on its own, and a failed close is printed without stopping the
      // loop.
      try {
        fileDesc.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    m_murlPlatform.assetDescriptors.clear();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Lifecycle events map to command codes: start 3, restart 2, resume 6, pause 5, stop 4,
    // destroy 11.
    m_murlPlatform.commandThread.post(5);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    m_murlPlatform.commandThread.post(2);
  }

  @Override
  public void onResume() {
    // Fullscreen is applied again on every resume, before super.onResume.
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onResume();

    m_murlPlatform.commandThread.post(6);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Listeners write into outState before the base class adds its own saved state.
    for (ActivityLifecycle listener: m_murlPlatform.lifecycleListeners.values()) {
      listener.onSaveState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    m_murlPlatform.commandThread.post(3);
  }

  @Override
  public void onStop() {
    super.onStop();
    m_murlPlatform.commandThread.post(4);
  }

  /**
   * @return the names of the plugin classes this application uses, or null.
   */
  @Override
  public String[] getPluginClassNames() {
    // Overrides return class names with dots or slashes. Each class needs a public constructor
    // taking an Activity and must implement ActivityLifecycle.
    return null;
  }

  @Override
  public String[] getExtraPluginClassNames() {
    return null;
  }


  public void setSystemUiFlagsOnUiThread(final int flags) {
    // On the main thread the flags apply at once. From other threads they are posted, so they
    // apply later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      applySystemUiVisibility(flags);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          applySystemUiVisibility(flags);
        }
      });
    }
  }


  public void applySystemUiVisibility(int flags) {
    View view = getWindow().getDecorView();
    try {
      // The setter is looked up and called through reflection, and any failure leaves the flags
      // unapplied without notice.
      Method setSystemUiVisibility = view.getClass().getMethod("setSystemUiVisibility", int.class);
      setSystemUiVisibility.invoke(view, flags);
    } catch (Throwable ex) {
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The flags are reapplied only when focus is gained; losing focus changes nothing.
    if( hasFocus ) {
      applyNavigationBarFlags();
    }
  }
}
