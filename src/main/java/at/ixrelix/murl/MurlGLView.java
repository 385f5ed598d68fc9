/*
 * A SurfaceView that hosts the native engine's drawing surface and links Android surface, focus,
 * key, keyboard and sensor events to native code through MurlJniBridge calls keyed by
 * nativeHandle. Surface and focus callbacks are posted as numbered commands to
 * platform.commandThread, and surfaceDestroyed blocks until the GL thread gives up the surface.
 * updateSensorState asks native code which sensors it wants, registers or unregisters listeners to
 * match, and applies screen orientation requests. onSensorChanged then forwards rotated gyroscope,
 * accelerometer and compass data and detects shaking. Keyboard text, input type and IME action are
 * held in fields and copied into a MurlInputConnection each time the IME restarts input.
 */
package at.ixrelix.murl;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.murl.InsetsListener;
import app.murl.LocationTracker;
import app.murl.MurlInputConnection;
import app.murl.OrientationListener;
import app.murl.TouchListener;

@TargetApi(Build.VERSION_CODES.P)
public class MurlGLView extends SurfaceView
        implements SensorEventListener, SurfaceHolder.Callback {

    /**
     * Supplies commandThread for posting lifecycle commands and activity for orientation changes;
     * the callbacks use it without a null check, so it must be assigned before the surface or
     * focus events arrive.
     */
    public MurlPlatform platform;
    /**
     * Passed as the first argument of every MurlJniBridge call in this class.
     */
    public long nativeHandle;

    public SurfaceHolder surfaceHolder;

    /**
     * Read by onCreateInputConnection and by surfaceDestroyed's wait for the surface to be
     * released.
     */
    public MurlGLThread glThread;
    /**
     * Read only through the synchronized isRunning; while false, sensor and key events are not
     * forwarded and updateSensorState drops all sensor requests.
     */
    public boolean running = false;


    /**
     * Last low-memory state sent to native code, so SetMemoryWarning fires only when the state
     * flips.
     */
    public boolean lowMemory = false;

    /**
     * Its mIsLandscapeNatural flag decides whether sensor axes are rotated in onSensorChanged.
     */
    public MurlConfiguration configuration;

    /**
     * Wanted sensor state, recomputed on each updateSensorState call.
     */
    public boolean accelerometerRequested = false;
    public boolean gyroscopeRequested = false;
    public boolean headingRequested = false;
    public boolean locationRequested = false;

    /**
     * Actual listener state; comparing it with the matching requested flag means register or
     * unregister runs only on a change.
     */
    public boolean accelerometerRegistered = false;
    public boolean gyroscopeRegistered = false;
    public boolean headingRegistered = false;
    public boolean locationRegistered = false;

    /**
     * Compared with orientationRegistered in updateSensorState to enable or disable
     * orientationListener.
     */
    public boolean orientationRequested = false;
    public boolean orientationRegistered = false;

    /**
     * Both start at -1 and are equal, so no orientation is applied until requestedOrientation
     * changes; currentOrientation keeps the last value applied.
     */
    public int requestedOrientation = -1;
    public int currentOrientation = -1;
    public int orientationDefault = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public SensorManager sensorManager;
    public OrientationEventListener orientationListener;
    public Sensor accelerometer, gyroscope, magnetometer;
    public LocationTracker locationHelper;


    /**
     * Copied from native code on every unpaused updateSensorState, and passed to
     * locationHelper.configure when location turns on.
     */
    public float locationDistanceFilter = 0.0f, locationAccuracy = 0.0f;

    /**
     * Pending text for the IME; onCreateInputConnection copies it into the connection and then
     * resets it to "".
     */
    public String keyboardText = "";

    /**
     * Created on first use and reused for every later input session.
     */
    public MurlInputConnection inputConnection;

    

    // shake detection state
    public long lastSensorTime = 0;
    /**
     * Zero means no shake in progress; otherwise the wall-clock ms when the shake began.
     */
    public long shakeStartTime = 0;
    /**
     * Inverted acceleration of the last sampled event, about every 100 ms, used to derive shake
     * speed.
     */
    public float lastAccelX = 0, lastAccelY = 0, lastAccelZ = 0;

    /**
     * Unmodified accelerometer values kept for the compass; they stay zero until the first
     * accelerometer event.
     */
    public float rawAccelX = 0, rawAccelY = 0, rawAccelZ = 0;

    public int keyboardInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    /**
     * Stored already masked to the action bits by setKeyboardImeAction.
     */
    public int keyboardImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;

    /**
     * Makes the view focusable so it can receive keys and an IME, and looks up the default
     * sensors, any of which may be null on devices that lack them; listeners are not registered
     * here.
     */
    public MurlGLView(Context context, AttributeSet set) {
        super(context, set);

        setFocusable(true);
        setFocusableInTouchMode(true);

        this.context = context;

        //initialize surface
        surfaceHolder = getHolder();
        // Routes surfaceCreated, surfaceChanged and surfaceDestroyed to this view.
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        //create sensor manager, listeners are registered in updateSensorState
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // If there is no sensor manager the three sensors stay null, so updateSensorState never
        // requests them and never calls into the missing manager.
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null)
                accelerometer.toString();

            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyroscope != null)
                gyroscope.toString();

            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometer != null)
                magnetometer.toString();
        }

        locationHelper = new LocationTracker(getContext(), this);

        orientationListener = new OrientationListener(this, context, SensorManager.SENSOR_DELAY_NORMAL);

        // The insets listener is installed only on Android P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOnApplyWindowInsetsListener(new InsetsListener(this));
        }

        setOnTouchListener(new TouchListener(this));
    }

    /**
     * Synchronized on this view, like checkShakeEnd, checkMemoryWarning and isRunning. Paused or
     * not running clears every request, which unregisters all listeners in the comparisons below;
     * otherwise a sensor is requested only if it exists and native code asks for it.
     */
    public synchronized void updateSensorState(boolean paused, boolean preventScreenRotate) {
        // check for new requirements by native code (if active)
        if (paused || !isRunning()) {
            accelerometerRequested = false;
            gyroscopeRequested = false;
            headingRequested = false;
            locationRequested = false;
        } else {
            accelerometerRequested = (accelerometer != null && MurlJniBridge.IsAccelerometerRequested(nativeHandle));
            gyroscopeRequested = (gyroscope != null && MurlJniBridge.IsGyroscopeRequested(nativeHandle));
            headingRequested = (magnetometer != null && MurlJniBridge.IsHeadingRequested(nativeHandle));
            // Location needs at least one provider as well as a native request.
            locationRequested = (locationHelper.hasProviders() && MurlJniBridge.IsLocationRequested(nativeHandle));
            locationDistanceFilter = MurlJniBridge.GetRequestedLocationDistanceFilter(nativeHandle);
            locationAccuracy = MurlJniBridge.GetRequestedLocationAccuracy(nativeHandle);
        }

        // The compass branch of onSensorChanged builds its rotation matrix from rawAccel, so
        // heading cannot work without accelerometer events.
        if (headingRequested) // always require accelerometer for heading sensor
            accelerometerRequested = true;

        // register concrete sensors, depending on need
        if (accelerometerRegistered != accelerometerRequested) {
            if (accelerometerRequested)
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            else
                sensorManager.unregisterListener(this, accelerometer);
            accelerometerRegistered = accelerometerRequested;
        }

        if (gyroscopeRegistered != gyroscopeRequested) {
            if (gyroscopeRequested)
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            else
                sensorManager.unregisterListener(this, gyroscope);
            gyroscopeRegistered = gyroscopeRequested;
        }

        if (headingRegistered != headingRequested) {
            if (headingRequested)
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            else
                sensorManager.unregisterListener(this, magnetometer);
            headingRegistered = headingRequested;
        }

        // Turning location on passes the native filter and accuracy; turning it off refreshes
        // provider requests and the location status instead.
        if (locationRegistered != locationRequested) {
            if (locationRequested)
                locationHelper.configure(locationDistanceFilter, locationAccuracy);
            else {
                locationHelper.updateProviderRequests(true);
                locationHelper.updateLocationStatus();
            }
            locationRegistered = locationRequested;
        }

        // Pausing disables the listener but keeps orientationRegistered true, so a later unpaused
        // call can enable it again. With preventScreenRotate only an already registered listener
        // is re-enabled; otherwise it follows orientationRequested, and orientationRegistered
        // becomes true even if canDetectOrientation is false and the listener stays off.
        if (paused) {
            // disable while paused if registered
            if (orientationRegistered)
                orientationListener.disable();
        } else {
            // re-enable a registered listener, or follow the requested state
            if (preventScreenRotate) {
                if (orientationRegistered && orientationListener.canDetectOrientation())
                    orientationListener.enable();
            } else {
                if (orientationRegistered != orientationRequested) {
                    if (orientationRequested) {
                        if (orientationListener.canDetectOrientation())
                            orientationListener.enable();
                    } else
                        orientationListener.disable();
                    orientationRegistered = orientationRequested;
                }
            }
        }

        // Runs even while paused. Values 2, 4 and 8 map to landscape, reverse portrait and reverse
        // landscape, and any other value to portrait; for example a request of 8 sets
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        if (currentOrientation != requestedOrientation) {
            int androidOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (requestedOrientation == 2)
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if (requestedOrientation == 4)
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else if (requestedOrientation == 8)
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            platform.activity.setRequestedOrientation(androidOrientation);
            currentOrientation = requestedOrientation;
        }
    }


    /**
     * Called by the framework when an IME attaches, including after restartInput from the
     * setKeyboard methods. It seeds the editable with the pending text, resets the composing state
     * and clears keyboardText so the same text is not seeded again.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (inputConnection == null) {
            inputConnection = new MurlInputConnection(this, false);
        }
        MurlInputConnection connection = inputConnection;
        String text = keyboardText;

        //copy over current application text to new connection
        connection.getEditable().replace(0, connection.getEditable().length(), text);

        connection.lastComposing = "";
        connection.targetText = text;
        connection.currentText = "";
        connection.composingStart = 0;
        connection.composingEnd = 0;

        keyboardText = "";

        glThread.inputRequested = true;
        // Clears the old action bits and ORs in the stored action plus NO_EXTRACT_UI, which stops
        // the IME from switching to a full-screen extract editor.
        outAttrs.imeOptions = (outAttrs.imeOptions & ~EditorInfo.IME_MASK_ACTION)
                | (keyboardImeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        outAttrs.inputType = keyboardInputType;

        return inputConnection;
    }


    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        MurlPlatform.CommandThread commandThread = platform.commandThread;
        // The post is made while holding the command thread's monitor; argument 1 means focus
        // gained, 0 focus lost.
        synchronized (commandThread) {
            // focus changed command
            commandThread.post(10, (hasWindowFocus ? 1 : 0), 0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // surface created command
        platform.commandThread.post(7);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // surface changed command
        platform.commandThread.post(9, width, height);
    }

    /**
     * Blocks the UI thread after posting, because the surface must not be drawn on once this
     * callback returns. With the surface locker it waits at most 6 × 500 ms = 3 s and then marks
     * the locker destroyed either way; otherwise it polls every 100 ms until surfaceAvailable is
     * false, with no time limit.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // surface destroyed command
        platform.commandThread.post(8);
        MurlGLThread thread = glThread;
        Log.i("Murl", "MurlGLThread::WaitForSurfaceDestroyed() ...");
        if (thread.useSurfaceLocker) {
            MurlGLThread.SurfaceLocker locker = thread.surfaceLocker;
            synchronized (locker) {
                Log.i("Murl", "SurfaceLocker::Wait() ...");
                try {
                    if (locker.locked) {
                        // wait at most 6 times 500 ms until unlocked
                        int retries;
                        for (retries = 6; locker.locked && retries > 0; retries--) {
                            Log.i("Murl", "SurfaceLocker::Wait() locked, retries=" + retries);
                            locker.wait(500L);
                        }
                        Log.i("Murl",
                                retries <= 0 ? "SurfaceLocker::Wait() no retries left, forced unlocking"
                                : "SurfaceLocker::Wait() unlocked");
                    }
                } catch (InterruptedException e) {
                    Log.i("Murl", "SurfaceLocker::Wait() interrupted");
                }
                // Set under the locker's monitor even after a timeout or interrupt, so the GL
                // thread sees the surface as gone.
                locker.destroyed = true;
                Log.i("Murl", "SurfaceLocker::Wait() done");
            }
        } else {
            // An interrupt here only logs, and the loop keeps waiting.
            while (thread.surfaceAvailable) {
                try {
                    synchronized (thread) {
                        thread.wait(100L);
                    }
                } catch (InterruptedException e) {
                    Log.i("Murl", "MurlGLThread::WaitForSurfaceDestroyed() interrupted");
                }
            }
        }
        Log.i("Murl", "MurlGLThread::WaitForSurfaceDestroyed() done");
    }

    /**
     * Queries ActivityManager each call and informs native code only when the low-memory flag
     * changes.
     */
    public synchronized void checkMemoryWarning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInformation = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInformation);

        if (memoryInformation.lowMemory != lowMemory) {
            lowMemory = memoryInformation.lowMemory;
            MurlJniBridge.SetMemoryWarning(nativeHandle, lowMemory);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * A shake ends at least 500 ms after it began, on the first calm accelerometer sample after
     * that. Example: started at t=1000, a calm sample at 1400 leaves it running, one at 1550 stops
     * it.
     */
    public synchronized void checkShakeEnd() {
        if (shakeStartTime != 0 && (System.currentTimeMillis() - shakeStartTime) >= 500) {
            shakeStartTime = 0;
            MurlJniBridge.StoppedShaking(nativeHandle);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        event.toString();
        // Returning false lets the key continue to other handlers.
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        event.toString();
        if (isRunning()) {
            // Only Enter and Delete are forwarded to native code; other keys are ignored.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL)
                MurlJniBridge.KeyboardInputCode(nativeHandle, keyCode);
        }
        return false;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is reported to native code on key-up only, as a complete down/up pair, and here only
        // where the view consumes it (below); otherwise the Activity's onBackPressed reports it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the up event is reported, as a down/up pair; the down event is still consumed
            // below so the Activity does not see half of it.
            if (event.getAction() == KeyEvent.ACTION_UP && inputConnection != null && inputConnection.isActive()) {
                if (isRunning()) {
                    // report the back key as raw button 1
                    MurlJniBridge.RawButtonDown(nativeHandle, 1);
                    MurlJniBridge.RawButtonUp(nativeHandle, 1);
                }
            }

            // Consuming Back here keeps the Activity's own back handling from also running.
            if (inputConnection != null && inputConnection.isActive())
                return true;
        }
        return false;
    }


    /**
     * Dispatches on the sensor object that produced the event; nothing is forwarded unless
     * running.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!isRunning()) {
            return;
        }

        if (event.sensor == gyroscope) {
            float angularVelocityX = event.values[0];
            float angularVelocityY = event.values[1];
            float angularVelocityZ = event.values[2];

            // in landscape based position, flip axes
            if (configuration.mIsLandscapeNatural) {
                float temp = angularVelocityY;
                angularVelocityY = -angularVelocityX;
                angularVelocityX = temp;
            }

            MurlJniBridge.GyroscopeChanged(nativeHandle,
                    angularVelocityX, angularVelocityY, angularVelocityZ);
        } else if (event.sensor == accelerometer) {
            // keep raw values for compass calculation
            rawAccelX = event.values[0];
            rawAccelY = event.values[1];
            rawAccelZ = event.values[2];

            // invert values, convert to landscape for native code if necessary
            float accelerationX = -event.values[0];
            float accelerationY = -event.values[1];
            float accelerationZ = -event.values[2];

            float orientedX;
            float orientedY;
            // Same quarter-turn rotation as the gyroscope, applied to the inverted values.
            if (configuration.mIsLandscapeNatural) {
                orientedX = accelerationY;
                orientedY = -accelerationX;
            } else {
                orientedX = accelerationX;
                orientedY = accelerationY;
            }

            MurlJniBridge.AccelerometerChanged(nativeHandle, orientedX, orientedY, accelerationZ);

            // shake event, check for acceleration
            long currentSensorTime = System.currentTimeMillis();
            long timeDelta = currentSensorTime - lastSensorTime;


            // Samples only after more than 100 ms. Speed is the change of the axis sum per ms
            // times 10000; a change of 10 over 125 ms gives 800, which is not enough, while 12
            // gives 960 and starts a shake.
            if (timeDelta > 100) {
                lastSensorTime = currentSensorTime;
                float speed = Math.abs(accelerationX + accelerationY + accelerationZ
                        - (lastAccelX + lastAccelY + lastAccelZ)) / timeDelta * 10000;
                if (speed > 800) {
                    // Guards shakeStartTime, which checkShakeEnd also reads and resets.
                    synchronized (this) {
                        if (shakeStartTime == 0) {
                            shakeStartTime = System.currentTimeMillis();
                            MurlJniBridge.StartedShaking(nativeHandle);
                        }
                    }
                } else {
                    checkShakeEnd();
                }

                // Updated only for sampled events, so the next speed compares against the last
                // sampled reading.
                lastAccelX = accelerationX;
                lastAccelY = accelerationY;
                lastAccelZ = accelerationZ;
            }
        } else if (event.sensor == magnetometer) {
            // Accelerometer and field vectors get the same rotation so they stay in one frame;
            // getRotationMatrix returns false when gravity is too weak, for example while rawAccel
            // is still all zeros, and then no heading is sent.
            float[] acceleration = new float[3];

            // rotate axes in landscape-based mode
            float[] magneticField = new float[3];

            if (configuration.mIsLandscapeNatural) {
                acceleration[0] = rawAccelY;
                acceleration[1] = -rawAccelX;
                acceleration[2] = rawAccelZ;

                magneticField[0] = event.values[1];
                magneticField[1] = -event.values[0];
                magneticField[2] = event.values[2];
            } else {
                acceleration[0] = rawAccelX;
                acceleration[1] = rawAccelY;
                acceleration[2] = rawAccelZ;

                magneticField[0] = event.values[0];
                magneticField[1] = event.values[1];
                magneticField[2] = event.values[2];
            }

            float[] R = new float[9];
            float[] I = new float[9];
            if (SensorManager.getRotationMatrix(R, I, acceleration, magneticField)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);

                // orientation[0] is the azimuth in radians from -π to π; -0.5 rad gives -28.6°,
                // which wraps to 331.4°.
                float magneticHeading = orientation[0] * 180 / 3.1415927f;
                if (magneticHeading < 0) {
                    magneticHeading += 360;
                }

                // Declination comes from the tracker's last field and stays 0 until one exists, so
                // the true heading then equals the magnetic one.
                float trueHeading = 0.0f;
                GeomagneticField field = locationHelper.magneticField;
                if (field != null) {
                    trueHeading = field.getDeclination();
                }

                // The declination is positive east, so it is added. Worked example: magnetic 355
                // with declination 10 gives 365, which wraps to 5.
                trueHeading = magneticHeading + trueHeading;
                if (trueHeading > 360) {
                    trueHeading -= 360;
                } else if (trueHeading < 0) {
                    trueHeading += 360;
                }

                MurlJniBridge.HeadingChanged(
                        nativeHandle,
                        magneticField[0], magneticField[1], magneticField[2],
                        magneticHeading, trueHeading);
            }
        }
    }


    /**
     * restartInput makes the framework call onCreateInputConnection again, which copies this text
     * into the connection; with no input manager the text stays pending.
     */
    public void setKeyboardText(String text) {
        keyboardText = text;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput(this);
    }

    public void setKeyboardImeAction(int action) {
        //set keyboard IMEOption here
        keyboardImeAction = action & EditorInfo.IME_MASK_ACTION;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput(this);
    }

    public void setKeyboardInputType(int type) {
        // Unlike the other two setters, this one skips the IME restart when nothing changed.
        if (type == keyboardInputType)
            return;
        keyboardInputType = type;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput(this);
    }


    public synchronized boolean isRunning() {
        return running;
    }


    /**
     * Assigned in the constructor and used to reach the input, activity and sensor services.
     */
    public Context context;
}
