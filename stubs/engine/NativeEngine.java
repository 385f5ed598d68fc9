package engine;

import at.ixrelix.murl.MurlConfiguration;
import at.ixrelix.murl.MurlJniBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native engine library behind MurlJniBridge's native methods (the engine itself
 * can't be had here). A Robolectric shadow: it hands out a nonzero platform handle, answers the
 * engine calls with success, answers the Is*Requested queries from {@link #requested} (empty, so
 * false, unless a run adds to it), and records every call with its arguments in order.
 */
@Implements(MurlJniBridge.class)
public class NativeEngine {
  /** One call that reached the engine. */
  public static class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) { this.name = name; this.args = args; }

    @Override
    public String toString() { return name + Arrays.deepToString(args); }
  }

  public static final List<Call> calls = new ArrayList<>();
  /** Sensors the engine asks for: "Accelerometer", "Gyroscope", "Heading", "Location". */
  public static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
  private static long nextHandle = 0x1000;

  public static synchronized void record(String name, Object... args) {
    calls.add(new Call(name, args));
  }

  /** A copy of the calls so far, safe to read while the engine's threads go on. */
  public static synchronized List<Call> calls() {
    return new ArrayList<>(calls);
  }

  /** The calls of one name, in order. */
  public static synchronized List<Call> calls(String name) {
    List<Call> found = new ArrayList<>();
    for (Call call : calls) {
      if (call.name.equals(name))
        found.add(call);
    }
    return found;
  }

  public static synchronized void reset() {
    calls.clear();
    requested.clear();
  }

  private static synchronized long createPlatform(String[] args) {
    record("CreateNativePlatform", (Object) args);
    return nextHandle++;
  }

  @Implementation
  protected static long CreateNativePlatform(String[] args) { return createPlatform(args); }

  @Implementation
  protected static int DeInitNativePlatform(long handle) { record("DeInitNativePlatform", handle); return 1; }

  @Implementation
  protected static int InitNativePlatform(long handle, MurlConfiguration config) { record("InitNativePlatform", handle, config); return 1; }

  @Implementation
  protected static void DestroyNativePlatform(long handle) { record("DestroyNativePlatform", handle); }

  @Implementation
  protected static int GetNativePlatformConfig(long handle, MurlConfiguration config) { record("GetNativePlatformConfig", handle, config); return 1; }

  @Implementation
  protected static int SetNativePlatformConfig(long handle, MurlConfiguration config) { record("SetNativePlatformConfig", handle, config); return 1; }

  @Implementation
  protected static int SetNativeBackBufferConfig(long handle, MurlConfiguration config) { record("SetNativeBackBufferConfig", handle, config); return 1; }

  @Implementation
  protected static int GetDisplaySurfaceWidth(long handle) { record("GetDisplaySurfaceWidth", handle); return 0; }

  @Implementation
  protected static int GetDisplaySurfaceHeight(long handle) { record("GetDisplaySurfaceHeight", handle); return 0; }

  @Implementation
  protected static int CreateEngine(long handle, int width, int height) { record("CreateEngine", handle, width, height); return 1; }

  @Implementation
  protected static int DestroyEngine(long handle) { record("DestroyEngine", handle); return 1; }

  @Implementation
  protected static int GetGlEsVersion(long handle) { record("GetGlEsVersion", handle); return 2; }

  @Implementation
  protected static int GetNumberOfAntialiasSamples(long handle) { record("GetNumberOfAntialiasSamples", handle); return 0; }

  @Implementation
  protected static float GetRequestedLocationAccuracy(long handle) { record("GetRequestedLocationAccuracy", handle); return 0f; }

  @Implementation
  protected static float GetRequestedLocationDistanceFilter(long handle) { record("GetRequestedLocationDistanceFilter", handle); return 0f; }

  @Implementation
  protected static boolean IsAccelerometerRequested(long handle) { record("IsAccelerometerRequested", handle); return requested.contains("Accelerometer"); }

  @Implementation
  protected static boolean IsGyroscopeRequested(long handle) { record("IsGyroscopeRequested", handle); return requested.contains("Gyroscope"); }

  @Implementation
  protected static boolean IsHeadingRequested(long handle) { record("IsHeadingRequested", handle); return requested.contains("Heading"); }

  @Implementation
  protected static boolean IsLocationRequested(long handle) { record("IsLocationRequested", handle); return requested.contains("Location"); }

  @Implementation
  protected static int InitEngine(long handle) { record("InitEngine", handle); return 1; }

  @Implementation
  protected static int DeInitEngine(long handle) { record("DeInitEngine", handle); return 1; }

  @Implementation
  protected static int StartEngine(long handle) { record("StartEngine", handle); return 1; }

  @Implementation
  protected static int StopEngine(long handle) { record("StopEngine", handle); return 1; }

  @Implementation
  protected static int PauseEngine(long handle) { record("PauseEngine", handle); return 1; }

  @Implementation
  protected static int ResumeEngine(long handle) { record("ResumeEngine", handle); return 1; }

  @Implementation
  protected static int SuspendEngine(long handle) { record("SuspendEngine", handle); return 1; }

  @Implementation
  protected static int BeginFrame(long handle) { record("BeginFrame", handle); return 1; }

  @Implementation
  protected static int Resize(long handle, int width, int height) { record("Resize", handle, width, height); return 1; }

  @Implementation
  protected static int ContinueEngine(long handle) { record("ContinueEngine", handle); return 1; }

  @Implementation
  protected static int EndFrame(long handle) { record("EndFrame", handle); return 1; }

  @Implementation
  protected static void RawButtonDown(long handle, int id) { record("RawButtonDown", handle, id); }

  @Implementation
  protected static void RawButtonUp(long handle, int id) { record("RawButtonUp", handle, id); }

  @Implementation
  protected static void TouchDown(long handle, int id, float x, float y) { record("TouchDown", handle, id, x, y); }

  @Implementation
  protected static void TouchMove(long handle, int id, float x, float y) { record("TouchMove", handle, id, x, y); }

  @Implementation
  protected static void TouchUp(long handle, int id, float x, float y) { record("TouchUp", handle, id, x, y); }

  @Implementation
  protected static void TouchCancel(long handle, int id) { record("TouchCancel", handle, id); }

  @Implementation
  protected static void WindowCutoutChanged(long handle, int left, int top, int width, int height) { record("WindowCutoutChanged", handle, left, top, width, height); }

  @Implementation
  protected static void OrientationChanged(long handle, int orientation, int angle) { record("OrientationChanged", handle, orientation, angle); }

  @Implementation
  protected static void KeyboardInputCode(long handle, int code) { record("KeyboardInputCode", handle, code); }

  @Implementation
  protected static void KeyboardInputStr(long handle, String str) { record("KeyboardInputStr", handle, str); }

  @Implementation
  protected static void KeyboardInputUTF32(long handle, int code) { record("KeyboardInputUTF32", handle, code); }

  @Implementation
  protected static void SetAccelerometerAvailable(long handle, boolean available) { record("SetAccelerometerAvailable", handle, available); }

  @Implementation
  protected static void AccelerometerChanged(long handle, float x, float y, float z) { record("AccelerometerChanged", handle, x, y, z); }

  @Implementation
  protected static void SetGyroscopeAvailable(long handle, boolean available) { record("SetGyroscopeAvailable", handle, available); }

  @Implementation
  protected static void GyroscopeChanged(long handle, float x, float y, float z) { record("GyroscopeChanged", handle, x, y, z); }

  @Implementation
  protected static void SetHeadingAvailable(long handle, boolean available) { record("SetHeadingAvailable", handle, available); }

  @Implementation
  protected static void HeadingChanged(long handle, float x, float y, float z, float magneticHeading, float magneticHeadingAccuracy) { record("HeadingChanged", handle, x, y, z, magneticHeading, magneticHeadingAccuracy); }

  @Implementation
  protected static void SetLocationAvailable(long handle, boolean available) { record("SetLocationAvailable", handle, available); }

  @Implementation
  protected static void LocationChanged(long handle, double latitude, double longitude, double altitude, float horizontalAccuracy, float verticalAccuracy, float speed) { record("LocationChanged", handle, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, speed); }

  @Implementation
  protected static void LocationStatusChanged(long handle, int status) { record("LocationStatusChanged", handle, status); }

  @Implementation
  protected static void StartedShaking(long handle) { record("StartedShaking", handle); }

  @Implementation
  protected static void StoppedShaking(long handle) { record("StoppedShaking", handle); }

  @Implementation
  protected static void UrlRequestRejected(long handle, int id) { record("UrlRequestRejected", handle, id); }

  @Implementation
  protected static void UrlRequestCancelled(long handle, int id) { record("UrlRequestCancelled", handle, id); }

  @Implementation
  protected static void UrlRequestFinished(long handle, int id) { record("UrlRequestFinished", handle, id); }

  @Implementation
  protected static void UrlRequestNotifyResponseStatusCode(long handle, int id, int statusCode) { record("UrlRequestNotifyResponseStatusCode", handle, id, statusCode); }

  @Implementation
  protected static void UrlRequestNotifyResponseHeader(long handle, int id, String header, String value) { record("UrlRequestNotifyResponseHeader", handle, id, header, value); }

  @Implementation
  protected static void UrlRequestNotifyResponseData(long handle, int id, byte[] data, long numOfBytes) { record("UrlRequestNotifyResponseData", handle, id, data, numOfBytes); }

  @Implementation
  protected static void AppStoreConnected(long handle) { record("AppStoreConnected", handle); }

  @Implementation
  protected static void AppStoreProductUpdate(long handle, String appstoreId, String productName, String description, String priceHint, String currencyCode, String localeNumericPrice, int ownedFlag, byte[] receipt, byte[] signature) { record("AppStoreProductUpdate", handle, appstoreId, productName, description, priceHint, currencyCode, localeNumericPrice, ownedFlag, receipt, signature); }

  @Implementation
  protected static void AppStoreProductInvalid(long handle, String appstoreId) { record("AppStoreProductInvalid", handle, appstoreId); }

  @Implementation
  protected static void AppStoreError(long handle, String error) { record("AppStoreError", handle, error); }

  @Implementation
  protected static void AppStoreUpdateStatus(long handle, int status, String error) { record("AppStoreUpdateStatus", handle, status, error); }

  @Implementation
  protected static void AppStoreProductUpdateStatus(long handle, String appstoreId, int ownedFlag) { record("AppStoreProductUpdateStatus", handle, appstoreId, ownedFlag); }

  @Implementation
  protected static void AppStoreProductPurchaseError(long handle, String appstoreId, String errorMessage) { record("AppStoreProductPurchaseError", handle, appstoreId, errorMessage); }

  @Implementation
  protected static void AppStoreProductUpdateStatusReceipt(long handle, String appstoreId, int status, byte[] receipt, byte[] signature) { record("AppStoreProductUpdateStatusReceipt", handle, appstoreId, status, receipt, signature); }

  @Implementation
  protected static void SystemDialogClosed(long handle, int dialogId, int result) { record("SystemDialogClosed", handle, dialogId, result); }

  @Implementation
  protected static void SetMemoryWarning(long handle, boolean status) { record("SetMemoryWarning", handle, status); }
}
