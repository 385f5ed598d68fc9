/*
 * Starts the game through EngineRun and feeds it device input the way Android delivers it. The
 * input covers editor and IME calls, motion events, key events through the view root, sensor
 * events, simulated locations, window insets, memory info and window focus. Each test then reads
 * the engine calls NativeEngine recorded. Where the work passes through the UI or GL thread, the
 * test waits with until or await.
 */
package at.ixrelix.murl;

import static at.ixrelix.murl.EngineRun.args;
import static at.ixrelix.murl.EngineRun.await;
import static at.ixrelix.murl.EngineRun.idle;
import static at.ixrelix.murl.EngineRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import app.murl.MurlInputConnection;

import engine.NativeEngine;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** What the engine receives from the device: keyboard, touches, keys, orientation, sensors, window. */
@RunWith(RobolectricTestRunner.class)
public class InputJobsTest {
  private EngineRun run;
  private long h;
  private SensorManager sensors;

  @Before
  public void start() throws InterruptedException {
    // Sensors and location permissions must exist before the activity starts, so they are set up
    // ahead of EngineRun.
    sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD })
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    run = new EngineRun();
    h = run.handle;
  }

  @After
  public void stop() { run.close(); }

  private void sense(Sensor sensor, float... values) {
    // The event goes to every registered listener, with its timestamp fixed at 1.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
  }

  @Test
  public void keyboardShowsHidesAndTypesIntoTheEngine() throws InterruptedException {
    MurlJniBridge.SetKeyboardText(h, "ab");
    // After these two calls, the editor info asks for an email address keyboard with a Send
    // action.
    MurlJniBridge.SetKeyboardConfig(h, 0, 2);
    MurlJniBridge.SetKeyboardConfig(h, 1, 6);
    EditorInfo info = new EditorInfo();
    MurlInputConnection input = (MurlInputConnection) run.view.onCreateInputConnection(info);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, info.inputType);
    assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);
    // Text set from the engine side is the editable's starting content.
    assertEquals("ab", input.getEditable().toString());

    InputMethodManager imm = run.activity.getSystemService(InputMethodManager.class);
    MurlJniBridge.PostKeyboardRequest(h, 1);
    // The request reaches the IME only after the UI thread runs, so the wait idles on each pass.
    until("keyboard shown", () -> { idle(); return shadowOf(imm).isSoftInputVisible(); });

    input.setComposingText("x", 1);
    // Composing x and then committing xy sends x and y once each; the composed x is not sent
    // twice.
    input.commitText("xy", 1);
    // Deleting one character before the cursor sends one DEL code.
    input.deleteSurroundingText(1, 0);
    run.view.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals(List.of(List.of((int) 'x'), List.of((int) 'y')), args("KeyboardInputUTF32"));
    assertEquals(List.of(List.of(KeyEvent.KEYCODE_DEL), List.of(KeyEvent.KEYCODE_ENTER)), args("KeyboardInputCode"));

    MurlJniBridge.PostKeyboardRequest(h, 0);
    until("keyboard hidden", () -> { idle(); return !shadowOf(imm).isSoftInputVisible(); });
  }

  @Test
  public void touchesReachTheEngine() {
    int w = run.view.getWidth(), hgt = run.view.getHeight();
    assertTrue(w > 0 && hgt > 0);
    long t = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
    ids[0].id = 0;
    ids[1].id = 1;
    MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
    // Pointer 0 starts at the top-left corner and pointer 1 at the bottom-right.
    at[1].x = w;
    at[1].y = hgt;
    run.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    run.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    at[0].x = w / 4f;
    at[0].y = hgt / 4f;
    run.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    run.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    run.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    // Positions are scaled to -1..1 with y pointing up, x' = 2x/w - 1 and y' = 1 - 2y/h, so (0,0)
    // gives (-1, 1) and (w,h) gives (1, -1).
    assertEquals(List.of(List.of(0, -1f, 1f), List.of(1, 1f, -1f)), args("TouchDown"));
    // Pointer 0 at (w/4, h/4) gives 2·0.25 - 1 = -0.5 and 1 - 0.5 = 0.5; the unmoved pointer 1 is
    // reported too.
    assertEquals(List.of(List.of(0, -0.5f, 0.5f), List.of(1, 1f, -1f)), args("TouchMove"));
    assertEquals(List.of(List.of(1, 1f, -1f)), args("TouchUp"));
    // Cancel is reported only for the pointer left in the event, id 0.
    assertEquals(List.of(List.of(0)), args("TouchCancel"));
  }

  /** The engine's RawButton calls so far, in order. */
  private static List<String> rawButtons() {
    return NativeEngine.calls().stream().map(c -> c.name).filter(n -> n.startsWith("RawButton")).toList();
  }

  /** One press of Back, delivered as a device delivers it: into the window's input stages, pre-IME first. */
  private void pressBack() {
    long t = SystemClock.uptimeMillis();
    // Going through the view root runs the pre-IME stage as well, which a plain dispatchKeyEvent
    // would skip.
    run.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    run.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    idle();
  }

  @Test
  public void onePressOfBackIsOnePressForTheEngine() throws InterruptedException {
    run.controller.windowFocusChanged(true); // the resumed game's window, as on a device
    pressBack();
    assertEquals(List.of("RawButtonDown", "RawButtonUp"), rawButtons());
    assertEquals(List.of(List.of(1)), args("RawButtonUp"));

    InputMethodManager imm = run.activity.getSystemService(InputMethodManager.class);
    run.view.onCreateInputConnection(new EditorInfo()); // the IME connects to the focused view
    MurlJniBridge.PostKeyboardRequest(h, 1);
    until("keyboard shown", () -> { idle(); return shadowOf(imm).isSoftInputVisible(); });
    // With the keyboard shown, Back is still one down and one up for the engine.
    pressBack();
    assertEquals(List.of("RawButtonDown", "RawButtonUp", "RawButtonDown", "RawButtonUp"), rawButtons());
  }

  @Test
  public void requestedOrientationIsAppliedAndChangesReachTheEngine() throws InterruptedException {
    // Surface orientation 2 is applied as a landscape request.
    MurlJniBridge.SetDisplaySurfaceOrientation(h, 2);
    until("landscape", () -> run.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    MurlJniBridge.SetOrientationActive(h, true);
    // The listener is registered off the test thread, so the test waits for the flag.
    until("orientation listener on", () -> run.view.orientationRegistered);
    idle();
    // the device turned on its left side: gravity along x
    sense(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 9.81f, 0f, 0f);
    // Gravity along x is read as 270 degrees and reported along with the view's default
    // orientation.
    assertEquals(List.of(270, run.view.orientationDefault), await("OrientationChanged", 1));
  }

  @Test
  public void sensorsAndLocationReachTheEngine() throws InterruptedException {
    // These are the sensors the engine asks for; the view registers listeners for them.
    NativeEngine.requested.addAll(List.of("Accelerometer", "Gyroscope", "Heading", "Location"));
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    until("sensors registered", () -> run.view.headingRegistered && run.view.gyroscopeRegistered && run.view.locationRegistered);
    assertTrue(shadowOf(sensors).hasListener(run.view, accelerometer));

    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    sense(accelerometer, 1f, 2f, 9.8f);
    ShadowSystemClock.advanceBy(Duration.ofMillis(150));
    // A rise of 30 on z within 150 ms starts shaking, and 600 ms later with no further sample it
    // stops.
    sense(accelerometer, 1f, 2f, 39.8f);
    // Each axis reaches the engine negated: (1, 2, 9.8) arrives as (-1, -2, -9.8).
    assertEquals(List.of(-1f, -2f, -9.8f), args("AccelerometerChanged").get(0));
    await("StartedShaking", 1);
    ShadowSystemClock.advanceBy(Duration.ofMillis(600));
    await("StoppedShaking", 1);

    sense(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 0.5f, -0.25f, 1f);
    // Gyroscope values pass through unchanged.
    assertEquals(List.of(0.5f, -0.25f, 1f), args("GyroscopeChanged").get(0));
    sense(accelerometer, 0f, 0f, 9.8f);
    sense(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 0f, 22f, -40f);
    // The first three entries are the raw field, followed by the magnetic heading and the true
    // heading.
    List<Object> heading = args("HeadingChanged").get(0);
    assertEquals(List.of(0f, 22f, -40f), heading.subList(0, 3));
    // lying flat, field to the north: heading 0, and no location fix yet, so true heading = magnetic
    assertEquals(0f, Math.min((Float) heading.get(3), 360f - (Float) heading.get(3)), 0.01f);
    assertEquals((Float) heading.get(3), (Float) heading.get(4), 0f);

    idle();
    // Status is 0 before any fix and 2 once one arrives.
    assertEquals(List.of(0), await("LocationStatusChanged", 1));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.2);
    fix.setLongitude(16.37);
    fix.setAltitude(170);
    fix.setAccuracy(5f);
    fix.setSpeed(3f);
    fix.setTime(System.currentTimeMillis());
    shadowOf(run.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    idle();
    // The arguments are latitude, longitude and altitude, then the accuracy twice, then speed.
    assertEquals(List.of(48.2, 16.37, 170.0, 5f, 5f, 3f), await("LocationChanged", 1));
    assertEquals(List.of(2), await("LocationStatusChanged", 2));
    // with a fix, the true heading is the magnetic one plus the declination there (east positive)
    sense(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 0f, 22f, -40f);
    heading = args("HeadingChanged").get(1);
    float declination = new GeomagneticField(48.2f, 16.37f, 170f, fix.getTime()).getDeclination();
    // Adding 360 before the modulo keeps the result in 0..360: a heading of 0.5 with declination
    // -1 gives 359.5, not -0.5.
    assertEquals(((Float) heading.get(3) + declination + 360f) % 360f, (Float) heading.get(4), 0.01f);
  }

  @Test
  @SuppressWarnings("deprecation")
  public void windowCutoutMemoryAndFocusReachTheEngine() throws InterruptedException {
    DisplayCutout cutout = new DisplayCutout(Insets.of(10, 80, 20, 30), null, null, null, null);
    run.view.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
    // Insets of left 10, top 80, right 20, bottom 30 arrive as left, bottom, then right and top
    // negated: 10, 30, -20, -80.
    assertEquals(List.of(10, 30, -20, -80), args("WindowCutoutChanged").get(0));

    ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
    low.lowMemory = true;
    ShadowActivityManager am = shadowOf(run.activity.getSystemService(ActivityManager.class));
    am.setMemoryInfo(low);
    // The warning follows MemoryInfo.lowMemory, true here and false once it is cleared.
    assertEquals(List.of(true), await("SetMemoryWarning", 1));
    am.setMemoryInfo(new ActivityManager.MemoryInfo());
    assertEquals(List.of(false), await("SetMemoryWarning", 2));

    run.view.onWindowFocusChanged(false);
    // The focus flag lives on the GL thread and changes there, so the test waits for it.
    until("focus lost", () -> !run.view.glThread.windowFocus);
    run.view.onWindowFocusChanged(true);
    until("focus back", () -> run.view.glThread.windowFocus);
  }
}
