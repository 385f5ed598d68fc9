/*
 * Runs an Android app's platform side. Activity and surface events are posted as integer commands
 * to one background CommandThread. That thread queues them, cancels matching pairs, and applies
 * the rest one at a time to the render thread reached through glView. Render-thread state (ready,
 * stopped, stopRequested, surface flags and serial) is changed only while holding that thread
 * object's monitor, followed by notifyAll so a waiting side can recheck it. Lifecycle steps are
 * also forwarded to every registered ActivityLifecycle listener, and further methods resolve named
 * file-category paths and read and write string preferences of storage.activity.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import core.lang.enums.CommandCode;

import app.murl.ActivityHolder;
import app.murl.ActivityHooks;
import app.murl.ActivityLifecycle;
import app.murl.ContextHolder;
import app.murl.DialogManager;
import app.murl.TextLayout;
import app.murl.UrlRequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//=========================================================
// MURL PLATFORM IMPLEMENTATION (Android)
//=========================================================

public class MurlPlatform
{
  //---------------------------------------
  // OBJECT REFERENCES
  //---------------------------------------

  public Activity                activity;               // activity
  public MurlActivity            murlActivity;           // murl activity
  public MurlConfiguration       configuration;          // configuration
  public MurlStartupView         startupView;            // startup view
  public MurlGLView              glView;                 // main view
  public MurlJniBridge           jniBridge;              // java-c communication

  /**
   * Listeners get onStart, onRestart, onStop, onPause and onResume from the command thread, in the
   * HashMap's value order, which the map does not fix.
   */
  public HashMap<String, ActivityLifecycle> lifecycleListeners = new HashMap<String, ActivityLifecycle>();

  // handlers
  public UrlRequestManager       urlRequestManager;
  public ContextHolder           contextHolder;
  public TextLayout              fontCanvas;
  /**
   * Created and started in the constructor; every queued command runs on it, oldest first.
   */
  public CommandThread           commandThread;          // thread for async processing of commands
  public ActivityHolder          storage;                // save and load data
  public DialogManager           dialogManager;
  public ActivityHooks           appStore;

  //---------------------------------------
  // STATE
  //---------------------------------------

  public Map<String,AssetFileDescriptor> assetDescriptors = new HashMap<String, AssetFileDescriptor>();

  //---------------------------------------
  // COMMAND QUEUE
  //---------------------------------------

  public class CommandThread extends Thread
  {
    /**
     * The queue starts empty and no resume is pending; the thread itself is started by
     * MurlPlatform's constructor.
     */
    public CommandThread(MurlPlatform platform) { this.platform = platform; commands = new ArrayList<Command>(); resumePending = false; }

    public class Command
    {
      /**
       * Raw command code; run maps it through CommandCode.switchIndex before choosing a case.
       */
      public int command;

      /**
       * arg1 carries a flag (restart in case 2, focus in case 9) or the width in case 8; arg2
       * carries only the height.
       */
      public int arg1;
      public int arg2;

      public Command(int c, int a1, int a2) { command = c; arg1 = a1; arg2 = a2; }
    }

    public MurlPlatform platform;
    /**
     * Pending commands, oldest first, guarded by this thread object's monitor, which both post and
     * run lock.
     */
    public ArrayList<Command> commands;
    /**
     * Set by post(2) in place of queuing it; the next post(3) consumes it and sends arg1 = 1.
     */
    public boolean resumePending;

    @Override
    public void run()
    {
      boolean running = true;
      while(running)
      {
        // Only the dequeue happens under the monitor, so post can keep adding while a command is
        // being processed.
        Command nextCommand = null; synchronized(this)
        {
          while(true)
          {
            nextCommand = null;
            try
            {
              if(commands.isEmpty())
              {
                // Sleeps until post adds a command and calls notifyAll; the loop rechecks
                // emptiness after waking.
                wait();
                continue;
              }

              nextCommand = commands.remove(0);
            }
            catch(InterruptedException e) { /* interrupted: leave without a command */ }
            // Reached after a dequeue or after an interrupt; in the interrupt case nextCommand
            // stays null.
            break;
          }
        }

        // A null command means the wait was interrupted, which ends the thread just as case 10
        // does.
        if(nextCommand == null)
          break;

        // process next command

        CommandCode.check(nextCommand.command);
        switch(CommandCode.switchIndex(nextCommand.command))
        {
          // Runs restart() before start() when arg1 is non-zero; post sets arg1 = 1 on a command 3
          // that was preceded by a 2.
          case 2:
          {
            if(nextCommand.arg1 != 0)
              platform.restart();
            platform.start();
          } break;

          // Listeners learn of the stop first. If the render thread is not ready yet, only
          // stopRequested is set for it to see later; otherwise this thread blocks until the
          // render thread reports stopped.
          case 3:
          {
            for(ActivityLifecycle a : platform.lifecycleListeners.values())
            {
              a.onStop();
            }

            MurlGLThread glThread = platform.glView.glThread;
            synchronized(glThread)
            {
              Log.i("Murl", "MurlGLThread::Stop() ...");
              String message;
              if(!glThread.ready)
              {
                glThread.stopRequested = true;
                message = "MurlGLThread::Stop() done while not ready";
              }
              else
              {
                if(!glThread.stopped)
                {
                  glThread.stopRequested = true;
                  glThread.notifyAll();
                  try
                  {
                    // wait until the render thread has stopped
                    while(!glThread.stopped)
                      glThread.wait();
                  }
                  catch(InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                message = "MurlGLThread::Stop() done";
              }
              Log.i("Murl", message);
            }
          } break;

          // Listeners first, then rendering is paused and sensors updated with (true, false); case
          // 5 undoes this in reverse order, with sensors before rendering and listeners last.
          case 4:
          {
            for(ActivityLifecycle a : platform.lifecycleListeners.values())
            {
              a.onPause();
            }

            MurlGLView view = platform.glView;
            view.glThread.pauseRendering();
            view.updateSensorState(true, false);
          } break;

          case 5:
          {
            MurlGLView view = platform.glView;
            view.updateSensorState(false, true);
            view.glThread.resumeRendering();

            for(ActivityLifecycle a : platform.lifecycleListeners.values())
            {
              a.onResume();
            }
          } break;

          // A new serial is drawn only when a size is already known, so a non-zero serial means
          // the surface is both created and sized; case 8 handles the opposite order.
          case 6:
          {
            MurlGLThread glThread = platform.glView.glThread;
            synchronized(glThread)
            {
              Log.i("Murl", "MurlGLThread::CreateSurface() ...");
              glThread.surfaceCreated = true;
              if(glThread.surfaceSized)
                glThread.surfaceSerial = MurlGLThread.surfaceSerialCounter++;
              glThread.notifyAll();
              Log.i("Murl", "MurlGLThread::CreateSurface() done");
            }
          } break;

          case 7:
          {
            platform.glView.glThread.destroySurface();
          } break;

          // Only a real change touches the state. Example: going from 720x1280 to 0x1280 clears
          // surfaceSized and resets the serial to 0; a later 720x1280 with surfaceCreated set
          // takes the next surfaceSerialCounter value. notifyAll runs even when the size is
          // unchanged.
          case 8:
          {
            int width = nextCommand.arg1;
            int height = nextCommand.arg2;
            MurlGLThread glThread = platform.glView.glThread;
            synchronized(glThread)
            {
              Log.i("Murl", "MurlGLThread::ResizeSurface(): w=" + width + " h=" + height);
              if(width != glThread.surfaceWidth || height != glThread.surfaceHeight)
              {
                glThread.surfaceWidth = width;
                glThread.surfaceHeight = height;
                if(width != 0 && height != 0)
                {
                  glThread.surfaceSized = true;
                  if(glThread.surfaceCreated)
                    glThread.surfaceSerial = MurlGLThread.surfaceSerialCounter++;
                }
                else
                {
                  glThread.surfaceSized = false;
                  glThread.surfaceSerial = 0;
                }
              }
              glThread.notifyAll();
              Log.i("Murl", "MurlGLThread::ResizeSurface() done");
            }
          } break;

          // A non-zero arg1 means the window gained focus.
          case 9:
          {
            platform.setWindowFocus(nextCommand.arg1 != 0);
          } break;

          // The only case that ends the loop on purpose; anything still queued behind it is never
          // processed.
          case 10:
          {
            running = false;
          } break;

          default:
          {
          } break;
        }
      }
    }

    /**
     * Posts with both arguments zero; both overloads lock this thread object, the same monitor run
     * waits on.
     */
    public synchronized void post(int command) { post(command, 0, 0); }

    public synchronized void post(int command, int arg1, int arg2)
    {
      // flag pending command

      if(command == 2)
      {
        // A 2 is never queued; it only raises the pending flag for the next 3.
        CommandCode.check(command);
        resumePending = true;
        return;
      }

      // pass a pending flag on as first argument

      if(command == 3 && resumePending)
      {
        // The flag is consumed once, so only the first 3 after a 2 carries arg1 = 1.
        resumePending = false;
        arg1 = 1;
      }

      // collapse commands

      int commandCount = commands.size();
      // Scans from newest to oldest. For a command 8, queued 9s, and 10s with arg1 == 1, are
      // removed and the scan goes on past other commands, while a queued 7 cancels both itself and
      // the new 8. Example: queue [6, 7, 9] and post(8) removes 9, then meets 7, removes it and
      // returns, leaving [6].
      for(int i = commandCount - 1; i >= 0; i--)
      {
        int lastCommand = commands.get(i).command;
        if(command == 8)
        {
          if(lastCommand == 9)
          {
            CommandCode.check(command);
            CommandCode.check(lastCommand);
          }
          else if(lastCommand == 10 && commands.get(i).arg1 == 1)
          {
            CommandCode.check(command);
            CommandCode.check(lastCommand);
          }
          else if(lastCommand == 7)
          {
            CommandCode.check(command);
            CommandCode.check(lastCommand);
            commands.remove(i);
            return;
          }
          else
          {
            continue;
          }
          commands.remove(i);
        }
        else
        {
          // Other commands look only at the newest entry. If that entry is the partner the
          // switchIndex case names (4, 6, 3 or 5), it is dropped and the new command is not added;
          // otherwise the scan stops at once and the command is queued.
          int expectedLastCommand = 0;
          switch(CommandCode.switchIndex(command))
          {
            case 2:   expectedLastCommand = 4;   break;
            case 3:   expectedLastCommand = 3;   break;
            case 4:   expectedLastCommand = 6;   break;
            case 5:   expectedLastCommand = 5;   break;
            default: break;
          }
          if(expectedLastCommand == 0 || lastCommand != expectedLastCommand)
            break;

          CommandCode.check(command);
          CommandCode.check(lastCommand);
          commands.remove(i);
          return;
        }
      }

      // add command

      CommandCode.check(command);
      // notifyAll wakes run if it is waiting on an empty queue.
      commands.add(new Command(command, arg1, arg2));
      notifyAll();
    }
  }

  //---------------------------------------
  // ACTIVITY MANAGEMENT
  //---------------------------------------

  public void restart()
  {
    // Only logs while holding the render thread's lock, then notifies listeners of the restart.
    synchronized(glView.glThread)
    {
      Log.i("Murl", "MurlGLThread::Restart() ...");
      Log.i("Murl", "MurlGLThread::Restart() done");
    }

    for(ActivityLifecycle a : lifecycleListeners.values())
    {
      a.onRestart();
    }
  }

  public void setWindowFocus(boolean hasFocus)
  {
    // Losing focus releases an active surface and, when the deactivated run state is PAUSED, also
    // pauses rendering. Regaining focus resumes rendering only in that same state.
    MurlGLThread glThread = glView.glThread;
    synchronized(glThread)
    {
      Log.i("Murl", "MurlGLThread::SetWindowFocus(): focus=" + hasFocus);
      glThread.windowFocus = hasFocus;
      glThread.configuration.WindowFocusChanged(hasFocus);
      if(!hasFocus)
      {
        if(glThread.surfaceActive)
          glThread.releaseSurface();
        if(glThread.configuration.mDeactivatedAppRunState.compareTo("PAUSED") == 0)
        {
          Log.i("Murl", "MurlGLThread::SetWindowFocus(): call Pause() ...");
          glThread.pauseRendering();
          Log.i("Murl", "MurlGLThread::SetWindowFocus(): call Pause() done");
        }
      }
      else if(glThread.configuration.mDeactivatedAppRunState.compareTo("PAUSED") == 0)
      {
        Log.i("Murl", "MurlGLThread::SetWindowFocus(): call Resume() ...");
        glThread.resumeRendering();
        Log.i("Murl", "MurlGLThread::SetWindowFocus(): call Resume() done");
      }
      glThread.notifyAll();
      Log.i("Murl", "MurlGLThread::SetWindowFocus() done");
    }

    // Reads the system auto-rotate setting after the lock is released; if the setting is missing,
    // orientationDefault falls back to 1.
    try {
      glView.orientationDefault = Settings.System.getInt(this.glView.context.getContentResolver(),
              Settings.System.ACCELEROMETER_ROTATION);
    } catch (Settings.SettingNotFoundException e) {
      this.glView.orientationDefault = 1;
    }
  }

  /**
   * Returns 1 only for a path that exists and is a directory; missing paths and regular files give
   * 0.
   */
  public static int isDirectory(String path) {
    File file= new File(path);
    if (!file.exists()) {
      return 0;
    }
    if (file.isDirectory()) {
      return 1;
    }
    return 0;
  }

  public void start()
  {
    // Mirrors the stop case. Before the render thread is ready, only stopRequested is cleared.
    // Once it is ready and stopped, this thread waits for it to run again only if it has an
    // offscreen surface, and otherwise returns without waiting. Listeners get onStart in every
    // case.
    MurlGLThread glThread = glView.glThread;
    synchronized(glThread)
    {
      Log.i("Murl", "MurlGLThread::Start() ...");
      String message;
      if(!glThread.ready)
      {
        glThread.stopRequested = false;
        message = "MurlGLThread::Start() done while not ready";
      }
      else
      {
        if(glThread.stopped)
        {
          glThread.stopRequested = false;
          if(glThread.hasOffscreenSurface)
          {
            Log.i("Murl", "MurlGLThread::Start(): trigger resume");
            glThread.notifyAll();
            try
            {
              // wait until the render thread runs again
              while(glThread.stopped)
                glThread.wait();
            }
            catch(InterruptedException e) { Thread.currentThread().interrupt(); }
          }
          else
          {
            Log.i("Murl", "MurlGLThread::Start(): no offscreen surface, delay resume");
          }
        }
        message = "MurlGLThread::Start() done";
      }
      Log.i("Murl", message);
    }

    for(ActivityLifecycle a : lifecycleListeners.values())
    {
      a.onStart();
    }
  }

  /**
   * Starts the command thread immediately. glView must be assigned before any command that reaches
   * it is posted, since the worker dereferences it.
   */
  public MurlPlatform()
  {
    commandThread = new CommandThread(this);
    commandThread.start();
  }

  //---------------------------------------
  // FILE MANAGEMENT
  //---------------------------------------

  public String getFileCategoryPath(String category)
  {
    // Matches names exactly. An unknown name returns an empty string, and a null category throws
    // NullPointerException.
    if(category.compareTo("ROOT") == 0)
    {
      return configuration.mFileCategoryPathRoot;
    }
    else if(category.compareTo("APPLICATION") == 0)
    {
      return configuration.mFileCategoryPathApplication;
    }
    else if(category.compareTo("CURRENT") == 0)
    {
      return configuration.mFileCategoryPathCurrent;
    }
    else if(category.compareTo("RESOURCE") == 0)
    {
      return configuration.mFileCategoryPathResource;
    }
    else if(category.compareTo("SHARED") == 0)
    {
      return configuration.mFileCategoryPathShared;
    }
    else if(category.compareTo("PRIVATE") == 0)
    {
      return configuration.mFileCategoryPathPrivate;
    }
    else if(category.compareTo("CACHE") == 0)
    {
      return configuration.mFileCategoryPathCache;
    }
    else if(category.compareTo("TEMPORARY") == 0)
    {
      return configuration.mFileCategoryPathTemporary;
    }
    else if(category.compareTo("LIBRARY") == 0)
    {
      return configuration.mFileCategoryPathLibrary;
    }
    else
    {
      return "";
    }
  }

  //---------------------------------------
  // PREFERENCES MANAGEMENT - Saving and loading of simple data as stringed key-value pairs
  //---------------------------------------

  public String getPreference( String key  ){

    // A missing key and any exception both give an empty string, so an empty stored value looks
    // the same as a failure.
    String value = "";
    try {
      value = storage.activity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
    } catch (Exception e) { }
    return value;

  }

  /**
   * getPreferences(Context.MODE_PRIVATE) opens this activity's private preferences.
   */
  public int hasPreference( String key  ){

    // 1 if the key exists; 0 if it does not or if reading failed.
    int result = 0;
    try {
      if (storage.activity.getPreferences(Context.MODE_PRIVATE).contains(key)) {
        result = 1;
      }
    } catch (Exception e) { }
    return result;

  }


  /**
   * Returns 1 even when the key was absent; 0 if the write failed or an exception was thrown.
   */
  public int removePreference( String key  ){

    int result = 0;
    try {
      SharedPreferences.Editor editor = storage.activity.getPreferences(Context.MODE_PRIVATE).edit();
      editor.remove(key);
      result = editor.commit() ? 1 : 0;
    } catch (Exception e) { }
    return result;

  }

  /**
   * commit() writes synchronously; returns 1 on success and 0 if the write failed or an exception
   * was thrown.
   */
  public int setPreference( String key, String value ){

    int result = 0;
    try {
      SharedPreferences.Editor editor = storage.activity.getPreferences(Context.MODE_PRIVATE).edit();
      editor.putString(key, value);
      result = editor.commit() ? 1 : 0;
    } catch (Exception e) { }
    return result;

  }
}
